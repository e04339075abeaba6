/*
 * Calls run(args, conf) the way the executor host does. The settings come from
 * stubs/executor.properties, with filePath pointed at a fresh temporary folder. Each test starts
 * its own SFTP, database and SMTPS servers and stops them afterwards. The tests check the upload,
 * the row flags and the mail, and the failure path when no SFTP server is running.
 */
package gov.va.ccrs.centralFee.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;
import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.StandIns;

/** run(args, conf) as the executor calls it, with the host example's settings file. */
class CentralFeeFileTransferUploadRunTest {

    /**
     * The SFTP server serves this folder, so the uploaded files appear under its inbound
     * subfolder.
     */
    @TempDir
    Path root;

    /**
     * Holds the two files to upload. It replaces the filePath from the settings file.
     */
    @TempDir
    Path folder;

    private StandIns standIns;
    private CcrsConfigProperties conf;

    /**
     * The servers are started before every test and closed after it. Closing drops the in-memory
     * database, so each test begins with the four seeded rows all set to N.
     */
    @BeforeEach
    void startStandIns() throws Exception {
        standIns = new StandIns(root);
        Files.writeString(folder.resolve("fee1.txt"), "first file");
        Files.writeString(folder.resolve("fee2.txt"), "second file");
        Properties settings = new Properties();
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs", "executor.properties"))) {
            settings.load(reader);
        }
        settings.setProperty("filePath", folder.toString());
        conf = new CcrsConfigProperties(settings);
    }

    @AfterEach
    void stopStandIns() throws Exception {
        standIns.close();
    }

    @Test
    void runWithVaArgumentUploadsFlagsTodaysRowsAndMailsWithoutLogin() throws Exception {
        // The subject matches the one that SendMailNoAuthenticationTest receives from the same
        // settings file. This points to the mail without login being used when an argument is
        // given.
        assertEquals("Completed", new CentralFeeFileTransferUpload().run(new String[] {"va-nightly"}, conf));

        assertEquals("first file", Files.readString(root.resolve("inbound/fee1.txt")));
        assertEquals("second file", Files.readString(root.resolve("inbound/fee2.txt")));
        for (String row : StandIns.rows("CFEE")) {
            assertEquals(row.contains(LocalDate.now().toString()), row.endsWith(" Y"), row);
        }
        assertTrue(standIns.smtps.waitForIncomingEmail(5000, 3));
        assertEquals("Central Fee upload completed", standIns.smtps.getReceivedMessages()[0].getSubject());
    }

    @Test
    void runWithNoArgumentsSendsNoMail() throws Exception {
        // Even without arguments the run reports Completed. The mailbox is checked at once,
        // without waiting, and must be empty.
        assertEquals("Completed", new CentralFeeFileTransferUpload().run(new String[0], conf));

        assertEquals(0, standIns.smtps.getReceivedMessages().length);
    }

    @Test
    void runWithNoSftpServerThrowsAndFlagsNoRow() throws Exception {
        // Stopping the server immediately makes the SFTP connection fail.
        standIns.sftp.stop(true);

        // The failure reaches the caller wrapped as the executor's exception type, not as the raw
        // connection error.
        assertThrows(CcrsInterfaceExecutionException.class,
                () -> new CentralFeeFileTransferUpload().run(new String[] {"va-nightly"}, conf));
        // No row is flagged Y, not even today's, so a failed upload leaves every status at N.
        for (String row : StandIns.rows("CFEE")) {
            assertTrue(row.endsWith(" N"), row);
        }
    }
}
