/*
 * Serves a temporary folder over SFTP and gives sFTPHelper a settings object with camelCase keys.
 * It checks that both local files land in the inbound folder with their contents intact. It then
 * stops the server and expects the next upload to throw.
 */
package gov.va.ccrs.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSchException;

import standins.StandIns;

class sFTPHelperTest {

    @TempDir
    Path folder;

    @TempDir
    Path root;

    @Test
    void uploadFilesPutsEveryFileIntoTheRemoteFolderAndThrowsWithNoServer() throws Exception {
        Files.writeString(folder.resolve("fee1.txt"), "first file");
        Files.writeString(folder.resolve("fee2.txt"), "second file");
        // uploadFiles changes into the remote folder before putting files, so the folder must
        // already exist.
        Files.createDirectory(root.resolve("inbound"));
        // Port 0 lets the server pick a free port, which is read back with getPort for the
        // settings.
        SshServer server = StandIns.startSftp(0, root, "cfee", "secret");
        Properties settings = new Properties();
        settings.setProperty("filePath", folder.toString());
        settings.setProperty("sftpHost", "localhost");
        settings.setProperty("sftpPort", String.valueOf(server.getPort()));
        settings.setProperty("sftpUsername", "cfee");
        settings.setProperty("sftpPassword", "secret");
        settings.setProperty("sftpRemoteDir", "inbound");
        sFTPHelper.withConfigObject(new CcrsConfigProperties(settings));

        sFTPHelper.uploadFiles();
        assertEquals("first file", Files.readString(root.resolve("inbound/fee1.txt")));
        assertEquals("second file", Files.readString(root.resolve("inbound/fee2.txt")));

        server.stop(true);
        // session.connect fails with nothing listening, so the JSchException reaches the caller
        // before any file is touched.
        assertThrows(JSchException.class, sFTPHelper::uploadFiles);
    }
}
