package gov.va.ccrs.centralFee.upload.util;

import gov.va.ccrs.helpers.LogHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;

/**
 * Loads config.properties on the first getProperty call and caches it for the life of the JVM.
 */
public class PropertiesHelper {

    private static final String PROPERTY_FILE_NAME = "config.properties";
    private static Properties prop;

    private static void loadProperties() throws Exception {

        InputStream input = null;

        try {

            // The classpath is tried first. The file next to the jar is the fallback.
            input = PropertiesHelper.class.getClassLoader().getResourceAsStream(PROPERTY_FILE_NAME);
            if (input == null) {
                loadPropertiesFromJarPath();
            } else {
                prop = new Properties();

                // load a properties file from class path, inside static method
                prop.load(input);
            }

        } catch (IOException ex) {
            // Only IOException is rewrapped, and the original message is not carried into the new
            // one.
            throw new Exception("Configuration File Not found");

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogHelper.Log(Level.ERROR, e);
                }
            }
        }

    }

    private static void loadPropertiesFromJarPath() throws IOException {
        prop = new Properties();
        // Cuts the code source path at its last slash, so /opt/app/x.jar resolves to
        // /opt/app/config.properties. URL.getPath keeps encoding, so a space stays as %20.
        final String jarPath = PropertiesHelper.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        final int lastSlashIndex = jarPath.lastIndexOf("/");
        final String parentFolder = jarPath.substring(0, lastSlashIndex);
        final String propertiesLocation = parentFolder + "/" + PROPERTY_FILE_NAME;
        FileInputStream file = new FileInputStream(propertiesLocation);
        prop.load(file);
        file.close();
    }

    /**
     * Returns null for a key that is not present.
     */
    public static String getProperty(String propertyName) throws Exception {
        if (prop == null) {
            loadProperties();
        }

        return prop.getProperty(propertyName);
    }

}
