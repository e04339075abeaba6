/*
 * Uploads Central Fee files over SFTP, then marks the rows of ipps.IPPS_INV_RC created today as
 * reported, and may then send a notification email. The update runs only after
 * sFTPHelper.uploadFiles returns without throwing, and mail goes out only after the update has
 * committed. main reads the database settings from config.properties by passing a null
 * configuration, then sends mail with SendMail. run passes the executor's configuration to
 * sFTPHelper and DBUtil2, and sends unauthenticated mail only when asked to by its arguments.
 */
package gov.va.ccrs.centralFee.upload;

import gov.va.ccrs.centralFee.upload.util.DBUtil2;
import gov.va.ccrs.centralFee.upload.util.SendMail;
import gov.va.ccrs.centralFee.upload.util.SendMailNoAuthentication;
import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.helpers.sFTPHelper;
import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;
import gov.va.ccrs.interfaces.executor.CcrsInterfaceExecutable;
import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CentralFeeFileTransferUpload implements CcrsInterfaceExecutable {

    private static final Logger logger = LogManager.getLogger(CentralFeeFileTransferUpload.class);

    public static void main(String[] args) {
        try {
            sFTPHelper.uploadFiles();
            // A null conf makes DBUtil2 read the sql.* keys from PropertiesHelper.
            updateFlagIppsInvRc(null);
            SendMail.notifyEmail();
        } catch (Exception e) {
            // Any failure is logged and main returns normally, including a send error that
            // SendMail rethrows as RuntimeException.
            LogHelper.Log(Level.ERROR, e);
        }
        logger.trace("File transfer");
    }


    private static void updateFlagIppsInvRc(CcrsConfigProperties conf) throws CcrsInterfaceExecutionException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            LogHelper.Log(Level.INFO, "Updating Central Fee reportStatus in IPPS_INV_RC...");

            // propConf is static, so this choice of configuration source also holds for later
            // DBUtil2 calls in the same JVM.
            DBUtil2.propConf = conf;
            con = DBUtil2.getSQLConnection();

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();

            // Matches on calendar day only: a row created at any time today, by the JVM's default
            // clock and zone, is flagged, and older rows are not.
            String sql = "update ipps.IPPS_INV_RC set CFEE_REPORT_STATUS='Y'  WHERE  format(created_date,'yyyy-MM-dd') = ? ";

            stmt = con.prepareStatement(sql);
            stmt.setString(1, dateFormat.format(cal.getTime()));
            final int noOfRows = stmt.executeUpdate();
            LogHelper.Log(Level.INFO, "No.Of Rows Updated " + noOfRows);
            con.commit();
        } catch (Exception e) {
            LogHelper.Log(Level.ERROR, e);
            throw new CcrsInterfaceExecutionException("Unable to update Cfee_Report_status in IPPS_INV_RC" + e.getMessage(), e, -1);
        } finally {
            // Close failures are swallowed so they cannot replace the exception thrown above.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public String run(String[] args, CcrsConfigProperties conf) throws CcrsInterfaceExecutionException {
        try {
            sFTPHelper.withConfigObject(conf);
            sFTPHelper.uploadFiles();
            updateFlagIppsInvRc(conf);
            // The length check guards args[0]; a first argument such as "va-prod" sends mail,
            // while "dev" or no arguments skips it.
            if (args.length > 0 && args[0].startsWith("va")) {
                SendMailNoAuthentication.withConfigObject(conf);
                SendMailNoAuthentication.notifyEmail();
            }
            return "Completed";
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.Log(Level.ERROR, ex);
            // Every failure leaves run as a CcrsInterfaceExecutionException with code -1, possibly
            // after files were already uploaded and rows flagged.
            throw new CcrsInterfaceExecutionException(ex.getMessage(), ex, -1);
        }
    }
}
