/*
 * Holds the settings for one HikariCP connection pool. The constructor sets the driver and URL,
 * and createConnectionPool adds the name, credentials and sizes and then starts the pool. Only
 * after that can getConnection and getVendorName borrow connections.
 */
package com.cs.software.engine.datastore.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSource
{
  private static Logger cat = LoggerFactory.getLogger( DataSource.class.getName() );
  private HikariConfig config = new HikariConfig();
  private HikariDataSource pool;

  public DataSource( String aDriverClassName, String anUrl )
  {
    config.setDriverClassName( aDriverClassName );
    config.setJdbcUrl( anUrl );
  }

  /** Returns 0 when the pool stands, a positive code when it could not be made. */
  public int createConnectionPool( String aPoolName, String anUser, String aPassword, int aMinPool, int aMaxPool, boolean aFlag )
  {
    config.setPoolName( aPoolName );
    config.setUsername( anUser );
    config.setPassword( aPassword );
    config.setMinimumIdle( aMinPool );
    config.setMaximumPoolSize( aMaxPool );
    try
    {
      // Starting the pool can fail with a runtime exception, e.g. on bad credentials; the failure
      // is logged and reported as code 1.
      pool = new HikariDataSource( config );
      return 0;
    }
    catch( RuntimeException e )
    {
      cat.error( "Could not create connection pool " + aPoolName + ": " + e.getMessage() );
      return 1;
    }
  }

  public Connection getConnection() throws SQLException
  {
    return pool.getConnection();
  }

  public String getVendorName() throws SQLException
  {
    // Borrows one connection only to read the product name, such as MySQL, and returns it through
    // try-with-resources.
    try( Connection connection = getConnection() )
    {
      return connection.getMetaData().getDatabaseProductName();
    }
  }
}
