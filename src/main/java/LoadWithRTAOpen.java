/*
 * Drives a target through a debug session twice, each time loading a program and printing log
 * records read from an RTA server while the target runs. main sets the target configuration and
 * hands off to runTest. runTest connects, resets and loads through loadProgram, creates an RTA
 * server for the session, starts the target and calls readData. It then halts, resets, reloads and
 * terminates that server, and creates a fresh one for a second readData pass. Both passes share
 * the static program path and CPU name, and one RTAFactory instance serves both server creations.
 */
import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.debug.engine.scripting.DebugServer;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IControl;
import com.ti.dvt.rta.interfaces.IDataCollector;
import com.ti.dvt.rta.interfaces.IDecoder;
import com.ti.dvt.rta.interfaces.IMetaData;
import com.ti.dvt.rta.interfaces.IRTAServer;

import java.io.File;

public class LoadWithRTAOpen {
	
	/**
	 * Program image loaded by loadProgram; if it is not on disk the process exits with status -1.
	 */
	static String targetprog = "C:/Documents and Settings/devuser/My Documents/workspace_11.59b/Stairstep_LC_5_40/Debug/Stairstep_LC_5_40.out";
	/**
	 * Target configuration given to the debug server in main, before runTest opens any session
	 * from it.
	 */
	static String config = "C:/Program Files/Texas Instruments/CCSv4/common/targetdb/configurations/evmdm6437.ccxml";
	/**
	 * Core name passed to openSession; the board part of that call is the wildcard "*".
	 */
	static String cpuName = "cpu_0";

	public static void main(String[] args) throws Exception {
		System.out.println("Running BIOS 5 com.ti.bios.rta RTAFactory Test...");

		ScriptingEnvironment script = ScriptingEnvironment.instance();
		script.traceSetConsoleLevel("INFO");

		// The configuration has to be set on the server here, because runTest opens its session
		// from this server.
		DebugServer debugServer = (DebugServer) script.getServer("DebugServer.1");
		debugServer.setConfig(config);

		runTest(script, debugServer);
	}

    public static void runTest(ScriptingEnvironment script, DebugServer debugServer) throws Exception {
        System.out.println("Creating debug session...");
        DebugSession debugSession = debugServer.openSession("*", cpuName);
        System.out.println("Debug session name = " + debugSession.getName());
               
        // Turned off right after the session opens, so the setting is in place for the resets and
        // program loads that follow.
        debugSession.options.setBoolean("AutoRunToLabelOnRestart", false);
        
        System.out.println("Connecting the target...");
        debugSession.target.connect();
        
        System.out.println("Reseting the target...");
        debugSession.target.reset();
        
        System.out.println("Loading program...");
        loadProgram(debugSession);
        
        // The PC is read twice: once printed as a raw value, once resolved to a symbol through
        // lookupSymbol, to show where the load left execution.
        System.out.println("Stopped at: " + debugSession.memory.readRegister("PC"));
        System.out.println("Stopped at: " + debugSession.symbol.lookupSymbol(0, debugSession.memory.readRegister("PC")));

       System.out.println("Creating the BIOS 5 RTAFactory instance...");
       com.ti.bios.rta.RTAFactory rtaFact = new com.ti.bios.rta.RTAFactory();
    
        System.out.println("Getting the RTAServer...");
        IRTAServer rtaServer = null;
        // A failure in createServer is only printed; the null check below turns both a thrown
        // exception and a null result into an exit with status -1.
        try {
	         rtaServer = rtaFact.createServer(script, debugSession.getName());
        } catch (Exception e) {
        	e.printStackTrace();
        }
        if (rtaServer == null) {
            System.out.println("ERROR: no RTA server for session " + debugSession.getName());
            System.exit(-1);
        }
    
        System.out.println("Retrieving the Decoder...");
        // The decoder, metadata and data collector all come from this server, so they are fetched
        // again after the server is replaced below.
        IDecoder decoder = rtaServer.getDecoderObject();
     
        System.out.println("Retrieving the MetaData...");
        IMetaData metaData = rtaServer.getMetaDataObject();
    
        System.out.println("Getting the DataCollector instance...");
        IDataCollector dc = rtaServer.getDataCollectorObject();
    
        System.out.println("Getting the Control instance...");
        IControl control = rtaServer.getControlObject();
        
        System.out.println("Running target...");
        // runAsynch returns while the target keeps running, so readData can pull log packets as
        // the target produces them.
        debugSession.target.runAsynch();
        
        // The cast to LogDecoder is needed because readData uses its underlying Decoder for the
        // packet headers; a server that returns another decoder type throws ClassCastException
        // here.
        readData(dc, (com.ti.bios.rta.LogDecoder)decoder, metaData);
    	
        /* Halt target and reload */
    	System.out.println("Halting target...");
    	// The target is halted before the reset, so the reload starts from a stopped target.
    	debugSession.target.halt();
    	
        System.out.println("Reseting the target...");
        debugSession.target.reset();
        
        System.out.println("Loading program...");
        loadProgram(debugSession);
        
        System.out.println("Stopped at: " + debugSession.memory.readRegister("PC"));
        System.out.println("Stopped at: " + debugSession.symbol.lookupSymbol(0, debugSession.memory.readRegister("PC")));

        System.out.println("Terminating the RTA Server");
        // The first server is terminated only after the reload, and a new one is created for the
        // same session name, so the second pass reads through new decoder, metadata and collector
        // objects.
        rtaServer.terminate();
        
        System.out.println("Getting the RTAServer...");
        rtaServer = null;
        try {
	         rtaServer = rtaFact.createServer(script, debugSession.getName());
        } catch (Exception e) {
        	e.printStackTrace();
        }
        if (rtaServer == null) {
            System.out.println("ERROR: no RTA server for session " + debugSession.getName());
            System.exit(-1);
        }
    
        System.out.println("Retrieving the Decoder...");
        decoder = rtaServer.getDecoderObject();
     
        System.out.println("Retrieving the MetaData...");
        metaData = rtaServer.getMetaDataObject();
    
        System.out.println("Getting the DataCollector instance...");
        dc = rtaServer.getDataCollectorObject();
    
        System.out.println("Getting the Control instance...");
        control = rtaServer.getControlObject();
        
        System.out.println("Running target...");
        debugSession.target.runAsynch();
        
        // The finally block halts the target and closes the server and the session even if the
        // second read pass throws.
        try {
            readData(dc, (com.ti.bios.rta.LogDecoder)decoder, metaData);
        } finally {
            System.out.println("Halting target...");
            debugSession.target.halt();
            System.out.println("Terminating the RTA Server");
            rtaServer.terminate();
            debugSession.terminate();
        }
	}
    
    /**
     * Reads ten packets into one 4096-byte buffer, reused for both header and body, and prints
     * each decoded record with its sequence number. Each packet is an 8-byte header followed by
     * numBytes of records, and the record size comes from the metadata for the header's logger id.
     */
    public static void readData(IDataCollector dc, com.ti.bios.rta.LogDecoder decoder, IMetaData meta) throws Exception {
    	byte[] byteArray = new byte[4096];
    	ti.bios.rta.Decoder dec = decoder.getDecoder();
    	
        System.out.println("Reading data...");
        for (int j=0; j<10; j++) {
        	int loggerId, numBytes, recSize;
        	
            /* Each packet has an 8-byte header */
            dc.read(byteArray, 0, 8);
        
            /* Decode header */
            loggerId = (int)dec.decodeBytes(byteArray, 0, 4, true);
            // Header bytes 0 to 3 hold the logger id and bytes 4 to 7 hold the body length; both
            // are decoded by the same decoder call.
            numBytes = (int)dec.decodeBytes(byteArray, 4, 4, true);
        
            /* Record size depends on the logger */
            recSize = meta.getRecordSize(loggerId);
        
            /* The packet body must hold a whole number of records */
            if (numBytes % recSize != 0)  {
            	// A mismatch ends all remaining reads, not just this packet. For example, numBytes
            	// 60 with recSize 16 leaves a remainder of 12, and the loop stops.
            	System.out.println("ERROR: numBytes " + numBytes + " not a multiple of recSize " + recSize);
                break;
            }
        
            /* Read the packet body */
            dc.read(byteArray, 0, numBytes);
            
            // Records are decoded in place at offsets i*recSize; numBytes 64 with recSize 16 gives
            // four records, at offsets 0, 16, 32 and 48.
            for (int i = 0; i < numBytes / recSize; i++) {
            	/* Decode each record */
                IDecoder.LogEvent evt = decoder.decode(loggerId, byteArray, i*recSize);
                
                System.out.println(evt.getSequenceNum() + "   " + evt.getFormattedMsg());
            }
        }
    }
    
    /**
     * Exits the whole process if the file is missing or fails to load.
     */
    public static void loadProgram(DebugSession debugSession) {
        // If the board name cannot be read, only the stack trace is printed, and the load still
        // goes ahead.
        try {
            System.out.println("DSS Board Name: " + debugSession.getBoardName() + "\n");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        /* Make sure the .out file exists */
        if (!(new File(targetprog)).exists()) {
            System.out.println(".out file not found");
            System.exit(-1);
        }
        System.out.println("Loading program: " + targetprog);
      
        try {
            // Any load failure prints the trace and exits with status -1, so a caller only
            // continues once the program is loaded.
            debugSession.memory.loadProgram(targetprog);
        } catch (Exception e)  {
            System.out.println("Caught exception while loading program.");
            e.printStackTrace();
            System.exit(-1);
        }
    }
    
    /**
     * Wraps runAsynch in a Runnable so the target can be started from another thread. Being a
     * non-static inner class, it needs an enclosing LoadWithRTAOpen instance to be constructed.
     */
    public class TargetRunner implements Runnable {

        DebugSession debugSession;
        TargetRunner(DebugSession session) {
            this.debugSession = session;
        }

        /**
         * Exceptions from runAsynch are printed and not rethrown, so the thread ends normally.
         */
        public void run() {
            try {
                System.out.println("Running target...");
                debugSession.target.runAsynch();
            } catch (Exception e) {
                System.out.println("Caught exception while attempting to run target.");
                e.printStackTrace();
            }
        }

    }
	
}
