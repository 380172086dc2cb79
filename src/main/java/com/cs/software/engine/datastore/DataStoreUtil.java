/*
 * Wraps one named connection pool: connectToDB reuses or registers a data source under a pool
 * name, and the query, SQL and save methods then share a single DatabaseQuery created lazily for
 * that name. TableAccess objects are cached per table name and reused to find primary keys and
 * apply inserts, updates and deletes. The save methods write created/changed dates and user ids
 * into the caller's map, and after an insert they put the generated identity back into that map.
 * The pool name must be set before the first query or save, because DatabaseQuery and TableAccess
 * capture it when they are created.
 */
package com.cs.software.engine.datastore;

import com.cs.software.api.StringEncryptionIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.database.DataSource;
import com.cs.software.engine.datastore.database.DataSourceMgr;
import com.cs.software.engine.datastore.database.DatabaseFactory;
import com.cs.software.engine.datastore.database.TableAccess;
import com.cs.software.engine.util.ClassCache;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a utility to access data store.
 */
public class DataStoreUtil 
{
  private static Logger cat = LoggerFactory.getLogger( DataStoreUtil.class.getName() );  
  /**
   * Only read by getDefError, which returns it unchanged.
   */
  private static final int DEF_ERROR_CODE = -9119;  
  /**
   * Created on first use by whichever method needs it, then reused, so it stays bound to the pool
   * name current at that moment.
   */
  private DatabaseQuery databaseQuery;
  /**
   * Filled lazily by getPrimaryKeyFieldName and the save methods, so each table's TableAccess is
   * built once per instance and shared between them.
   */
  private Map<String,TableAccess> tableMap = new HashMap<String,TableAccess>();
  private String dataStorePoolName;
  
  public String getDataStorePoolName()
  {
    return dataStorePoolName;
  }

  public void setDataStorePoolName( String aPoolName ) 
  {
    dataStorePoolName = aPoolName;
  }

  public DatabaseQuery getDatabaseQuery() throws Exception
  {
    if( databaseQuery == null )
      databaseQuery = new DatabaseQuery( dataStorePoolName );
    return databaseQuery;
  }
  
  public void turnOfflogging( boolean aFlag ) throws Exception
  {
    if( databaseQuery == null )
      databaseQuery = new DatabaseQuery( dataStorePoolName );
    databaseQuery.turnOfflogging( aFlag );
  }
  
  public String getPrimaryKeyFieldName( String aTableName )
  {
    TableAccess tableAccess = tableMap.get( aTableName );
    if( tableAccess == null )
    {
      tableAccess = new TableAccess( dataStorePoolName, aTableName );
      tableMap.put( aTableName, tableAccess );
    }
    return tableAccess.getPrimaryKeyFieldName();
  }
  
  /**
   * A null list and an empty list both take the plain doSQL path; only a non-empty list uses the
   * parameterized call. The result is whatever doSQL returns.
   */
  public int doSql( String aSql, List<Object> aParams ) throws Exception
  {
    if( databaseQuery == null )
      databaseQuery = new DatabaseQuery( dataStorePoolName );
    if( aParams == null )
      return databaseQuery.doSQL( aSql );
    else
    {
      if( aParams.size() == 0 )
        return databaseQuery.doSQL( aSql );
    }
    return databaseQuery.doSQL( aSql, aParams, false );
  }

  /**
   * The same reference name ties the query to its result: doQuery stores under aRefName, and the
   * DataView is then read back under that name.
   */
  public DataView getData( String aRefName, String aSql, List<Object> aParams ) throws Exception
  {
    if( databaseQuery == null )
      databaseQuery = new DatabaseQuery( dataStorePoolName );
    if( aParams == null )
      databaseQuery.doQuery( aRefName, aSql );
    else
    {
      if( aParams.size() == 0 )
        databaseQuery.doQuery( aRefName, aSql );
      else
        databaseQuery.doQuery( aRefName, aSql, aParams, false );
    }
    return databaseQuery.getDataView( aRefName );
  }
  
  /**
   * Chooses the operation from the map: a primary key value with _DeleteRecord "true" deletes
   * (code 3), a key value otherwise updates (2), and no key value inserts (1). The caller's map is
   * modified in place.
   */
  public void SaveData( String aTableName, Map<String,Object> aFieldData, Long anUserId ) throws Exception
  {
    if( databaseQuery == null )
      databaseQuery = new DatabaseQuery( dataStorePoolName );

    TableAccess tableAccess = tableMap.get( aTableName );
    if( tableAccess == null )
    {
      tableAccess = new TableAccess( dataStorePoolName, aTableName );
      tableMap.put( aTableName, tableAccess );
    }
    // A missing ACTIVEFLAG becomes true for every operation; an explicit value, including false,
    // is kept.
    Object activeFlag = aFieldData.get("ACTIVEFLAG");
    if( activeFlag == null )
      aFieldData.put("ACTIVEFLAG", new Boolean(true) );

    String primaryKey = tableAccess.getPrimaryKeyFieldName();
    Object primaryKeyValue = aFieldData.get( primaryKey );
    Date d = new Date();
    // operation codes: 1 = insert, 2 = update, 3 = delete
    if( primaryKeyValue != null )
    {
      // Only the exact string "true" deletes; a non-String value here throws ClassCastException.
      String delRec = (String) aFieldData.get("_DeleteRecord");
      if( delRec != null && delRec.equals("true") )
        tableAccess.applyTableData( databaseQuery, 3, aFieldData);
      else
      {
        // Updates stamp only the changed fields; any created fields are left as supplied.
        aFieldData.put( "CHANGEDDATE", d );
        aFieldData.put( "CHANGEDBY", anUserId );
        tableAccess.applyTableData( databaseQuery, 2, aFieldData);
      }
    }
    else
    {
      // Inserts get identical created and changed timestamps.
      aFieldData.put( "CREATEDDATE", d );
      aFieldData.put( "CREATEDBY", anUserId );
      aFieldData.put( "CHANGEDDATE", d );
      aFieldData.put( "CHANGEDBY", anUserId );
      tableAccess.applyTableData( databaseQuery, 1, aFieldData);
      // Writes the generated key back so the caller learns it. For example, a map saved without a
      // key value ends up holding the new identity under the primary key field.
      primaryKeyValue = tableAccess.getIdentityValue();
      aFieldData.put(primaryKey, primaryKeyValue );
    }
  }
  
  /**
   * Applies the same per-row rules as SaveData, except that ACTIVEFLAG is not defaulted. All rows
   * share one timestamp and one transaction.
   */
  public void SaveDataList( String aTableName, List<Map<String,Object>> aFieldDataList, Long anUserId ) throws Exception
  {
    boolean commit = false;
    if( databaseQuery == null )
      databaseQuery = new DatabaseQuery( dataStorePoolName );
    TableAccess tableAccess = tableMap.get( aTableName );
    if( tableAccess == null )
    {
      tableAccess = new TableAccess( dataStorePoolName, aTableName );
      tableMap.put( aTableName, tableAccess );
    }
    String primaryKey = tableAccess.getPrimaryKeyFieldName();
    Date d = new Date();
    try
    {
      // Opened before the first row so that all rows are committed or rolled back together.
      databaseQuery.doTransaction();
      for( int t = 0; t < aFieldDataList.size(); t++ )
      {
        Map<String,Object> dataRow = aFieldDataList.get(t);
        Object primaryKeyValue = dataRow.get( primaryKey );

        if( primaryKeyValue != null )
        {
          String delRec = (String) dataRow.get("_DeleteRecord");
          if( delRec != null && delRec.equals("true") )
            tableAccess.applyTableData( databaseQuery, 3, dataRow );
          else
          {
            dataRow.put( "CHANGEDDATE", d );
            dataRow.put( "CHANGEDBY", anUserId );
            tableAccess.applyTableData( databaseQuery, 2, dataRow );
          }
        }
        else
        {
          dataRow.put( "CREATEDDATE", d );
          dataRow.put( "CREATEDBY", anUserId );
          dataRow.put( "CHANGEDDATE", d );
          dataRow.put( "CHANGEDBY", anUserId );
          tableAccess.applyTableData( databaseQuery, 1, dataRow );
          primaryKeyValue = tableAccess.getIdentityValue();
          dataRow.put(primaryKey, primaryKeyValue );
        }
      }
      // Reached only if every row succeeded; if any row throws, commit stays false.
      commit = true;
    }
    finally
    {
      if( cat.isDebugEnabled() && !commit)
        cat.debug( databaseQuery + " " +  this + " " + aFieldDataList + " saveDataList: commit rollback" );
      // Runs on success and on failure: true commits and false rolls back, and any exception from
      // a row still propagates afterwards.
      databaseQuery.doCommit( commit );
    }
  }

  /**
   * Always inserts into cs_security_dataaudit, stamping only the created date and user.
   */
  public void SaveAuditData( Map<String,Object> aFieldData, Long anUserId  ) throws Exception
  {
    if( databaseQuery == null )
      databaseQuery = new DatabaseQuery( dataStorePoolName );

    TableAccess tableAccess = tableMap.get("cs_security_dataaudit");
    if( tableAccess == null )
    {
      tableAccess = new TableAccess( dataStorePoolName, "cs_security_dataaudit" );
      tableMap.put("cs_security_dataaudit", tableAccess );
    }
    aFieldData.put( "CREATEDDATE", new Date() );
    aFieldData.put( "CREATEDBY", anUserId );
    tableAccess.applyTableData( databaseQuery, 1, aFieldData );
  }
  
  /**
   * Any failure, including creating the query object, prints a stack trace and returns "Unknown"
   * instead of throwing.
   */
  public String getVendorName() 
  {
    try
    {
      if( databaseQuery == null )
        databaseQuery = new DatabaseQuery( dataStorePoolName );
      return databaseQuery.getDBAccess().getVendorName();
    }
    catch( Exception e ) { e.printStackTrace(); }
    return "Unknown";
  }
  
  public void shutdown()
  {
  }

  /**
   * Reuses the data source already registered under PoolName if there is one; otherwise builds one
   * from the map's settings and registers it. Either way, this instance adopts PoolName.
   */
  public void connectToDB( Map<String,String> aDatabaseParam ) throws Exception
  {
    DataSourceMgr dataSourceMgr = DataSourceMgr.getInstance();
    DataSource ds = null;
    try
    {
      dataStorePoolName = aDatabaseParam.get("PoolName");
      // An exception from this lookup is ignored and handled the same as finding no data source.
      ds = dataSourceMgr.getDataSource( dataStorePoolName );
    }
    catch( Exception e )
    {
    }
    if( ds == null )
    {
      String className = aDatabaseParam.get("DatabaseClassName");
      String databaseName = aDatabaseParam.get("DatabaseName");
      String ipAddr = aDatabaseParam.get("IPAddr");
      String portNumber = aDatabaseParam.get("PortNumber");
      String user = aDatabaseParam.get("User");
      String password = aDatabaseParam.get("Password");
      String passEncrypted = aDatabaseParam.get("Encrypted");
      // Defaults to 50 when MaxPool is absent or empty; a non-numeric value throws
      // NumberFormatException.
      int maxPool = 50;
      String maxPoolStr = aDatabaseParam.get("MaxPool");
      if( maxPoolStr != null && !maxPoolStr.isEmpty()  )
        maxPool = new Integer( maxPoolStr ).intValue();
      // Decrypts only when Encrypted is exactly "true", using the class named by EncryptClassName,
      // which must implement StringEncryptionIntf.
      if( passEncrypted != null && passEncrypted.equals("true") )
      {
        String encryptionClassName = aDatabaseParam.get("EncryptClassName");
        if( encryptionClassName == null || encryptionClassName.isEmpty() )
          throw new Exception("Error retrieving EncryptionClassName from setup.");
        ClassCache classCache = new ClassCache();
        StringEncryptionIntf encryptionClass = (StringEncryptionIntf) classCache.generateObject( encryptionClassName );
        password = encryptionClass.decryptString( password );
      }
      ds = DatabaseFactory.createDataSource( dataStorePoolName, className, databaseName, ipAddr, portNumber );
      int error = ds.createConnectionPool( dataStorePoolName, user, password, 1, maxPool, false );
      // A positive return code is treated as failure; zero or a negative code registers the data
      // source.
      if( error > 0 )
        throw new Exception("Failed to create connection pool error: " + error );
      else
      {
        dataSourceMgr.setDataSource( dataStorePoolName, ds );
        // Also publishes the pool name to the shared Variables.DS_MYSQL, which then holds the pool
        // most recently created here.
        Variables.DS_MYSQL = dataStorePoolName;
      }
    }
  }

  /**
   * Requires databaseQuery to have been created by an earlier call.
   */
  public void removeMetadata( String aRefName)
  {
    databaseQuery.removeMetadata( aRefName );
  }

  public int getDefError()
  {
    return( DEF_ERROR_CODE );
  }
}
