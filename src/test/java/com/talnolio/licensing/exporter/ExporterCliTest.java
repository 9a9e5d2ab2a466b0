/*
 * Tests ExporterCli end to end: most cases start its main in a child JVM with a license-server
 * directory as the argument. They capture exit status, standard output and error output into files
 * under a fresh temporary folder, then inspect the XML export written there. Fixtures are copies
 * of a sample directory, changed through direct HSQLDB JDBC statements that end in SHUTDOWN so the
 * database is closed before the child opens it. The locked-database case instead calls
 * exportDatabase in-process while a separate HSQLDB server process holds the same files,
 * redirecting System.err to capture the message.
 */
package com.talnolio.licensing.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExporterCliTest {

  /**
   * The relative path is resolved against the JVM working directory, so the stubs folder must be
   * reachable from where the tests run.
   */
  static final File SAMPLE = new File("stubs/license-server").getAbsoluteFile();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Output, error output and export file of one run of main in a child JVM. */
  static class Run {
    int status;
    String out;
    String err;
    File export;
  }

  /**
   * The child reuses this JVM's java.home and classpath and runs in its own new folder, so each
   * run gets a separate export file. The export File is returned even when absent, which lets
   * callers assert that nothing was written.
   */
  Run runMain(String lsDir) throws Exception {
    File workDir = tmp.newFolder();
    File out = new File(workDir, "out.txt");
    File err = new File(workDir, "err.txt");
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), ExporterCli.class.getName(), lsDir)
        .directory(workDir).redirectOutput(out).redirectError(err).start();
    assertTrue("main did not end", p.waitFor(60, TimeUnit.SECONDS));
    Run run = new Run();
    run.status = p.exitValue();
    run.out = read(out);
    run.err = read(err);
    run.export = new File(workDir, ExporterCli.EXPORT_FILE_NAME);
    return run;
  }

  static String read(File file) throws Exception {
    return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
  }

  static JDBCDataSource dataSource(File data) {
    JDBCDataSource ds = new JDBCDataSource();
    // Appending "/db" keeps the HSQLDB files (db.properties, db.lck and so on) inside the given
    // data directory.
    ds.setUrl("jdbc:hsqldb:file:" + data + "/db");
    ds.setUser("sa");
    ds.setPassword("");
    return ds;
  }

  static void execute(File data, String... statements) throws Exception {
    // All statements share one connection, so a trailing SHUTDOWN closes the database and releases
    // its lock before the exporter runs.
    try (Connection conn = dataSource(data).getConnection(); Statement stmt = conn.createStatement()) {
      for (String sql : statements) {
        stmt.execute(sql);
      }
    }
  }

  /** Sum of the CRC32 checksums of the files in a directory. */
  static long checksum(File dir) throws Exception {
    // Addition makes the sum independent of the order listFiles returns, so any rewrite of a data
    // file by the exporter changes the total.
    long sum = 0;
    for (File file : dir.listFiles()) {
      sum += FileUtils.checksumCRC32(file);
    }
    return sum;
  }

  @Test
  public void exportsEmbeddedDatabaseFromTempCopy() throws Exception {
    File data = new File(SAMPLE, "data");
    // SAMPLE is used in place here, so the matching checksum and the unchanged count of three
    // files show the export worked on a copy and left no lock or log files beside the originals.
    long before = checksum(data);

    Run run = runMain(SAMPLE.getPath());

    assertEquals(run.err, 0, run.status);
    assertTrue(run.out, run.out.contains("Input license server version: 1.0.0"));
    assertTrue(run.out, run.out.contains("Input database version is 2.7.4"));
    String xml = read(run.export);
    assertTrue(xml, xml.startsWith("<EXPORT>\n<ServerConf>\n<ROW>\n<ID>1</ID>\n<CONF_KEY>server.name</CONF_KEY>"));
    assertTrue(xml, xml.contains("<LOGIN>alice</LOGIN>\n<EMAIL />\n<ADMIN>false</ADMIN>"));
    // Large-object and binary columns come out as CDATA sections, while null ones become empty
    // elements, as in the VALID_UNTIL check below.
    assertTrue(xml, xml.contains("<LICENSE_TEXT><![CDATA[TGljZW5zZWQgdG8gRXhhbXBsZSBDb3JwLCAyNSBzZWF0cw==]]></LICENSE_TEXT>"));
    assertTrue(xml, xml.contains("<LICENSE_FILE><![CDATA[UEsDBP8A]]></LICENSE_FILE>"));
    assertTrue(xml, xml.contains("<CLIENT_KEY><![CDATA[CgsMDQ==]]></CLIENT_KEY>"));
    assertTrue(xml, xml.contains("<VALID_UNTIL />\n<LICENSE_TEXT />\n<LICENSE_FILE />"));
    assertTrue(xml, xml.contains("<Heartbeat>\n<ROW>\n<ID>1</ID>"));
    // The sample's FallbackLicense table must never reach the export.
    assertFalse(xml, xml.contains("FallbackLicense"));
    assertEquals(before, checksum(data));
    assertEquals(3, data.list().length);
  }

  @Test
  public void findsDatabaseDirectoryOrReportsWhatIsMissing() throws Exception {
    File empty = tmp.newFolder();
    Run run = runMain(empty.getPath());
    // A missing data directory is reported on error output, yet the process still exits with
    // status 0 and writes no export.
    assertEquals(0, run.status);
    assertTrue(run.err, run.err.contains("Database directory \"/data\" is not found in selected path"));
    assertFalse(run.export.exists());

    // The database is still found when it sits under bin/data instead of directly under the given
    // path.
    File underBin = tmp.newFolder();
    FileUtils.copyDirectory(new File(SAMPLE, "data"), new File(underBin, "bin/data"));
    run = runMain(underBin.getPath());
    assertEquals(run.err, 0, run.status);
    assertTrue(run.out, run.out.contains("Working with the database at " + new File(underBin, "bin/data").getAbsolutePath()));
    assertTrue(read(run.export).contains("<LOGIN>admin</LOGIN>"));

    File noProps = tmp.newFolder();
    new File(noProps, "data").mkdir();
    run = runMain(noProps.getPath());
    assertTrue(run.err, run.err.contains("The file with database properties is not found"));
    assertFalse(run.export.exists());
  }

  @Test
  public void writesNullNumbersOtherTypesAndMarkupAsWellFormedXml() throws Exception {
    File ls = tmp.newFolder();
    FileUtils.copyDirectory(SAMPLE, ls);
    // The inserted value carries markup characters to check escaping. FallbackLicense is rebuilt
    // with nullable numeric and boolean columns and one row of mixed types.
    execute(new File(ls, "data"), "INSERT INTO ServerConf (ID, CONF_KEY, CONF_VALUE) VALUES (9, 'markup', 'a<b & c')",
        "DROP TABLE FallbackLicense",
        "CREATE TABLE FallbackLicense (ID INTEGER, TOTAL BIGINT, ON_HOLD BOOLEAN, AMOUNT DECIMAL(10,2), CODE CHAR(3), SEATS SMALLINT)",
        "INSERT INTO FallbackLicense VALUES (NULL, NULL, NULL, 12.50, 'abc', 7)", "SHUTDOWN");

    Run run = runMain(ls.getPath());

    assertEquals(run.err, 0, run.status);
    String xml = read(run.export);
    // The parser throws on malformed XML, so this call alone fails the test if escaping is broken.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(run.export);
    assertTrue(xml, xml.contains("<CONF_VALUE>a&lt;b &amp; c</CONF_VALUE>"));
    // Nulls in the INTEGER, BIGINT and BOOLEAN columns become empty elements, while DECIMAL, CHAR
    // and SMALLINT values appear as CDATA sections.
    assertTrue(xml, xml.contains("<ID />\n<TOTAL />\n<ON_HOLD />\n<AMOUNT><![CDATA[MTIuNTA=]]></AMOUNT>\n"
        + "<CODE><![CDATA[YWJj]]></CODE>\n<SEATS><![CDATA[Nw==]]></SEATS>"));
  }

  @Test
  public void reportsLockedDatabaseAndOtherConnectionErrors() throws Exception {
    File data = tmp.newFolder();
    FileUtils.copyDirectory(new File(SAMPLE, "data"), data);
    int port;
    // Binding to port 0 and closing at once yields a port that was free moments ago for the
    // server.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "org.hsqldb.server.Server", "--address", "127.0.0.1",
        "--port", String.valueOf(port), "--database.0", "file:" + data + "/db", "--dbname.0", "db")
        .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "server.txt")).start();
    PrintStream oldErr = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    try {
      // Polls for db.lck for up to about ten seconds (100 × 100 ms) so the server holds the lock
      // before the export starts.
      for (int i = 0; i < 100 && !new File(data, "db.lck").exists(); i++) {
        Thread.sleep(100);
      }
      StringWriter xml = new StringWriter();
      System.setErr(new PrintStream(err, true));
      new ExporterCli().exportDatabase(dataSource(data), new PrintWriter(xml), "sample");
      // On a locked database nothing is written to the XML writer; the message goes only to
      // System.err.
      assertEquals("", xml.toString());
    } finally {
      // Restoring System.err and stopping the server in finally keeps later tests unaffected even
      // when an assertion fails.
      System.setErr(oldErr);
      server.destroy();
      server.waitFor();
    }
    assertTrue(err.toString(), err.toString().contains("Database at \"sample\" is locked. Please, shutdown the license server and try again."));

    // Any other HSQLDB error, such as a password set on SA, is reported too.
    File withPassword = tmp.newFolder();
    FileUtils.copyDirectory(new File(SAMPLE, "data"), withPassword);
    // With a password on SA, the empty password from dataSource is rejected, and that HSQLDB
    // message must pass through to System.err.
    execute(withPassword, "SET PASSWORD 'secret'", "SHUTDOWN");
    err.reset();
    try {
      System.setErr(new PrintStream(err, true));
      new ExporterCli().exportDatabase(dataSource(withPassword), new PrintWriter(new StringWriter()), "sample");
    } finally {
      System.setErr(oldErr);
    }
    assertTrue(err.toString(), err.toString().contains("invalid authorization specification"));
  }

  @Test
  public void exportsMysqlDatabaseNamedInConf() throws Exception {
    Run run = runMain(new File("stubs/license-server-mysql").getAbsolutePath());

    assertEquals(run.err, 0, run.status);
    String xml = read(run.export);
    // Against the MySQL stub the element names are lowercase, unlike the uppercase names from the
    // embedded HSQLDB database.
    assertTrue(xml, xml.startsWith("<EXPORT>\n<ServerConf>\n<ROW>\n<id>1</id>\n<conf_key>server.name</conf_key>"));
    assertTrue(xml, xml.contains("<login>alice</login>\n<email />\n<admin>false</admin>"));
    assertTrue(xml, xml.contains("<license_file><![CDATA[UEsDBP8A]]></license_file>"));
    assertTrue(xml, xml.contains("<fallback_url>http://localhost:9001/fallback</fallback_url>\n<enabled>true</enabled>"));
    assertTrue(xml, xml.contains("<Heartbeat>\n<ROW>\n<id>1</id>"));
    assertFalse(xml, xml.contains("FallbackLicense"));
  }
}
