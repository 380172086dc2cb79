/*
 * Integration tests against a local MySQL database named test. They share one static DataStoreUtil
 * that @BeforeClass connects once and uses to rebuild ds_item and the audit table. Rows stay
 * between tests, so each test finds its own rows by the ids its saves put into its maps, or by
 * names no other test uses.
 */
package com.cs.software.engine.datastore;

import static org.junit.Assert.*;

import com.cs.software.api.StringEncryptionIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.database.DataSource;
import com.cs.software.engine.datastore.database.DataSourceMgr;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataStoreUtilTest
{
  private static DataStoreUtil util = new DataStoreUtil();

  /**
   * Named in EncryptClassName by the encrypted-pool check; being public and static, it can be
   * built by name through its no-argument constructor. It decrypts by dropping the first
   * character.
   */
  public static class TestEncryption implements StringEncryptionIntf
  {
    public String decryptString( String aValue )
    {
      return aValue.substring( 1 );
    }
  }

  /**
   * A mutable copy, so tests can change Password or PoolName or add keys; MaxPool 2 keeps each
   * pool small.
   */
  private static Map<String,String> setup( String aPoolName, String aPassword )
  {
    Map<String,String> param = new HashMap<String,String>( Map.of( "PoolName", aPoolName, "DatabaseClassName", "com.mysql.cj.jdbc.Driver",
      "DatabaseName", "test", "IPAddr", "127.0.0.1", "PortNumber", "3306", "User", "root", "MaxPool", "2" ) );
    param.put( "Password", aPassword );
    return param;
  }

  /**
   * Mutable because SaveData writes the generated itemid back into the map.
   */
  private static Map<String,Object> row( String aName )
  {
    return new HashMap<String,Object>( Map.of( "NAME", aName ) );
  }

  private static Map<String,Object> load( Object anId ) throws Exception
  {
    DataView view = util.getData( "load", "SELECT * FROM ds_item WHERE itemid = ?", List.of( anId ) );
    return view.isEmpty() ? null : view.get( 0 );
  }

  @BeforeClass
  public static void connect() throws Exception
  {
    util.connectToDB( setup( "test", "" ) );
    util.doSql( "DROP TABLE IF EXISTS ds_item, cs_security_dataaudit", null );
    util.doSql( "CREATE TABLE ds_item (itemid BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40) NOT NULL, activeflag BOOLEAN,"
      + " createddate DATETIME, createdby BIGINT, changeddate DATETIME, changedby BIGINT)", null );
    util.doSql( new String( DataStoreUtil.class.getResourceAsStream( "/cs_security_dataaudit.sql" ).readAllBytes() ), null );
  }

  @Test
  public void connectToDB() throws Exception
  {
    DataSource dataSource = DataSourceMgr.getInstance().getDataSource( "test" );
    // Connecting again under the name test, even with another password, is expected to keep the
    // DataSource already registered.
    new DataStoreUtil().connectToDB( setup( "test", "not the password" ) );
    assertSame( dataSource, DataSourceMgr.getInstance().getDataSource( "test" ) );

    Map<String,String> param = setup( "encrypted", "x" );
    param.put( "Encrypted", "true" );
    param.put( "EncryptClassName", TestEncryption.class.getName() );
    // With Encrypted on and TestEncryption named, this connect is expected to succeed and to
    // record encrypted as the last MySQL pool.
    new DataStoreUtil().connectToDB( param );
    assertEquals( "encrypted", Variables.DS_MYSQL );

    param.remove( "EncryptClassName" );
    // A fresh pool name keeps this call from meeting the pool already registered as encrypted.
    param.put( "PoolName", "noclass" );
    Exception e = assertThrows( Exception.class, () -> new DataStoreUtil().connectToDB( param ) );
    assertEquals( "Error retrieving EncryptionClassName from setup.", e.getMessage() );

    // A wrong password must fail with the pool-creation message and leave nothing registered under
    // that name.
    e = assertThrows( Exception.class, () -> new DataStoreUtil().connectToDB( setup( "badpassword", "wrong" ) ) );
    assertTrue( e.getMessage().startsWith( "Failed to create connection pool error: " ) );
    assertNull( DataSourceMgr.getInstance().getDataSource( "badpassword" ) );
  }

  @Test
  public void getVendorName()
  {
    assertEquals( "MySQL", util.getVendorName() );
    DataStoreUtil unconnected = new DataStoreUtil();
    unconnected.setDataStorePoolName( "never" );
    // A pool name with no DataSource is expected to give Unknown rather than an exception.
    assertEquals( "Unknown", unconnected.getVendorName() );
  }

  @Test
  public void doSqlReturnsUpdateCount() throws Exception
  {
    util.doSql( "CREATE TEMPORARY TABLE ds_count (n INT)", List.of() );
    assertEquals( 2, util.doSql( "INSERT INTO ds_count VALUES (?), (?)", List.of( 1, 2 ) ) );
    assertEquals( 1, util.doSql( "UPDATE ds_count SET n = 3 WHERE n = 1", null ) );
  }

  @Test
  public void getDataKeepsTheViewUntilRemoved() throws Exception
  {
    util.doSql( "INSERT INTO ds_item (name) VALUES ('g1'), ('g2')", null );
    DataView view = util.getData( "items", "SELECT name FROM ds_item WHERE name LIKE ? ORDER BY name", List.of( "g%" ) );
    // Only this test writes names starting with g, so ORDER BY name puts g2 at index 1.
    assertEquals( "g2", view.get( 1 ).get( "name" ) );
    // getData is expected to keep the view in DatabaseQuery under its reference name until
    // removeMetadata is called.
    assertSame( view, util.getDatabaseQuery().getDataView( "items" ) );
    util.removeMetadata( "items" );
    assertNull( util.getDatabaseQuery().getDataView( "items" ) );
  }

  @Test
  public void failedStatementsHandTheirConnectionsBack() throws Exception
  {
    // These are six failing statements with MaxPool 2. A connection kept after a failure would
    // leave later calls waiting for one, instead of raising the syntax error.
    for( int i = 0; i < 3; i++ )
    {
      assertThrows( SQLSyntaxErrorException.class, () -> util.doSql( "DELETE FROM no_such_table", null ) );
      assertThrows( SQLSyntaxErrorException.class, () -> util.getData( "bad", "SELECT * FROM no_such_table", null ) );
    }
  }

  @Test
  public void turnOfflogging() throws Exception
  {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The log is expected on System.err, so that stream is captured; autoflush keeps the buffer
    // current.
    System.setErr( new PrintStream( log, true ) );
    try
    {
      util.doSql( "DO ?", List.of( "shown" ) );
      util.turnOfflogging( true );
      util.doSql( "DO ?", List.of( "hidden" ) );
    }
    finally
    {
      // Restores the flag and the stream even on failure, because util is shared with the other
      // tests.
      util.turnOfflogging( false );
      System.setErr( err );
    }
    assertTrue( log.toString().contains( "DO ? [shown]" ) );
    assertFalse( log.toString().contains( "hidden" ) );
  }

  @Test
  public void saveDataInsertsUpdatesAndDeletes() throws Exception
  {
    Map<String,Object> item = row( "s1" );
    // With no itemid the row is inserted, and the new key is expected back in the map under
    // itemid.
    util.SaveData( "ds_item", item, 5L );
    Map<String,Object> saved = load( item.get( "itemid" ) );
    // activeflag is expected to default to true, and both createdby and changedby to take the
    // given user, 5.
    assertEquals( List.of( true, 5L, 5L ), List.of( saved.get( "activeflag" ), saved.get( "createdby" ), saved.get( "changedby" ) ) );

    Map<String,Object> inactive = new HashMap<String,Object>( Map.of( "NAME", "s2", "ACTIVEFLAG", false ) );
    util.SaveData( "ds_item", inactive, 5L );
    assertEquals( false, load( inactive.get( "itemid" ) ).get( "activeflag" ) );

    // The map now holds itemid, so this save updates the row and sets changedby to 6.
    item.put( "NAME", "s1b" );
    util.SaveData( "ds_item", item, 6L );
    saved = load( item.get( "itemid" ) );
    assertEquals( List.of( "s1b", 6L ), List.of( saved.get( "name" ), saved.get( "changedby" ) ) );

    item.put( "_DeleteRecord", "true" );
    util.SaveData( "ds_item", item, 6L );
    assertNull( load( item.get( "itemid" ) ) );
  }

  @Test
  public void saveDataListKeepsAllRowsOrNone() throws Exception
  {
    Map<String,Object> kept = row( "l1" );
    Map<String,Object> gone = row( "l2" );
    util.SaveData( "ds_item", kept, 1L );
    util.SaveData( "ds_item", gone, 1L );
    kept.put( "NAME", "l1b" );
    gone.put( "_DeleteRecord", "true" );
    Map<String,Object> added = row( "l3" );
    // One call updates, deletes and inserts; the new row takes the given user, 2, as createdby.
    util.SaveDataList( "ds_item", List.of( kept, gone, added ), 2L );
    assertEquals( "l1b", load( kept.get( "itemid" ) ).get( "name" ) );
    assertNull( load( gone.get( "itemid" ) ) );
    assertEquals( 2L, load( added.get( "itemid" ) ).get( "createdby" ) );

    kept.put( "NAME", "l1c" );
    // The empty map has no value for the NOT NULL name column, so the third save fails. The update
    // and the insert before it must then both be rolled back.
    assertThrows( SQLException.class, () -> util.SaveDataList( "ds_item", List.of( kept, row( "l4" ), new HashMap<>() ), 3L ) );
    assertEquals( "l1b", load( kept.get( "itemid" ) ).get( "name" ) );
    assertTrue( util.getData( "l4", "SELECT * FROM ds_item WHERE name = 'l4'", null ).isEmpty() );
  }

  @Test
  public void saveAuditDataInsertsAnAuditRow() throws Exception
  {
    util.SaveAuditData( new HashMap<String,Object>( Map.of( "TABLENAME", "ds_item", "ACTION", "update" ) ), 9L );
    DataView view = util.getData( "audit", "SELECT CREATEDBY, CREATEDDATE IS NOT NULL AS DATED FROM cs_security_dataaudit", null );
    // The single element means exactly one audit row is expected; MySQL reports the IS NOT NULL
    // test as 1.
    assertEquals( "[{CREATEDBY=9, DATED=1}]", view.toString() );
  }

  @Test
  public void getPrimaryKeyFieldName()
  {
    assertEquals( "itemid", util.getPrimaryKeyFieldName( "ds_item" ) );
  }
}
