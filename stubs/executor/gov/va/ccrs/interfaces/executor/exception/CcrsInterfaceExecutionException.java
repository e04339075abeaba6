package gov.va.ccrs.interfaces.executor.exception;

/**
 * Stand-in for the CCRS interface executor's failure type: a step throws it to tell the host that
 * it failed. The int is the host's error code, which this stand-in does not use.
 */
public class CcrsInterfaceExecutionException extends Exception {

    public CcrsInterfaceExecutionException(String message, Throwable cause, int errorCode) {
        super(message, cause);
    }
}
