package standins;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in JDBC driver for SQL Server: takes jdbc:sqlserver://host;user=..;password=..;databaseName=..
 * and hands it to the HSQLDB server of StandIns at jdbc:hsqldb:hsql://host/databaseName. It rewrites
 * {call [dbo].[name]} into HSQLDB's form and passes over the call's own update count, so that
 * execute() answers with the first result set, as SQL Server does. META-INF/services/java.sql.Driver
 * registers it on the class path of the stand-in runs and the tests.
 */
public class SqlServerDriver implements Driver {

    private static final String PREFIX = "jdbc:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new SqlServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // This stub ignores the info argument and reads user and password only from the URL,
        // whereas the SQL Server JDBC driver also takes connection properties from info.
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.substring(PREFIX.length()).split(";");
        Properties settings = new Properties();
        for (int i = 1; i < parts.length; i++) {
            String[] setting = parts[i].split("=", 2);
            settings.setProperty(setting[0], setting.length > 1 ? setting[1] : "");
        }
        Connection connection = DriverManager.getConnection("jdbc:hsqldb:hsql://" + parts[0] + "/"
                + settings.getProperty("databaseName"), settings.getProperty("user"), settings.getProperty("password"));
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("prepareCall")) {
                        return invoke(connection, method, args);
                    }
                    args[0] = ((String) args[0]).replaceAll("\\{call \\[(\\w+)\\]\\.\\[(\\w+)\\]\\}", "{call $1.$2()}");
                    return callableStatement((CallableStatement) invoke(connection, method, args));
                });
    }

    private static CallableStatement callableStatement(CallableStatement statement) {
        return (CallableStatement) Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(),
                new Class<?>[] {CallableStatement.class}, (proxy, method, args) -> {
                    if (args == null && (method.getName().equals("execute") || method.getName().equals("executeQuery"))) {
                        // HSQLDB answers a call with its update count first, then its result sets.
                        boolean resultSet = statement.execute() || statement.getMoreResults();
                        return method.getName().equals("executeQuery") ? statement.getResultSet() : resultSet;
                    }
                    return invoke(statement, method, args);
                });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
