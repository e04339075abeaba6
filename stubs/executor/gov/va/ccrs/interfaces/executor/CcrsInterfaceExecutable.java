package gov.va.ccrs.interfaces.executor;

import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;

/**
 * Stand-in for the CCRS interface executor's API, which the executor (the host) hands in: the
 * type of a step that the host creates and runs.
 */
public interface CcrsInterfaceExecutable {

    String run(String[] args, CcrsConfigProperties conf) throws CcrsInterfaceExecutionException;
}
