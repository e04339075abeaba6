package gov.va.ccrs.helpers;

import gov.va.ccrs.centralFee.upload.util.PropertiesHelper;
import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.io.File;

import org.apache.log4j.Level;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Puts every file of the filePath folder into the remote folder over SFTP, with password login.
 * Like DBUtil2, a null config object selects config.properties (dotted keys), else the object's
 * camelCase keys.
 */
public class sFTPHelper {

    private static CcrsConfigProperties propConf = null;

    public static void withConfigObject(CcrsConfigProperties conf) {
        propConf = conf;
    }

    private static String getProperty(String propertyName, String confName) throws Exception {
        if (propConf != null) {
            return (String) propConf.getProperty(confName);
        }
        return PropertiesHelper.getProperty(propertyName);
    }

    /**
     * Any failure is thrown to the caller, so the steps after the upload do not run.
     */
    public static void uploadFiles() throws Exception {
        File folder = new File(getProperty("filePath", "filePath"));
        String remoteDir = getProperty("sftp.remoteDir", "sftpRemoteDir");

        Session session = new JSch().getSession(getProperty("sftp.username", "sftpUsername"),
                getProperty("sftp.host", "sftpHost"), Integer.parseInt(getProperty("sftp.port", "sftpPort")));
        session.setPassword(getProperty("sftp.password", "sftpPassword"));
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();
        try {
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            channel.cd(remoteDir);
            for (File file : folder.listFiles(File::isFile)) {
                LogHelper.Log(Level.INFO, "Uploading " + file.getName() + " to " + remoteDir);
                channel.put(file.getPath(), file.getName());
            }
            channel.disconnect();
        } finally {
            session.disconnect();
        }
    }
}
