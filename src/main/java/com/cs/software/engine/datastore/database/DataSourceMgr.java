/*
 * One shared registry maps pool names to DataSources in a ConcurrentHashMap; registering a name
 * again replaces its source, and an unknown name returns null.
 */
package com.cs.software.engine.datastore.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataSourceMgr
{
  private static final DataSourceMgr instance = new DataSourceMgr();
  private Map<String,DataSource> dataSourceMap = new ConcurrentHashMap<String,DataSource>();

  public static DataSourceMgr getInstance()
  {
    return instance;
  }

  public DataSource getDataSource( String aPoolName )
  {
    return dataSourceMap.get( aPoolName );
  }

  public void setDataSource( String aPoolName, DataSource aDataSource )
  {
    dataSourceMap.put( aPoolName, aDataSource );
  }
}
