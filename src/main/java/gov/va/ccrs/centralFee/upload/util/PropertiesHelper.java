package gov.va.ccrs.centralFee.upload.util;

import gov.va.ccrs.helpers.LogHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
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
            // Only IOException is rewrapped, with the original exception as its cause.
            throw new Exception("Configuration File Not loaded", ex);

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

    private static void loadPropertiesFromJarPath() throws IOException, URISyntaxException {
        prop = new Properties();
        // Cuts the code source path at its last slash, so /opt/app/x.jar resolves to
        // /opt/app/config.properties. URI.getPath decodes it, so %20 becomes a space again.
        final String jarPath = PropertiesHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        final int lastSlashIndex = jarPath.lastIndexOf("/");
        final String parentFolder = jarPath.substring(0, lastSlashIndex);
        final String propertiesLocation = parentFolder + "/" + PROPERTY_FILE_NAME;
        try (FileInputStream file = new FileInputStream(propertiesLocation)) {
            prop.load(file);
        }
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
