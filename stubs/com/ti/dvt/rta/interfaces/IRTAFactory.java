/*
 * Stand-in for the analysis framework's factory interface, the one through which the framework
 * asks a plug-in for its RTA server.
 */
package com.ti.dvt.rta.interfaces;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;

public interface IRTAFactory {

    IRTAServer createServer(ScriptingEnvironment script, String sessionName)
        throws RTAFactoryException;

    class RTAFactoryException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
