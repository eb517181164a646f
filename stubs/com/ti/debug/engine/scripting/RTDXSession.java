/*
 * Stand-in for the debugger's RTDX session: the RTDX link of a debug session's simulated target.
 */
package com.ti.debug.engine.scripting;

import com.ti.ccstudio.scripting.environment.ScriptingException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class RTDXSession {

    final DebugSession session;

    public RTDXSession(DebugSession session) {
        this.session = session;
    }

    /**
     * From now on each message the link carries is logged as a line in the file. The settings
     * after the file tune the real log and are not used here.
     */
    public void configureLogFile(String file, int... settings) throws ScriptingException {
        File log = new File(file).getAbsoluteFile();
        log.getParentFile().mkdirs();
        try {
            session.setRtdxLog(new PrintWriter(new FileWriter(log), true));
        }
        catch (IOException e) {
            throw new ScriptingException(e.toString());
        }
    }
}
