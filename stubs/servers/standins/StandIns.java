package standins;

import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import jakarta.mail.internet.InternetAddress;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.hsqldb.Database;
import org.hsqldb.server.Server;

/**
 * Stand-ins for the servers that the Central Fee upload talks to and that can't run here: an SFTP
 * server (Apache MINA SSHD), SQL Server (an HSQLDB server, reached through SqlServerDriver) and an
 * SSL SMTP server (GreenMail). main starts all three with the settings of config.properties and
 * shows each mail that arrives.
 */
public class StandIns implements AutoCloseable {

    /** Serves root over SFTP on localhost, for the one user given. */
    public static SshServer startSftp(int port, Path root, String username, String password) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        return server;
    }

    /**
     * Serves an in-memory database named databaseName at hsql://localhost/databaseName (user SA, no
     * password), holding the IPPS_INV_RC schema of the main code, SQL Server's FORMAT(date, pattern)
     * and four sample rows: two created today and two yesterday, none reported.
     */
    public static Server startSqlServer(String databaseName) throws Exception {
        System.setProperty("hsqldb.method_class_names", StandIns.class.getName() + ".*");
        Server server = new Server();
        server.setLogWriter(null);
        server.setAddress("localhost");
        server.setDatabaseName(0, databaseName);
        server.setDatabasePath(0, "mem:" + databaseName);
        server.setSilent(true);
        server.setNoSystemExit(true);
        server.start();
        try (Connection con = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/" + databaseName, "SA", "");
             Statement stmt = con.createStatement()) {
            String schema;
            try (InputStream input = StandIns.class.getClassLoader().getResourceAsStream("IPPS_INV_RC.sql")) {
                schema = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    stmt.execute(sql);
                }
            }
            stmt.execute("CREATE FUNCTION FORMAT(d TIMESTAMP, p VARCHAR(100)) RETURNS VARCHAR(100)"
                    + " LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME 'CLASSPATH:" + StandIns.class.getName() + ".format'");
            try (PreparedStatement insert = con.prepareStatement(
                    "INSERT INTO ipps.IPPS_INV_RC (ID, CREATED_DATE, CFEE_REPORT_STATUS) VALUES (?, ?, 'N')")) {
                for (int id = 1; id <= 4; id++) {
                    insert.setInt(1, id);
                    insert.setTimestamp(2, Timestamp.valueOf(LocalDate.now().minusDays(id <= 2 ? 0 : 1).atTime(8 + id, 0)));
                    insert.executeUpdate();
                }
            }
        }
        return server;
    }

    /** SQL Server's FORMAT(date, pattern), for the HSQLDB stand-in. */
    public static String format(Timestamp date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * SMTP over SSL on localhost, with the key and certificate of stubs/smtps-standin.p12, which the
     * program's JVM trusts through javax.net.ssl.trustStore. A login is checked against the one user
     * given; mail without a login is taken too. Each mail is shown once a recipient.
     */
    public static GreenMail startSmtps(int port, String username, String password) {
        System.setProperty("greenmail.tls.keystore.file", "stubs/smtps-standin.p12");
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTPS));
        greenMail.start();
        greenMail.setUser(username + "@localhost", username, password);
        UserManager users = greenMail.getUserManager();
        MessageDeliveryHandler delivery = users.getMessageDeliveryHandler();
        users.setMessageDeliveryHandler((message, address) -> {
            System.out.printf("SMTPS stand-in: mail for %s%n  From: %s%n  To: %s%n  Cc: %s%n  Subject: %s%n  Text: %s%n",
                    address, InternetAddress.toString(message.getMessage().getFrom()),
                    message.getMessage().getHeader("To", ", "), message.getMessage().getHeader("Cc", ", "),
                    message.getMessage().getSubject(), GreenMailUtil.getBody(message.getMessage()));
            return delivery.handle(message, address);
        });
        return greenMail;
    }

    /** The rows of ipps.IPPS_INV_RC in the running SQL Server stand-in: "ID CREATED_DATE CFEE_REPORT_STATUS". */
    public static List<String> rows(String databaseName) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection con = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/" + databaseName, "SA", "");
             ResultSet result = con.createStatement().executeQuery(
                     "SELECT ID, CREATED_DATE, CFEE_REPORT_STATUS FROM ipps.IPPS_INV_RC ORDER BY ID")) {
            while (result.next()) {
                rows.add(result.getInt(1) + " " + result.getTimestamp(2).toLocalDateTime() + " " + result.getString(3));
            }
        }
        return rows;
    }

    /** The settings of config.properties, which the stand-ins share with the program. */
    public static Properties settings() throws IOException {
        Properties conf = new Properties();
        try (InputStream input = StandIns.class.getClassLoader().getResourceAsStream("config.properties")) {
            conf.load(input);
        }
        return conf;
    }

    public final Properties conf = settings();
    public final SshServer sftp;
    public final Server sqlServer;
    public final GreenMail smtps;

    /** Starts the three stand-ins with the settings of config.properties; SFTP serves root. */
    public StandIns(Path root) throws Exception {
        Files.createDirectories(root.resolve(conf.getProperty("sftp.remoteDir")));
        sftp = startSftp(Integer.parseInt(conf.getProperty("sftp.port")), root,
                conf.getProperty("sftp.username"), conf.getProperty("sftp.password"));
        sqlServer = startSqlServer(conf.getProperty("sql.databaseName"));
        smtps = startSmtps(Integer.parseInt(conf.getProperty("mail.smtp.port")),
                conf.getProperty("mail.username"), conf.getProperty("mail.password"));
    }

    @Override
    public void close() throws Exception {
        sftp.stop(true);
        sqlServer.shutdownWithCatalogs(Database.CLOSEMODE_IMMEDIATELY);
        smtps.stop();
    }

    /**
     * Starts the three stand-ins and runs until stopped; the SFTP root folder is target/sftp-root.
     * With the argument "rows", prints the rows of the running SQL Server stand-in instead.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("rows")) {
            StandIns.rows(settings().getProperty("sql.databaseName")).forEach(System.out::println);
            return;
        }
        Path root = Paths.get("target", "sftp-root");
        StandIns standIns = new StandIns(root);
        System.out.println("Stand-ins listening: SFTP on port " + standIns.conf.getProperty("sftp.port") + " (files land in "
                + root.resolve(standIns.conf.getProperty("sftp.remoteDir")) + "), SQL Server as HSQLDB at hsql://localhost/"
                + standIns.conf.getProperty("sql.databaseName") + ", SMTPS on port "
                + standIns.conf.getProperty("mail.smtp.port") + ". Ctrl+C stops them.");
        Thread.currentThread().join();
    }
}
