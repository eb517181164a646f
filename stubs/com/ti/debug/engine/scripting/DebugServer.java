/*
 * Stand-in for the debugger's debug server. The board is simulated: the configuration file is not
 * read, and its base name is the board's name. The board has one CPU, named cpu_0 when "*" asks
 * for any.
 */
package com.ti.debug.engine.scripting;

import com.ti.ccstudio.scripting.environment.ScriptingException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DebugServer {

    private static final Map<String, DebugSession> sessions = new HashMap<String, DebugSession>();

    private String boardName = "";

    public void setConfig(String file) {
        String base = new File(file).getName();
        boardName = base.contains(".") ? base.substring(0, base.lastIndexOf('.')) : base;
    }

    public DebugSession openSession(String board, String cpu) {
        DebugSession session = new DebugSession(board.equals("*") ? boardName : board,
                                                cpu.equals("*") ? "cpu_0" : cpu);
        synchronized (sessions) {
            sessions.put(session.getName(), session);
        }
        return session;
    }

    static void closeSession(String name) {
        synchronized (sessions) {
            sessions.remove(name);
        }
    }

    /** The open session of that name. */
    public static DebugSession findSession(String name) throws ScriptingException {
        synchronized (sessions) {
            if (!sessions.containsKey(name)) {
                throw new ScriptingException("No debug session named " + name);
            }
            return sessions.get(name);
        }
    }
}
