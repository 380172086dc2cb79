/*
 * Runs SQL updates and queries for one registered pool, binding parameters in order and logging
 * each statement unless logging is turned off. Each call borrows a pool connection and gives it
 * back in a finally block. Between doTransaction and doCommit, every call instead shares one
 * connection, so their changes commit or roll back together. Query results are kept as DataViews
 * under a reference name until removed, and the key from the last key-returning update is kept for
 * getGeneratedKey.
 */
package com.cs.software.engine.datastore;

import com.cs.software.engine.datastore.database.DataSource;
import com.cs.software.engine.datastore.database.DataSourceMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL on one pool's connections, between doTransaction and doCommit all on one connection.
 */
public class DatabaseQuery
{
  private static Logger cat = LoggerFactory.getLogger( DatabaseQuery.class.getName() );
  private DataSource dataSource;
  /**
   * Set only between doTransaction and doCommit; prepare hands it out, and release leaves it open.
   */
  private Connection transConnection;
  private boolean loggingOff;
  /**
   * Calls that ask for no key leave it as it is, so it may still hold the key of an earlier
   * statement.
   */
  private Object generatedKey;
  private Map<String,DataView> dataViewMap = new HashMap<String,DataView>();

  /**
   * The pool must be registered with DataSourceMgr first; an unknown name throws here rather than
   * at the first statement.
   */
  public DatabaseQuery( String aPoolName ) throws Exception
  {
    dataSource = DataSourceMgr.getInstance().getDataSource( aPoolName );
    if( dataSource == null )
      throw new Exception( "No data source for pool " + aPoolName );
  }

  public DataSource getDBAccess()
  {
    return dataSource;
  }

  public void turnOfflogging( boolean aFlag )
  {
    loggingOff = aFlag;
  }

  public int doSQL( String aSql ) throws SQLException
  {
    return doSQL( aSql, null, false );
  }

  /** With aReturnKey the key that the statement generated is kept for getGeneratedKey. */
  public int doSQL( String aSql, List<Object> aParams, boolean aReturnKey ) throws SQLException
  {
    Connection connection = prepare( aSql, aParams );
    try( PreparedStatement statement = connection.prepareStatement( aSql, aReturnKey ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS ) )
    {
      setParams( statement, aParams );
      // Counts the rows affected, e.g. 2 for one INSERT with two value lists.
      int count = statement.executeUpdate();
      if( aReturnKey )
      {
        ResultSet keys = statement.getGeneratedKeys();
        // A Long when the driver returns a key row, null when it returns none.
        generatedKey = keys.next() ? keys.getLong( 1 ) : null;
      }
      return count;
    }
    finally
    {
      release( connection );
    }
  }

  public Object getGeneratedKey()
  {
    return generatedKey;
  }

  public void doQuery( String aRefName, String aSql ) throws SQLException
  {
    doQuery( aRefName, aSql, null, false );
  }

  /** The flag has no meaning for a query. */
  public void doQuery( String aRefName, String aSql, List<Object> aParams, boolean aFlag ) throws SQLException
  {
    Connection connection = prepare( aSql, aParams );
    try( PreparedStatement statement = connection.prepareStatement( aSql ) )
    {
      setParams( statement, aParams );
      // The DataView reads all rows before the statement closes; a later query under the same
      // reference name replaces this view.
      dataViewMap.put( aRefName, new DataView( statement.executeQuery() ) );
    }
    finally
    {
      release( connection );
    }
  }

  public DataView getDataView( String aRefName )
  {
    return dataViewMap.get( aRefName );
  }

  public void removeMetadata( String aRefName )
  {
    dataViewMap.remove( aRefName );
  }

  public void doTransaction() throws SQLException
  {
    transConnection = dataSource.getConnection();
    transConnection.setAutoCommit( false );
  }

  public void doCommit( boolean aCommit ) throws SQLException
  {
    if( transConnection == null )
      return;
    try
    {
      if( aCommit )
        transConnection.commit();
      else
        transConnection.rollback();
    }
    finally
    {
      // Runs even when commit or rollback throws, so later statements go back to borrowing pool
      // connections.
      transConnection.close();
      transConnection = null;
    }
  }

  private Connection prepare( String aSql, List<Object> aParams ) throws SQLException
  {
    // Logs the SQL, a space, then the parameter list, e.g. DO ? [shown]; a null list prints as
    // null.
    if( !loggingOff )
      cat.info( aSql + " " + aParams );
    return transConnection != null ? transConnection : dataSource.getConnection();
  }

  private void release( Connection aConnection ) throws SQLException
  {
    // Only borrowed connections are closed, which hands them back to the pool.
    if( aConnection != transConnection )
      aConnection.close();
  }

  private void setParams( PreparedStatement aStatement, List<Object> aParams ) throws SQLException
  {
    if( aParams != null )
      for( int i = 0; i < aParams.size(); i++ )
        aStatement.setObject( i + 1, aParams.get( i ) );
  }
}
