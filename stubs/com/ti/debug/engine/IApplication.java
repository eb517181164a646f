/*
 * Stand-in for the debug engine's application interface, which finds a debug session's
 * components by the session's name.
 */
package com.ti.debug.engine;

import com.ti.ccstudio.scripting.environment.ScriptingException;

public interface IApplication {

    Object getComponent(String sessionName, String type) throws ScriptingException;

    void dispose();
}
