package gov.va.ccrs.interfaces.executor;

import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the CCRS interface executor's settings object, which the host hands to run():
 * camelCase keys, a missing key gives null.
 */
public class CcrsConfigProperties {

    private final Properties properties;

    public CcrsConfigProperties(Properties properties) {
        this.properties = properties;
    }

    public Object getProperty(String key) throws IOException {
        return properties.getProperty(key);
    }
}
