/*
 * Exports the tables of a license server's database into an XML file in the working directory.
 * main takes the server directory from the first argument or a Swing directory chooser and prints
 * the available versions. If conf/db.properties names a MySQL URL, main exports from MySQL
 * directly. Otherwise it finds the HSQLDB files under data or bin/data, copies them to a temp
 * directory and exports from the copy. Both paths reach exportDatabase(DataSource, PrintWriter,
 * String), which loads seven fixed tables through exportTable and readValue into TableData,
 * TableRow and TableColumn objects, then writes them with printTables.
 */
package com.talnolio.licensing.exporter;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.sql.DataSource;
import javax.swing.JFileChooser;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.hsqldb.HsqlException;
import org.hsqldb.error.ErrorCode;
import org.hsqldb.jdbc.JDBCDataSource;

public class ExporterCli {

  /**
   * A relative name, so it resolves against the current working directory, and each run overwrites
   * the previous export there.
   */
  public static final String EXPORT_FILE_NAME = "jr-license-server-export.xml";

  /**
   * Every exit here, including the error exits, uses status 0, so the exit code does not show
   * whether the export worked.
   */
  public static void main(String[] args) throws Exception {
    String lsDir = null;
    if (args.length > 0) {
      lsDir = args[0];
    }
    if (lsDir == null) { // need to ask
      JFileChooser chooser = new JFileChooser();
      chooser.setCurrentDirectory(new File("."));
      chooser.setDialogTitle("Select directory with old License Server");
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setAcceptAllFileFilterUsed(false);
      // If the dialog is cancelled, lsDir stays null and the check below ends the program.
      if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
        lsDir = chooser.getSelectedFile().getAbsolutePath();
      }
    }

    if (lsDir == null) {
      System.exit(0);
    }

    printApplicationVersion();
    printLicenseServerVersion(lsDir);

    // check if there's a db config file
    File propsFile = new File(new File(lsDir, "conf"), "db.properties");
    boolean mysql = false;

    if (propsFile.exists()) {
      // check if it's mysql
      try {
        // This is a substring test on the whole file text; if reading fails, mysql stays false and
        // the HSQLDB path runs instead.
        if (FileUtils.readFileToString(propsFile).contains("jdbc:mysql")) {
          mysql = true;
        }
      } catch (Exception e) {
      } // ignore exceptions here

      // if it is mysql, take down the props, create datasource and try to dump it
      if (mysql) {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propsFile)) {
          props.load(in);
        }
        MysqlDataSource ds = new MysqlDataSource();
        ds.setUrl(props.getProperty("zt-license-server.db.url"));
        ds.setUser(props.getProperty("zt-license-server.db.user"));
        ds.setPassword(props.getProperty("zt-license-server.db.pass"));
        File outputFile = new File(EXPORT_FILE_NAME);
        System.out.println("Writing database into the file " + outputFile.getAbsolutePath());
        // The writer is not closed here; exportDatabase closes the PrintWriter wrapping it in its
        // finally block, which also closes this writer.
        FileWriterWithEncoding fw = new FileWriterWithEncoding(outputFile, "UTF-8");
        ExporterCli exporter = new ExporterCli();
        // The JDBC URL stands in for the database description, which is used only in the HSQLDB
        // lock message.
        exporter.exportDatabase(ds, new PrintWriter(fw), ds.getUrl());
        // Exiting here keeps the HSQLDB branch below from also running after a MySQL export.
        System.exit(0);
      }
    }
    // read database directory location. If user provided us with incorrect directory, stop the execution.
    String databaseName = "db";
    File databaseDir = null;
    // data is checked before bin/data, so if both exist, data is used.
    if (new File(new File(lsDir), "/data").exists()) { // check for regular installation
      databaseDir = new File(new File(lsDir), "/data");
    } else if (new File(new File(lsDir), "/bin/data").exists()) { // check for the data folder under bin
      databaseDir = new File(new File(lsDir), "/bin/data");
    } else {
      System.err.println("Database directory \"/data\" is not found in selected path \"" + lsDir + "\"");
      System.exit(0);
      return;
    }

    System.out.println("Working with the database at " + databaseDir.getAbsolutePath());
    // readDatabaseProperties ends the process if db.properties is missing from the chosen
    // directory, so this call also rejects a wrong directory before anything is copied.
    printDatabaseVersion(databaseDir, databaseName);

    // make a backup of the database into the temp folder and export from the copy
    File backupDatabaseDir;
    try {
      // The millisecond suffix gives each run its own temp directory, so HSQLDB opens and writes
      // its files in the copy rather than in the server's own data directory.
      backupDatabaseDir = new File(FileUtils.getTempDirectory(), "jrls-data-" + System.currentTimeMillis());
      System.out.println("Making a backup of the database into [" + backupDatabaseDir.getAbsolutePath() + "] directory");
      FileUtils.copyDirectory(databaseDir, backupDatabaseDir);
    } catch (IOException e) {
      System.err.println("Failed to make backup copy of [" + databaseDir.getAbsolutePath() + "] directory. Reason: " + e.getMessage());
      System.exit(0);
      // The return is needed because backupDatabaseDir is not definitely assigned after this
      // catch.
      return;
    }

    // do real export work.
    ExporterCli exporter = new ExporterCli();
    exporter.exportDatabase(backupDatabaseDir, databaseName);
    try {
      // cleanDirectory deletes the contents but leaves the empty jrls-data-* directory in the temp
      // folder.
      FileUtils.cleanDirectory(backupDatabaseDir);
    } catch (IOException e) {
      System.out.println("Tried my best, but failed to completely clean backup directory " + backupDatabaseDir.getAbsolutePath() + ". Recent error message is [" + e.getMessage() + "]");
    }
  }

  /**
   * The implementation version comes from the manifest of the jar holding this class; when run
   * from plain class files it is null and nothing is printed.
   */
  private static void printApplicationVersion() {
    String version = ExporterCli.class.getPackage().getImplementationVersion();
    if (version != null && version.trim().length() != 0) {
      System.out.println("Application version: " + version);
      System.out.println();
    }
  }

  private static void printDatabaseVersion(File databaseDirectory, String databaseName) {
    Properties databaseProps = readDatabaseProperties(databaseDirectory, databaseName);
    String version = (String)databaseProps.get("version");
    if (version != null && version.trim().length() != 0) {
      System.out.println("Input database version is " + version);
      System.out.println();
    }
  }

  private static void printLicenseServerVersion(String serverDirectory) {
    String version = readLicenseServerVersion(serverDirectory);
    if (version != null && version.trim().length() != 0) {
      System.out.println("Input license server version: " + version);
    }
  }

  /**
   * A missing or unreadable file ends the JVM instead of throwing, so when this method returns,
   * the properties have been loaded.
   */
  public static Properties readDatabaseProperties(File databaseDir, String databaseName) {
    File dbPropsFile = new File(databaseDir, databaseName + ".properties");
    Properties dbProps = new Properties();
    try (FileInputStream in = new FileInputStream(dbPropsFile)) {
      dbProps.load(in);
    } catch (FileNotFoundException e) {
      System.err.println("The file with database properties is not found at \"" + dbPropsFile.getAbsolutePath() + "\"");
      System.exit(0);
    } catch (IOException e) {
      System.err.println("Failed to read the file with database properties \"" + dbPropsFile.getAbsolutePath() + "\". The error message is : " + e.getMessage());
      System.exit(0);
    }

    return dbProps;
  }

  /**
   * Returns the Implementation-Version main attribute from the manifest of
   * lib/zt-license-server.jar, or null if the jar cannot be read or the manifest or attribute is
   * absent.
   */
  public static String readLicenseServerVersion(String lsDir) {
    File lsFile = new File(new File(lsDir), "lib/zt-license-server.jar");
    String lsVersion = null;

    // Closing the JarInputStream also closes the FileInputStream it wraps.
    try (JarInputStream jarStream = new JarInputStream(new FileInputStream(lsFile))) {
      Manifest mf = jarStream.getManifest();
      if (mf == null) {
        return lsVersion;
      }

      Map<String, Attributes> entries = mf.getEntries();
      if (entries == null) {
        return lsVersion;
      }

      Attributes mainAttribs = mf.getMainAttributes();
      if (mainAttribs == null) {
        return lsVersion;
      }

      return mainAttribs.getValue("Implementation-Version");
    } catch (FileNotFoundException e) {
      System.err.println("Failed to read the file " + lsFile.getAbsolutePath());
    } catch (IOException e) {
      System.err.println("Failed to read the file " + lsFile.getAbsolutePath());
    }

    return lsVersion;
  }

  /**
   * Collects all tables data with all rows and columns
   * @param conn connection from which all data will be collected
   */
  public Collection<TableData> collectTables(Connection conn) {
    // This order sets the order of the sections in the XML. A table that cannot be read still gets
    // an entry with whatever rows were read, and printTables drops empty ones.
    Collection<TableData> tables = new ArrayList<ExporterCli.TableData>();
    tables.add(exportTable(conn, "ServerConf"));
    tables.add(exportTable(conn, "User"));
    tables.add(exportTable(conn, "License"));
    tables.add(exportTable(conn, "LicenseClient"));
    tables.add(exportTable(conn, "FallbackConf"));
    tables.add(exportTable(conn, "FallbackLicense"));
    tables.add(exportTable(conn, "Heartbeat"));
    return tables;
  }

  /**
   * Exports certain database from the given directory into the known file located in the current working directory
   */
  public void exportDatabase(File databaseDir, String databaseName) {
    System.out.println("Reading database from \"" + databaseDir.getAbsolutePath() + "\"");

    JDBCDataSource dataSource = new JDBCDataSource();
    // For example, directory /tmp/jrls-data-1 and name db give
    // jdbc:hsqldb:file:/tmp/jrls-data-1/db, which opens the db.* files in that directory,
    // including the db.properties read earlier.
    dataSource.setUrl("jdbc:hsqldb:file:" + databaseDir.getAbsolutePath() + "/" + databaseName);
    dataSource.setUser("sa");
    dataSource.setPassword("");

    File outputFile = new File(EXPORT_FILE_NAME);
    System.out.println("Writing database into the file " + outputFile.getAbsolutePath());

    FileWriterWithEncoding fw = null;
    try {
      // If the file cannot be created, the stack trace is printed and no export happens.
      fw = new FileWriterWithEncoding(outputFile, "UTF-8");
      exportDatabase(dataSource, new PrintWriter(fw), databaseDir.getAbsolutePath());
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (IOException ex) {
          // just do nothing
        }
      }
    }
  }

  /**
   * Exports certain database from the given datasource into the given printwriter under the EXPORT XML tag.
   */
  public void exportDatabase(DataSource dataSource, PrintWriter output, String databaseDescription) {
    // Nothing is written until every table has been read into memory, so a failed connection
    // leaves the output file empty. The writer is closed in every case, so callers cannot write to
    // it afterwards.
    Connection conn = null;
    Collection<TableData> tables = null;
    try {
      // On an HSQLDB file URL this connect is where a lock failure surfaces.
      conn = dataSource.getConnection();
      tables = collectTables(conn);
      printTables(output, tables);
    } catch (SQLException e) {
      if (e.getCause() instanceof HsqlException) {
        HsqlException he = (HsqlException) e.getCause();
        // Math.abs lets the HSQLDB error code match whichever sign it is reported with. A lock
        // file failure is reported as a lock held by the running license server. Other
        // SQLExceptions get a stack trace instead.
        if (ErrorCode.LOCK_FILE_ACQUISITION_FAILURE == Math.abs(he.getErrorCode())) {
          System.err.println("Database at \"" + databaseDescription + "\" is locked. Please, shutdown the license server and try again.");
        } else {
          e.printStackTrace();
        }
      } else {
        e.printStackTrace();
      }
    } finally {
      // Closing the PrintWriter flushes the XML to the underlying writer.
      if (output != null) {
        output.close();
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException ex) {
          // just ignore
        }
      }
    }
  }

  /**
   * The holder classes are inner, not static, so each instance keeps a reference to the
   * ExporterCli that created it. A null columnValue means SQL NULL and prints as an empty element.
   */
  class TableColumn {
    String columnName;
    String columnValue;
  }

  class TableRow {
    Collection<TableColumn> columns = new ArrayList<TableColumn>();
  }

  class TableData {
    Collection<TableRow> rows = new ArrayList<TableRow>();
    String tableName;
  }

  /**
   * Reads every row of one table with SELECT * and turns each column into text through readValue.
   * If an error occurs, the stack trace is printed and the rows read so far are returned; a
   * missing table yields an empty TableData.
   */
  private TableData exportTable(Connection conn, String tableName) {
    TableData table = new TableData();
    table.tableName = tableName;

    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery("SELECT * FROM " + tableName);
      ResultSetMetaData metaData = null;
      while (rs.next()) {
        if (metaData == null) {
          // The metadata is kept from the first row and reused for column names; the column count
          // is read again for each row.
          metaData = rs.getMetaData();
        }
        TableRow row = new TableRow();
        int columnCount = rs.getMetaData().getColumnCount();
        for (int columnIndex = 1; columnIndex <= columnCount; ++columnIndex) {
          TableColumn column = new TableColumn();
          column.columnName = metaData.getColumnName(columnIndex);
          column.columnValue = readValue(rs, columnIndex);
          row.columns.add(column);
        }
        table.rows.add(row);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException ex) {
          // just ignore
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException ex) {
          // just ignore
        }
      }
    }
    return table;
  }

  /**
   * Writes one element per table, a ROW element per row, and one element per column named after
   * the column. For example, a column A holding 5 becomes <A>5</A>, and a null column B becomes <B
   * />. Values go in exactly as readValue returns them, already escaped or wrapped in CDATA.
   */
  private void printTables(PrintWriter pw, Collection<TableData> tables) {
    pw.println("<EXPORT>");
    for (TableData table : tables) {
      if (table.rows.isEmpty()) {
        continue;
      }

      pw.println("<" + table.tableName + ">");
      for (TableRow row : table.rows) {
        if (row.columns.isEmpty()) {
          continue;
        }
        pw.println("<ROW>");
        for (TableColumn column : row.columns) {
          if (column.columnValue != null) {
            pw.println("<" + column.columnName + ">" + column.columnValue + "</" + column.columnName + ">");
          } else {
            pw.println("<" + column.columnName + " />");
          }
        }
        pw.println("</ROW>");
      }
      pw.println("</" + table.tableName + ">");
    }
    pw.println("</EXPORT>");
  }

  /**
   * Picks a conversion from the java.sql.Types code in the column metadata. Nulls return null,
   * text is escaped, numbers and booleans use toString, dates use XML Schema lexical forms, and
   * binary, large or unknown values become Base64 inside CDATA.
   */
  private String readValue(ResultSet rs, int columnIndex) throws SQLException, IOException {
    int columnType = rs.getMetaData().getColumnType(columnIndex);
    // see java.sql.Types for type constants
    if (Types.VARCHAR == columnType) {
      // Markup characters are escaped, so the text reads back the same from the XML.
      String value = rs.getString(columnIndex);
      // & is replaced first so the ampersands added by &lt; and &gt; are not escaped again; "a<b &
      // c" becomes "a&lt;b &amp; c".
      return value != null ? value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : null;
    } else if (Types.INTEGER == columnType) {
      Integer value = rs.getInt(columnIndex);
      // getInt returns 0 for SQL NULL, so wasNull is what tells NULL apart from a real 0; the same
      // holds for the long and boolean branches.
      return !rs.wasNull() ? value.toString() : null;
    } else if (Types.BIGINT == columnType) {
      Long value = rs.getLong(columnIndex);
      return !rs.wasNull() ? value.toString() : null;
    } else if (Types.BOOLEAN == columnType) {
      Boolean value = rs.getBoolean(columnIndex);
      return !rs.wasNull() ? value.toString() : null;
    } else if (Types.BIT == columnType) {
      Boolean value = rs.getBoolean(columnIndex);
      return !rs.wasNull() ? value.toString() : null;
    } else if (Types.TIMESTAMP == columnType) {
      Timestamp timestamp = rs.getTimestamp(columnIndex);
      if (timestamp != null) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp.getTime());
        // Calendar.getInstance uses the JVM's default time zone, so the xsd:dateTime text carries
        // that zone's offset for the same instant.
        return DatatypeConverter.printDateTime(cal);
      } else {
        return null;
      }
    } else if (Types.DATE == columnType) {
      // DATE columns are read as timestamps and printed in xsd:date form, the date without the
      // time, again in the default zone.
      Timestamp timestamp = rs.getTimestamp(columnIndex);
      if (timestamp != null) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp.getTime());
        return DatatypeConverter.printDate(cal);
      } else {
        return null;
      }
    } else if (Types.CLOB == columnType) {
      Clob clob = rs.getClob(columnIndex);
      if (clob != null) {
        // CLOB content is taken as UTF-8 bytes, then Base64-encoded. Base64 output never contains
        // "]]>", so the CDATA section stays intact.
        return "<![CDATA[" + Base64.encodeBase64String(IOUtils.toByteArray(clob.getCharacterStream(), "UTF-8")) + "]]>";
      } else {
        return null;
      }
    } else if (Types.BLOB == columnType) {
      Blob blob = rs.getBlob(columnIndex);
      if (blob != null) {
        // BLOB bytes are encoded as they are, with no charset step.
        return "<![CDATA[" + Base64.encodeBase64String(IOUtils.toByteArray(blob.getBinaryStream())) + "]]>";
      } else {
        return null;
      }
    } else if (Types.VARBINARY == columnType) {
      Object value = rs.getObject(columnIndex);
      if (value != null) {
        // The cast expects the driver to return a byte array for VARBINARY columns.
        return "<![CDATA[" + Base64.encodeBase64String((byte[])value) + "]]>";
      } else {
        return null;
      }
    } else { // for unknown column type, log it and encode the value as binary data
      Object value = rs.getObject(columnIndex);
      if (value != null) {
        System.err.println("[WARNING] Got the object of unsupported type \"" + value.getClass().getName() + "\" (SQLType: " + columnType + "), processing it as a string.");
      }
      // byte[] values are encoded directly; any other value is turned into its toString text as
      // UTF-8 bytes. For example, a Double 1.5 becomes "1.5", and then the Base64 text MS41 inside
      // CDATA.
      if (value != null && !(value instanceof byte[])) {
        value = value.toString().getBytes("UTF-8");
      }
      return (value != null) ? "<![CDATA[" + Base64.encodeBase64String((byte[])value) + "]]>" : null;
    }

  }

}
