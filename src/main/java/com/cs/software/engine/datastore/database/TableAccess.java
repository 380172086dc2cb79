/*
 * Reads one table's column names and primary key from JDBC metadata when built. applyTableData
 * then turns a field map into a parameterised DELETE, INSERT or UPDATE, run through the caller's
 * DatabaseQuery, so it joins any transaction that query has open. After an insert, the generated
 * key is kept as the identity value.
 */
package com.cs.software.engine.datastore.database;

import com.cs.software.engine.datastore.DatabaseQuery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableAccess
{
  private String tableName;
  private String primaryKeyFieldName;
  private List<String> columnNames = new ArrayList<String>();
  private Object identityValue;

  public TableAccess( String aPoolName, String aTableName )
  {
    tableName = aTableName;
    // Metadata errors become an unchecked IllegalStateException, so the constructor declares no
    // checked exception.
    try( Connection connection = DataSourceMgr.getInstance().getDataSource( aPoolName ).getConnection() )
    {
      DatabaseMetaData metaData = connection.getMetaData();
      try( ResultSet columns = metaData.getColumns( connection.getCatalog(), null, aTableName, null ) )
      {
        while( columns.next() )
          columnNames.add( columns.getString( "COLUMN_NAME" ) );
      }
      try( ResultSet keys = metaData.getPrimaryKeys( connection.getCatalog(), null, aTableName ) )
      {
        // Only the first key column is kept.
        if( keys.next() )
          primaryKeyFieldName = keys.getString( "COLUMN_NAME" );
      }
    }
    catch( SQLException e )
    {
      throw new IllegalStateException( "Cannot read the metadata of table " + aTableName, e );
    }
  }

  public String getPrimaryKeyFieldName()
  {
    return primaryKeyFieldName;
  }

  public Object getIdentityValue()
  {
    return identityValue;
  }

  /**
   * anOperation: 1 = insert, 2 = update, 3 = delete. Map keys name columns without regard to case.
   */
  public void applyTableData( DatabaseQuery aDatabaseQuery, int anOperation, Map<String,Object> aFieldData ) throws Exception
  {
    // Case-insensitive keys let TITLE match the column title; keys that differ only in case
    // collapse into one entry.
    Map<String,Object> fields = new TreeMap<String,Object>( String.CASE_INSENSITIVE_ORDER );
    fields.putAll( aFieldData );
    String where = " WHERE " + primaryKeyFieldName + " = ?";
    if( anOperation == 3 )
    {
      // Only the key value is bound; List.of throws NullPointerException if the map has no key
      // value.
      aDatabaseQuery.doSQL( "DELETE FROM " + tableName + where, List.of( fields.get( primaryKeyFieldName ) ), false );
      return;
    }
    List<String> names = new ArrayList<String>();
    List<Object> params = new ArrayList<Object>();
    // Columns go in table order; the key column is left out, and map keys that name no column are
    // dropped.
    for( String column : columnNames )
    {
      if( fields.containsKey( column ) && !column.equals( primaryKeyFieldName ) )
      {
        names.add( column );
        params.add( fields.get( column ) );
      }
    }
    // Any operation other than 1 or 3 takes the update path.
    if( anOperation == 1 )
    {
      // E.g. the names title and activeflag give INSERT INTO t (title, activeflag) VALUES (?, ?).
      String marks = String.join( ", ", Collections.nCopies( names.size(), "?" ) );
      aDatabaseQuery.doSQL( "INSERT INTO " + tableName + " (" + String.join( ", ", names ) + ") VALUES (" + marks + ")", params, true );
      identityValue = aDatabaseQuery.getGeneratedKey();
    }
    else
    {
      // The key value goes last, to fill the WHERE placeholder.
      params.add( fields.get( primaryKeyFieldName ) );
      // E.g. title and changedby give SET title = ?, changedby = ? WHERE taskid = ?.
      aDatabaseQuery.doSQL( "UPDATE " + tableName + " SET " + String.join( " = ?, ", names ) + " = ?" + where, params, false );
    }
  }
}
