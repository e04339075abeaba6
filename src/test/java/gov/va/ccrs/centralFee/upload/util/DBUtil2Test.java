/*
 * Tests DBUtil2's report export against the HSQLDB server under the database name CFEE. Two
 * procedures return a fee result set and a totals result set, and each call also records a run.
 * The tests check the text written to dated files in a temporary folder. They compare the session
 * count before and after each export to show that the connection was closed, and the run count to
 * show how often a procedure was executed.
 */
package gov.va.ccrs.centralFee.upload.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.StandIns;

class DBUtil2Test {

    /**
     * The first row ('AB', NULL, '7') becomes "AB7". Columns are joined with no separator, a null
     * column adds nothing, and each row ends with CRLF.
     */
    private static final String FIRST_SET = "AB7\r\nCDEF8\r\n";
    private static final String SECOND_SET = "X1\r\nX2\r\n";
    /**
     * Compared before and after an export: an equal count means the export closed its connection.
     */
    private static final String SESSIONS = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS";
    /**
     * Each procedure call inserts one row, so this counts executions.
     */
    private static final String RUNS = "SELECT COUNT(*) FROM dbo.REPORT_RUNS";

    @TempDir
    Path folder;

    /**
     * A procedure with two result sets, the first with a null column, that counts its runs, and one
     * whose second result set is empty.
     */
    @BeforeAll
    static void startSqlServer() throws Exception {
        // Also creates the schema and seed rows from StandIns. These tests use only the dbo
        // objects added below.
        StandIns.startSqlServer("CFEE");
        try (Connection con = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/CFEE", "SA", "");
             Statement stmt = con.createStatement()) {
            // The procedures live in schema dbo, which is the dbo.name form that SqlServerDriver
            // turns {call [dbo].[name]} into.
            stmt.execute("CREATE SCHEMA dbo");
            stmt.execute("CREATE TABLE dbo.REPORT_RUNS (RUN_AT TIMESTAMP)");
            for (String name : new String[] {"CFEE_REPORT", "CFEE_NO_TOTALS"}) {
                // CFEE_NO_TOTALS has the same fee rows, but WHERE FALSE leaves its second result
                // set empty.
                stmt.execute("CREATE PROCEDURE dbo." + name + "() MODIFIES SQL DATA DYNAMIC RESULT SETS 2 BEGIN ATOMIC"
                        + " DECLARE fees CURSOR WITH RETURN FOR SELECT * FROM (VALUES ('AB', CAST(NULL AS VARCHAR(2)), '7'),"
                        + " ('CD', 'EF', '8')) AS t(a, b, c);"
                        + " DECLARE totals CURSOR WITH RETURN FOR SELECT * FROM (VALUES ('X1'), ('X2')) AS u(d)"
                        + (name.equals("CFEE_NO_TOTALS") ? " WHERE FALSE;" : ";")
                        + " INSERT INTO dbo.REPORT_RUNS VALUES (CURRENT_TIMESTAMP); OPEN fees; OPEN totals; END");
            }
        }
    }

    private static long count(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/CFEE", "SA", "");
             ResultSet result = con.createStatement().executeQuery(sql)) {
            result.next();
            return result.getLong(1);
        }
    }

    /**
     * Uses camelCase keys as a settings object would. feeFile and totalsFile give the file name
     * prefixes.
     */
    private CcrsConfigProperties conf() {
        Properties settings = new Properties();
        settings.setProperty("filePath", folder.toString());
        settings.setProperty("sqlServername", "localhost");
        settings.setProperty("sqlUsername", "SA");
        settings.setProperty("sqlPassword", "");
        settings.setProperty("sqlDatabaseName", "CFEE");
        settings.setProperty("feeFile", "FEES_");
        settings.setProperty("totalsFile", "TOTALS_");
        return new CcrsConfigProperties(settings);
    }

    private String read(String prefix) throws Exception {
        // Builds the file name from the prefix, today's date as month, day and four-digit year,
        // and .txt, for example FEES_ followed by eight digits.
        return Files.readString(folder.resolve(prefix + new SimpleDateFormat("MMddyyyy").format(new Date()) + ".txt"));
    }

    @Test
    void getReportsWritesBothResultSetsToOneDatedFile() throws Exception {
        long sessions = count(SESSIONS);
        DBUtil2.getReports("CFEE_REPORT", "feeFile", conf());

        // The two-key overload appends the second result set after the first in the same file.
        assertEquals(FIRST_SET + SECOND_SET, read("FEES_"));
        assertEquals(sessions, count(SESSIONS));
    }

    @Test
    void getReportsWritesEachResultSetToItsOwnFile() throws Exception {
        long sessions = count(SESSIONS);
        DBUtil2.getReports("CFEE_REPORT", "feeFile", "totalsFile", conf());
        assertEquals(FIRST_SET, read("FEES_"));
        assertEquals(SECOND_SET, read("TOTALS_"));
        assertEquals(sessions, count(SESSIONS));

        // The totals file still holds the last test's rows, so an empty result set leaves an
        // existing file unchanged.
        DBUtil2.getReports("CFEE_NO_TOTALS", "feeFile", "totalsFile", conf());
        assertEquals(SECOND_SET, read("TOTALS_"));

        long runs = count(RUNS);
        // This overload takes a ready statement and no settings. The run count rises by exactly
        // one, so getCallableStatement only prepares the call and getReports executes it once.
        DBUtil2.getReports(DBUtil2.getCallableStatement("CFEE_REPORT"), "feeFile", "totalsFile");
        assertEquals(FIRST_SET, read("FEES_"));
        assertEquals(SECOND_SET, read("TOTALS_"));
        assertEquals(runs + 1, count(RUNS));
    }

    @Test
    void getReportWritesTheFirstResultSet() throws Exception {
        // This overload takes no settings, so the static field is assigned directly. It keeps that
        // value for any later test in this class.
        DBUtil2.propConf = conf();
        long sessions = count(SESSIONS);
        DBUtil2.getReport("CFEE_REPORT", "feeFile");

        assertEquals(FIRST_SET, read("FEES_"));
        assertEquals(sessions, count(SESSIONS));
    }
}
