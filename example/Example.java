/*
 * Connects to a local MySQL database, creates a task table if needed, and saves two new tasks. It
 * then saves one of them again with a changed title and prints both rows, read back by their
 * generated ids.
 */
import com.cs.software.engine.datastore.DataStoreUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Example
{
  public static void main( String[] args ) throws Exception
  {
    DataStoreUtil util = new DataStoreUtil();
    util.connectToDB( Map.of( "PoolName", "example", "DatabaseClassName", "com.mysql.cj.jdbc.Driver", "DatabaseName", "test",
      "IPAddr", "127.0.0.1", "PortNumber", "3306", "User", "root", "Password", "" ) );
    util.doSql( "CREATE TABLE IF NOT EXISTS example_task (taskid BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(80),"
      + " activeflag BOOLEAN, createddate DATETIME, createdby BIGINT, changeddate DATETIME, changedby BIGINT)", null );
    // The fields are copied out of Map.of, which cannot be changed, because SaveData writes the
    // generated taskid back into the map.
    Map<String,Object> report = new HashMap<String,Object>( Map.of( "TITLE", "Write the report" ) );
    Map<String,Object> invoice = new HashMap<String,Object>( Map.of( "TITLE", "Send the invoice" ) );
    util.SaveData( "example_task", report, 1L );
    util.SaveData( "example_task", invoice, 1L );
    report.put( "TITLE", "Write and send the report" );
    // Because the map now holds taskid, this save changes the existing row, recorded under user 2.
    util.SaveData( "example_task", report, 2L );
    List<Object> ids = List.of( report.get( "taskid" ), invoice.get( "taskid" ) );
    System.out.println( util.getData( "tasks", "SELECT * FROM example_task WHERE taskid IN (?, ?)", ids ) );
  }
}
