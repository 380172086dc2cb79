/*
 * Builds a DataSource that pairs a driver class name with a MySQL JDBC URL.
 */
package com.cs.software.engine.datastore.database;

public class DatabaseFactory
{
  public static DataSource createDataSource( String aPoolName, String aClassName, String aDatabaseName, String anIpAddr, String aPortNumber )
  {
    return new DataSource( aClassName, "jdbc:mysql://" + anIpAddr + ":" + aPortNumber + "/" + aDatabaseName );
  }
}
