package gov.va.ccrs.interfaces.executor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the CCRS interface executor (the host), as a short example: loads a settings file
 * into a CcrsConfigProperties, creates the executable class by name and calls run() with the
 * remaining arguments. Usage: settings-file class-name [args...]
 */
public class CcrsInterfaceExecutorHost {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream input = new FileInputStream(args[0])) {
            settings.load(input);
        }
        CcrsInterfaceExecutable executable = (CcrsInterfaceExecutable) Class.forName(args[1])
                .getDeclaredConstructor().newInstance();
        System.out.println(executable.run(Arrays.copyOfRange(args, 2, args.length), new CcrsConfigProperties(settings)));
    }
}
