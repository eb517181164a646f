/*
 * Runs two log-reading passes against a target over an RTA server; the second pass prints only CPU
 * load records. runTest opens a session on any board and CPU, loads the program through
 * loadProgram, creates the server and reads 100 packets, printing every record. It then halts the
 * target, terminates the server, resets and reloads, and creates a second server to read 10 more
 * packets. In that second pass only records from the CPU load log are printed, and loads over 100
 * are flagged. The logger ids looked up by name before the first pass, and the header decoder
 * taken from the first server, are reused in the second pass.
 */
import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.debug.engine.scripting.DebugServer;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IDataCollector;
import com.ti.dvt.rta.interfaces.IDecoder;
import com.ti.dvt.rta.interfaces.IRTAServer;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

public class RTAFactoryTest {
	
	static String workspace = "C:/Documents and Settings/devuser/My Documents/workspace/";
	/**
	 * Joined with config in main to form the configuration path, so this directory has to end with
	 * a separator.
	 */
	static String configDir = "C:/Documents and Settings/devuser/user/CCSTargetConfigurations/";
	static String config = "evmDM6437_USB.ccxml";
	static String project = "Stairstep_evmDM6437_540";

	public static void main(String[] args) throws Exception {
		System.out.println("Running BIOS 5 com.ti.bios.rta RTAFactory Test...");

		ScriptingEnvironment script = ScriptingEnvironment.instance();
		script.traceSetConsoleLevel("INFO");

		DebugServer debugServer = (DebugServer) script.getServer("DebugServer.1");
		debugServer.setConfig(configDir + config);

		runTest(script, debugServer);
	}

    public static void runTest(ScriptingEnvironment script, DebugServer debugServer) throws Exception {
        System. out.println( "Creating debug session..." );
        // The wildcard "*" is passed for both board and CPU, rather than naming a core.
        DebugSession debugSession = debugServer.openSession("*", "*");
        System.out.println("Debug session name = " + debugSession.getName());
               
        System.out.println("Connecting the target...");
        debugSession.target.connect();
        
        System.out.println("Reseting the target...");
        debugSession.target.reset();
        
        System.out.println("Loading program...");
        loadProgram(debugSession);
        
        System.out.println("Stopped at: " + debugSession.memory.readRegister("PC"));
        System.out.println("Stopped at: " + debugSession.symbol.lookupSymbol(0, debugSession.memory.readRegister("PC")));

		System.out.println("Creating the BIOS 5 RTAFactory instance...");
		com.ti.bios.rta.RTAFactory rtaFact = new com.ti.bios.rta.RTAFactory();
		
        System.out.println("Getting the RTAServer...");
        IRTAServer rtaServer = null;
        try {
	         // A failure in createServer is only printed; the null check below turns both a thrown
	         // exception and a null result into an exit with status -1.
	         rtaServer = rtaFact.createServer(script, debugSession.getName());
        } catch (Exception e) {
        	e.printStackTrace();
        }
        if (rtaServer == null) {
            System.out.println("ERROR: no RTA server for session " + debugSession.getName());
            System.exit(-1);
        }
    
        System.out.println("Retrieving the Decoder...");
        IDecoder decoder = rtaServer.getDecoderObject();
     
        System.out.println("Retrieving the MetaData...");
        // The cast to RtaMetaData is needed for getLogByName and getLoggerNames below; metadata of
        // another type throws ClassCastException here.
        com.ti.bios.rta.RtaMetaData metaData = (com.ti.bios.rta.RtaMetaData)rtaServer.getMetaDataObject();
    
        System.out.println("Getting the DataCollector instance...");
        IDataCollector dc = rtaServer.getDataCollectorObject();
    
        System.out.println("Getting the Control instance...");
        rtaServer.getControlObject();
        
        
        System.out.println("Running target...");
        debugSession.target.runAsynch();
       
        byte[] byteArray = new byte[4096];
        // The capacity-one queue is handed to TestResponse, which puts each response it receives
        // into it.
        ArrayBlockingQueue result = new ArrayBlockingQueue(1);
        TestResponse testResponse = new TestResponse(result);
        
        // The header decoder comes from this first server's decoder and is not refetched, so the
        // second pass decodes headers with it too.
        ti.bios.rta.Decoder dec = ((com.ti.bios.rta.LogDecoder)decoder).getDecoder();
        // hostId values of three logs looked up by name; the second pass compares the packet's
        // logger id with cpuLogId to pick out CPU load records.
        int cpuLogId = metaData.getLogByName("CPU Load").hostId;
        int systemLogId = metaData.getLogByName("LOG_system").hostId;
        int traceLogId = metaData.getLogByName("trace").hostId;
        
        System.out.println("CPU Log Id: " + cpuLogId);
        
        System.out.println("Reading data...");
        // First pass: 100 packets, with every record printed whatever logger it comes from.
        for (int j=0; j<100; j++) {
            System.out.println("TEST: Reading packet header...");
        
        	int loggerId, numBytes, recSize;
        	
            /* Each packet has an 8-byte header */
            dc.read(byteArray, 0, 8);
        
            /* Decode header */
            loggerId = (int)dec.decodeBytes(byteArray, 0, 4, true);
            numBytes = (int)dec.decodeBytes(byteArray, 4, 4, true);
        
            /* Record size depends on the logger */
            recSize = metaData.getRecordSize(loggerId);
            
            // Printed before the remainder check, so the count is truncated: numBytes 60 with
            // recSize 16 prints 3. getLoggerNames is indexed by the logger id, so the id must fall
            // inside that array.
            System.out.println("TEST: Reading " + numBytes/recSize + " records (" + metaData.getLoggerNames()[loggerId] + ")\n");
        
            /* The packet body must hold a whole number of records */
            if (numBytes % recSize != 0)  {
            	System.out.println("ERROR: numBytes " + numBytes + " not a multiple of recSize " + recSize);
                // return ends runTest completely, skipping the second pass; the target is halted
                // and the server and session closed first.
                debugSession.target.halt();
                rtaServer.terminate();
                debugSession.terminate();
                return;
            }
        
            System.out.println("TEST: Reading body of data...");        
            /* Read the packet body */
            dc.read(byteArray, 0, numBytes);
            System.out.println("TEST: Data received...");
        
            // Records are decoded in place at offsets i*recSize; numBytes 48 with recSize 16 gives
            // offsets 0, 16 and 32.
            for (int i = 0; i < numBytes / recSize; i++) {
            	/* Decode each record */
                IDecoder.LogEvent evt = decoder.decode(loggerId, byteArray, i*recSize);
                
                System.out.println(evt.getSequenceNum() + "   " + evt.getFormattedMsg());
            }
        }
    	
        /* Halt target and reload */
    	System.out.println("Halting target...");
    	// The target is halted and the first server terminated before the reset, and a new server
    	// is created only after the reload.
    	debugSession.target.halt();
    	
    	System.out.println("Terminating the RTA Server");
    	rtaServer.terminate();
    	
        System.out.println("Reseting the target...");
        debugSession.target.reset();
        
        System.out.println("Loading program...");
        loadProgram(debugSession);
        
        System.out.println("Stopped at: " + debugSession.memory.readRegister("PC"));
        // The PC is read twice: once printed raw, once resolved to a symbol through lookupSymbol,
        // to show where the reload left execution.
        System.out.println("Stopped at: " + debugSession.symbol.lookupSymbol(0, debugSession.memory.readRegister("PC")));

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
        // The metadata and the collector are replaced by the new server's objects, so record sizes
        // and reads follow the new server.
        metaData = (com.ti.bios.rta.RtaMetaData)rtaServer.getMetaDataObject();
    
        System.out.println("Getting the DataCollector instance...");
        dc = rtaServer.getDataCollectorObject();
    
        System.out.println("Running target...");
        debugSession.target.runAsynch();
        
        System.out.println("Reading data...");
        // Second pass: 10 packets; a size mismatch only breaks out of the loop, and then the halt
        // and teardown below still run.
        for (int j=0; j<10; j++) {
        	int loggerId, numBytes, recSize;
        	
            System.out.println("TEST: Reading packet header...");

            /* Each packet has an 8-byte header */
            dc.read(byteArray, 0, 8);
        
            /* Decode header */
            loggerId = (int)dec.decodeBytes(byteArray, 0, 4, true);
            numBytes = (int)dec.decodeBytes(byteArray, 4, 4, true);
        
            /* Record size depends on the logger */
            recSize = metaData.getRecordSize(loggerId);
            
            System.out.println("TEST: Reading " + numBytes/recSize + " records (" + metaData.getLoggerNames()[loggerId] + ")\n");
        
            /* The packet body must hold a whole number of records */
            if (numBytes % recSize != 0)  {
            	System.out.println("ERROR: numBytes " + numBytes + " not a multiple of recSize " + recSize);
                break;
            }
        
            System.out.println("TEST: Reading body of data...");
            /* Read the packet body */
            dc.read(byteArray, 0, numBytes);
            System.out.println("TEST: Data received...");
          
            for (int i = 0; i < numBytes / recSize; i++) {
            	/* Decode each record */
                IDecoder.LogEvent evt = decoder.decode(loggerId, byteArray, i*recSize);
                
                // Records from other loggers are decoded but dropped without output.
                if (loggerId == cpuLogId) {
                	System.out.println(evt.getSequenceNum() + "   " + evt.getFormattedMsg());
                	
                	// The first argument of a CPU load event is compared with 100; a higher value
                	// prints a warning, and reading goes on.
                	if (evt.getArgs()[0] > 100) {
                		System.out.println("BAD LOAD!");
                	}
                }
            }
        }

    	// Reached whether the loop runs all 10 packets or stops at a size mismatch.
    	System.out.println("Halting target...");
    	debugSession.target.halt();
    	System.out.println("Terminating the RTA Server");
    	rtaServer.terminate();
    	debugSession.terminate();

	}
    
    /**
     * Exits the whole process if the file is missing or fails to load.
     */
    public static void loadProgram(DebugSession debugSession) {
       
        try {
            System.out.println("DSS Board Name: " + debugSession.getBoardName() + "\n");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Here the program path is local to the method, and it is checked for existence before the
        // load is attempted.
        String targetprog = "C:/Documents and Settings/devuser/Desktop/app.out";

        /* Make sure the .out file exists */
        if (!(new File(targetprog)).exists()) {
            System.out.println(".out file not found");
            System.exit(-1);
        }
        System.out.println("Loading program: " + targetprog);
      
        try {
            // Any load failure prints the trace and exits with status -1, so runTest only
            // continues once the program is loaded.
            debugSession.memory.loadProgram(targetprog);
        } catch (Exception e)  {
            System.out.println("Caught exception while loading program.");
            e.printStackTrace();
            System.exit(-1);
        }
    }
    
    /**
     * Wraps runAsynch in a Runnable for use on another thread; as a non-static inner class, it
     * needs an enclosing RTAFactoryTest instance.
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
