/*
 * Opens SQL Server connections and writes stored procedure output to dated text files. The static
 * propConf picks the settings source: when it is set, camelCase keys come from
 * CcrsConfigProperties; when it is null, dotted keys come from PropertiesHelper. The getReports
 * methods call a parameterless procedure in dbo and hand each result set to a getReport overload.
 * getReport turns each row into one line of concatenated column values ended by CRLF, written to
 * the file that buildFileName derives. Which overload runs decides whether a file is overwritten
 * or appended to.
 */
package gov.va.ccrs.centralFee.upload.util;

import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.io.FileWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;

public class DBUtil2 {

    /**
     * Shared by every caller in the JVM; getReports sets it only for a non-null conf, so otherwise
     * an earlier value stays in force.
     */
    public static CcrsConfigProperties propConf = null;

    public static Connection getSQLConnection() throws Exception {
        String connectionURL = null;
        if (propConf != null) {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            // Credentials travel inside the URL; a missing property is formatted as the text null
            // instead of failing here.
            connectionURL = String.format("jdbc:sqlserver://%s;user=%s;password=%s;databaseName=%s",
                    propConf.getProperty("sqlServername"),
                    propConf.getProperty("sqlUsername"),
                    propConf.getProperty("sqlPassword"),
                    propConf.getProperty("sqlDatabaseName"));
        } else {
            connectionURL = String.format("jdbc:sqlserver://%s;user=%s;password=%s;databaseName=%s",
                    PropertiesHelper.getProperty("sql.servername"),
                    PropertiesHelper.getProperty("sql.username"),
                    PropertiesHelper.getProperty("sql.password"),
                    PropertiesHelper.getProperty("sql.databaseName"));
        }

        // The caller owns the returned connection and must close it.
        return DriverManager.getConnection(connectionURL);
    }

    public static String getDBValue(ResultSet rec, String fieldName) throws Exception {
        // SQL NULL becomes an empty string, so it adds nothing to the row line.
        return (rec.getString(fieldName) != null) ? rec.getString(fieldName) : "";
    }

    /**
     * Columns are joined with no separator: values "AB", NULL and "7" give "AB7". Values are
     * fetched by column name, so when two columns share a name, both positions take the first
     * one's value.
     */
    public static String addDetailLines(ResultSetMetaData rsmd, ResultSet rec) throws Exception {
        StringBuilder sBuffer = new StringBuilder();

        int columnCount = rsmd.getColumnCount();

        for (int i = 1; i <= columnCount; i++) {
            String columnName = rsmd.getColumnName(i);
            String dbValue = DBUtil2.getDBValue(rec, columnName);

            sBuffer.append(dbValue);
        }

        return sBuffer.toString();
    }

    /**
     * fileName is a property key, not a name: with filePath /data and a key mapping to cfee_, the
     * result is /data/cfee_ followed by today's MMddyyyy and .txt. Runs on the same day share one
     * path, so they overwrite or append to the same file.
     */
    public static String buildFileName(String fileName) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
        String path = null;
        String dateSuffix = sdf.format(new Date());

        if (propConf != null) {
            path = String.format("%s/%s", propConf.getProperty("filePath"),
                    propConf.getProperty(fileName) + dateSuffix + ".txt");
        } else {
            path = String.format("%s/%s", PropertiesHelper.getProperty("filePath"),
                    PropertiesHelper.getProperty(fileName) + dateSuffix + ".txt");
        }

        return path;
    }

    /**
     * Returns the procedure's first result set, or null if it produced none. The connection and
     * statement stay open with a result set because it depends on them, and are closed without one.
     */
    public static ResultSet getData(String storedProcName) throws Exception {
        Connection connect = DBUtil2.getSQLConnection();

        // The procedure is called with no parameters, and its name is placed inside the brackets
        // as given.
        String procedureCallSql = "{call [dbo].[" + storedProcName + "]}";
        CallableStatement callableStatement = connect.prepareCall(procedureCallSql);
        // executes the stored procedure
        if (callableStatement.execute()) {
            return callableStatement.getResultSet();
        }
        connect.close();

        return null;
    }

    /**
     * The caller owns both the statement and its connection; closing the statement alone leaves
     * the connection open, so close it through getConnection.
     */
    public static CallableStatement getCallableStatement(String storedProcName) throws Exception {
        Connection connect = DBUtil2.getSQLConnection();

        String procedureCallSql = "{call [dbo].[" + storedProcName + "]}";
        return connect.prepareCall(procedureCallSql);
    }

    /**
     * Writes both result sets of the procedure to one file: the first replaces its contents, and
     * the second is appended after it.
     */
    public static void getReports(String storedProcName, String fileName, CcrsConfigProperties conf) throws Exception {
        Connection connect = null;
        CallableStatement callableStatement = null;
        ResultSet rec1;

        if (conf != null) {
            DBUtil2.propConf = conf;
        }

        try {
            LogHelper.Log(Level.INFO, "Getting Report Data");
            connect = DBUtil2.getSQLConnection();

            String procedureCallSql = "{call [dbo].[" + storedProcName + "]}";
            callableStatement = connect.prepareCall(procedureCallSql);

            if (callableStatement == null) {
                return;
            }

            // executes the stored procedure
            rec1 = callableStatement.executeQuery();

            if (rec1 != null) {
                // append false truncates today's file before the first set is written.
                DBUtil2.getReport(rec1, fileName, false);
                try {
                    rec1.close();
                } catch (SQLException e) {
                    LogHelper.Log(Level.ERROR, e);
                    throw new SQLException(e);
                }

                // With the default getMoreResults behaviour, the current result set is closed
                // before moving on.
                boolean hasMoreResults = callableStatement.getMoreResults(); // move to next result set
                if (hasMoreResults) {
                    // get reslset
                    ResultSet rec2 = callableStatement.getResultSet();

                    // isBeforeFirst is true only when the set has rows, so an empty second set
                    // leaves the file as the first set wrote it. getReport reads until next
                    // returns false, consuming every row itself.
                    if (rec2.isBeforeFirst()) {
                        DBUtil2.getReport(rec2, fileName, true);

                        while (rec2.next()) {
                            DBUtil2.getReport(rec2, fileName, true);
                        }
                    }

                }

            } else {
                LogHelper.Log(Level.ERROR, "No records found after executing procedure " + storedProcName);
            }
            // Closing the statement also closes any result set still open on it, such as rec2.
            callableStatement.close();
            connect.close();
        } catch (Exception e) {
            // On failure both resources are closed before rethrowing; a close error throws an
            // SQLException that wraps the original exception e, not the close error.
            try {
                if (callableStatement != null) {
                    callableStatement.close();
                }
            } catch (SQLException e1) {
                LogHelper.Log(Level.ERROR, e);
                throw new SQLException(e);
            }
            try {
                if (connect != null) {
                    connect.close();
                }
            } catch (SQLException e1) {
                LogHelper.Log(Level.ERROR, e);
                throw new SQLException(e);
            }
            LogHelper.Log(Level.ERROR, e);
            throw new Exception(e);
        }
    }

    /**
     * Runs a statement the caller prepared, such as one from getCallableStatement, writing the
     * first result set over fileName1's file and any second set over fileName2's. It closes the
     * result sets but never the statement or its connection.
     */
    public static void getReports(CallableStatement callableStatement, String fileName1, String fileName2) throws SQLException, Exception {

        if (callableStatement != null) {
            callableStatement.execute();

            ResultSet rec1 = callableStatement.getResultSet();
            DBUtil2.getReport(rec1, fileName1);
            try {
                rec1.close();
            } catch (SQLException e1) {
                LogHelper.Log(Level.ERROR, e1);
                throw new SQLException(e1);
            }

            boolean hasMoreResults = callableStatement.getMoreResults(); // move to next result set
            if (hasMoreResults) {
                // get resulset
                ResultSet rec2 = callableStatement.getResultSet();

                DBUtil2.getReport(rec2, fileName2);

                try {
                    rec2.close();
                } catch (SQLException e1) {
                    LogHelper.Log(Level.ERROR, e1);
                    throw new SQLException(e1);
                }
            }
        }
    }

    /**
     * Replaces the file's contents with one CRLF-ended line per remaining row; a null rec writes
     * and creates nothing. Errors are logged and rethrown wrapped in Exception.
     */
    public static void getReport(ResultSet rec, String fileName) throws Exception {

        try {
            String builtFileName = "";

            if (rec != null) {
                ResultSetMetaData rsmd = rec.getMetaData();

                builtFileName = DBUtil2.buildFileName(fileName);

                LogHelper.Log(Level.INFO, "Writing Report data to file  " + builtFileName);

                // The writer is closed even when reading a row fails, leaving the lines written so
                // far in the file.
                try (FileWriter writer = new FileWriter(builtFileName, false)) {
                    while (rec != null && rec.next()) {
                        writer.append(DBUtil2.addDetailLines(rsmd, rec));
                        writer.write("\r\n");
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.Log(Level.ERROR, e);
            throw new Exception(e);
        }
    }

    /**
     * Like the single-file getReports, except that the first result set replaces fileName1's file
     * and the second is appended to fileName2's. The second file therefore keeps lines from
     * earlier runs on the same day. A null first set is an error.
     */
    public static void getReports(String storedProcName, String fileName1, String fileName2, CcrsConfigProperties conf) throws Exception {
        Connection connect = null;
        CallableStatement callableStatement = null;
        ResultSet rec1;

        if (conf != null) {
            DBUtil2.propConf = conf;
        }

        try {
            connect = DBUtil2.getSQLConnection();

            String procedureCallSql = "{call [dbo].[" + storedProcName + "]}";
            callableStatement = connect.prepareCall(procedureCallSql);

            if (callableStatement != null) {

                // executes the stored procedure
                rec1 = callableStatement.executeQuery();
                if (rec1 != null) {
                    DBUtil2.getReport(rec1, fileName1);
                    try {
                        rec1.close();
                    } catch (SQLException e) {
                        LogHelper.Log(Level.ERROR, e);
                        throw new SQLException(e);
                    }
                } else {
                    LogHelper.Log(Level.ERROR, "Inside getReports, no data found");
                    throw new Exception("Inside getReports, no data found");
                }

                boolean hasMoreResults = callableStatement.getMoreResults(); // move to next result set
                if (hasMoreResults) {
                    // get resulset
                    ResultSet rec2 = callableStatement.getResultSet();

                    if (rec2.isBeforeFirst()) {
                        DBUtil2.getReport(rec2, fileName2, true);

                        while (rec2.next()) {
                            DBUtil2.getReport(rec2, fileName2, true);
                        }

                    } else if (rec2.getType() != ResultSet.TYPE_FORWARD_ONLY && rec2.first()) {
                        DBUtil2.getReport(rec2, fileName2, true);

                        while (rec2.next()) {
                            DBUtil2.getReport(rec2, fileName2, true);
                        }

                        try {
                            rec2.close();
                        } catch (SQLException e) {
                            LogHelper.Log(Level.ERROR, e);
                            throw new SQLException(e);
                        }
                    }
                }
            }
            callableStatement.close();
            connect.close();
        } catch (Exception e) {
            try {
                if (callableStatement != null) {
                    callableStatement.close();
                }
            } catch (SQLException e1) {
                LogHelper.Log(Level.ERROR, e);
                throw new SQLException(e);
            }
            try {
                if (connect != null) {
                    connect.close();
                }
            } catch (SQLException e1) {
                LogHelper.Log(Level.ERROR, e);
                throw new SQLException(e);
            }
            LogHelper.Log(Level.ERROR, e);
            throw new Exception(e);
        }
    }

    /**
     * append true adds the rows after today's existing lines, and false starts the file over; the
     * file is opened and closed on each call.
     */
    public static void getReport(ResultSet rec, String fileName, boolean append) throws Exception {

        try {
            ResultSetMetaData rsmd = rec.getMetaData();
            if (rec != null) {
                try (FileWriter writer = new FileWriter(DBUtil2.buildFileName(fileName), append)) {
                    while (rec != null && rec.next()) {
                        writer.append(DBUtil2.addDetailLines(rsmd, rec));
                        writer.write("\r\n");
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.Log(Level.ERROR, e);
            throw new Exception(e);
        }
    }

    /**
     * Fetches through getData; the try block closes the connection behind the result set once the
     * file is written. If the procedure returned no result set, getData has already closed its
     * connection and no file is written.
     */
    public static void getReport(String storedProcName, String fileName) throws Exception {
        try {
            ResultSet rec = DBUtil2.getData(storedProcName);
            if (rec != null) {
                ResultSetMetaData rsmd = rec.getMetaData();
                try (Connection connect = rec.getStatement().getConnection();
                     FileWriter writer = new FileWriter(DBUtil2.buildFileName(fileName), false)) {
                    while (rec != null && rec.next()) {
                        writer.append(DBUtil2.addDetailLines(rsmd, rec));
                        writer.write("\r\n");
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.Log(Level.ERROR, e);
            throw new Exception(e);
        }
    }

}
