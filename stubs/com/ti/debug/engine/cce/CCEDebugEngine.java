/*
 * Stand-in for the debug engine. Its components are the open sessions of the stand-in debug
 * server: the DebugSession itself, or a new RTDXSession on it.
 */
package com.ti.debug.engine.cce;

import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.scripting.DebugServer;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.debug.engine.scripting.RTDXSession;

public class CCEDebugEngine implements IApplication {

    public static IApplication createInstance() {
        return new CCEDebugEngine();
    }

    public Object getComponent(String sessionName, String type) throws ScriptingException {
        DebugSession session = DebugServer.findSession(sessionName);
        if (type.equals(RTDXSession.class.toString())) {
            return new RTDXSession(session);
        }
        return session;
    }

    public void dispose() {
    }
}
