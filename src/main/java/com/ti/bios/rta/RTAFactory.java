package com.ti.bios.rta;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IRTAFactory;
import com.ti.dvt.rta.interfaces.IRTAServer;

/**
 *  RTAFactory produces instances of the "RTAServer" class to
 *  serve up objects that are fulfill the promises of the RTA
 *  interfaces.
 */
public class RTAFactory implements IRTAFactory {

    /**
     *  Instantiates and returns an instance of RTAServer.  This
     *  method performs sanity checks to ensure an existing debug
     *  session, a BIOS 5 application, and a program that does
     *  not have High-Speed RTDX enabled.
     */
    public IRTAServer createServer(ScriptingEnvironment script,
				   String sessionName)
	throws IRTAFactory.RTAFactoryException {

	DebugSession session = null;

	debugPrint("Trying to create BIOS 5 RTA server...");


	/* Look up the debug session by name through the debug engine. */
	IApplication debugEngine = null;
	try {
	    // The engine is only needed to find the session and is disposed right after; the session
	    // it returned is kept and used below.
	    debugEngine = CCEDebugEngine.createInstance();
	    session = (DebugSession)
		debugEngine.getComponent(sessionName, DebugSession.class.toString());
	    debugEngine.dispose();
	    debugEngine = null;
	}
	catch (Exception e) {
	    if (debugEngine != null) {
		debugEngine.dispose();
	    }
	    session = null;
	    debugPrint("Failed to create BIOS 5 RTA server, "
		       + "failed to initialize debug session.");
	    return null;
	}

	long addr;

	/* Check a symbol that *only* exists in a BIOS5 application,
	 * and make sure it is there.
	 */
	try {
	    // Only whether the lookup throws matters here: a throw means BIOS_start is absent, so the
	    // program is not treated as a BIOS 5 application.
	    addr = session.symbol.getAddress("BIOS_start");
	    addr = -1;
	}
	catch (Exception e) {
	    addr = -1;
	    debugPrint("Failed to create BIOS 5 RTA server, "
		       + "not a BIOS 5 app.");
	    return null;
	}

	/* Check HS-RTDX disable variable - High Speed RTDX is not
	 * supported.
	 */
	try {
	    // If this lookup throws, addr is -1 and the check below passes. Any other value means
	    // RTDX_HPONLY exists, so High-Speed RTDX is built in and no server is created.
	    addr = session.symbol.getAddress("RTDX_HPONLY");
	}
	catch (Exception e) {
	    addr = -1;
	}

	if (addr != -1) {
	    debugPrint("Failed to create BIOS 5 RTA server, "
		       + "HS-RTDX not supported.");
	    return null;
	}


	debugPrint("Returning BIOS 5 RTA server.");
	return new RTAServer(script, session, sessionName);
    }


    /** Used to enable debug print statements by the setting of
     *  a debug system property.
     */
    public static String traceEnable =
	System.getProperty("xdc.rta.traceEnable");


    /** If debugging is enabled (by the system property), this
     *  function will generate a print statement.  The output is
     *  prefixed with "[BIOS 5 RTA]".
     *
     *  @param message -- The message being sent to the console.
     */
    public static void debugPrint(String message) {
	// Tracing is on only when the property is exactly "true". The property is read once, when the
	// class loads, not on each call.
	if (traceEnable != null && traceEnable.equals("true")) {
	    System.out.println("[BIOS 5 RTA] " + message);
	}
    }
}
