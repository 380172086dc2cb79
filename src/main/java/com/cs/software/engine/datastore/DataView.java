/*
 * Reads every row of a result set into memory as maps, so the rows outlive the closed statement
 * and connection; a result with no rows gives an empty list.
 */
package com.cs.software.engine.datastore;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rows of one query in order, each row's values by column name.
 */
public class DataView extends ArrayList<Map<String,Object>>
{
  public DataView( ResultSet aResultSet ) throws SQLException
  {
    ResultSetMetaData metaData = aResultSet.getMetaData();
    while( aResultSet.next() )
    {
      // Keys are column labels, aliases included, in select order; a repeated label keeps only its
      // last column's value.
      Map<String,Object> row = new LinkedHashMap<String,Object>();
      for( int i = 1; i <= metaData.getColumnCount(); i++ )
        row.put( metaData.getColumnLabel( i ), aResultSet.getObject( i ) );
      add( row );
    }
  }
}
