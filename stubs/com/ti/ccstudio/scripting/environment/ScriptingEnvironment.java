/*
 * Stand-in for the debugger's scripting environment: it hands out the stand-in debug server, whose
 * board is simulated (see DebugSession).
 */
package com.ti.ccstudio.scripting.environment;

import com.ti.debug.engine.scripting.DebugServer;

public class ScriptingEnvironment {

    private static final ScriptingEnvironment instance = new ScriptingEnvironment();

    public static ScriptingEnvironment instance() {
        return instance;
    }

    /** The simulated board writes no trace of its own, so there is no level to set. */
    public void traceSetConsoleLevel(String level) {
    }

    public Object getServer(String name) throws ScriptingException {
        if (!name.equals("DebugServer.1")) {
            throw new ScriptingException("No server named " + name);
        }
        return new DebugServer();
    }
}
