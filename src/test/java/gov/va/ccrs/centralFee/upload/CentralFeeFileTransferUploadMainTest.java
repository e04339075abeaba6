/*
 * Runs the program's main with no arguments against all three servers from StandIns, which are
 * started with config.properties. It then checks three results: the two files in the configured
 * outbox folder arrive in the SFTP folder, exactly today's rows are flagged, and a mail arrives.
 */
package gov.va.ccrs.centralFee.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.ccrs.centralFee.upload.util.PropertiesHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.StandIns;

class CentralFeeFileTransferUploadMainTest {

    @TempDir
    Path root;

    @Test
    void mainUploadsTheFilesFlagsTodaysRowsAndMailsTheNotice() throws Exception {
        // The folder comes from config.properties, not from a temporary folder, because main
        // receives no settings object. The test files are therefore deleted in the finally block.
        Path outbox = Files.createDirectories(Paths.get(PropertiesHelper.getProperty("filePath")));
        Path first = Files.writeString(outbox.resolve("main-test-fee1.txt"), "first file");
        Path second = Files.writeString(outbox.resolve("main-test-fee2.txt"), "second file");
        try (StandIns standIns = new StandIns(root)) {
            CentralFeeFileTransferUpload.main(new String[0]);

            assertEquals("first file", Files.readString(root.resolve("inbound/main-test-fee1.txt")));
            assertEquals("second file", Files.readString(root.resolve("inbound/main-test-fee2.txt")));
            for (String row : StandIns.rows("CFEE")) {
                // StandIns seeds ids 1 and 2 as created today and ids 3 and 4 as created
                // yesterday, all with N. So the two rows dated today must end in " Y", and the
                // other two must still end in " N".
                assertEquals(row.contains(LocalDate.now().toString()), row.endsWith(" Y"), row);
            }
            // Waits up to five seconds for three stored messages. GreenMail keeps one copy per
            // recipient.
            assertTrue(standIns.smtps.waitForIncomingEmail(5000, 3));
            assertEquals("Central Fee upload", standIns.smtps.getReceivedMessages()[0].getSubject());
        } finally {
            Files.delete(first);
            Files.delete(second);
        }
    }
}
