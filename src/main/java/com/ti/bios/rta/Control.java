package com.ti.bios.rta;

import com.ti.dvt.rta.interfaces.IControl;
import com.ti.dvt.rta.interfaces.ILogConfig;

import java.io.IOException;
import java.util.BitSet;
import java.util.concurrent.LinkedBlockingQueue;

import ti.bios.rta.Decoder;

/**
 * Runs in its own thread and processes control requests queued through IControl.<br><br>
 * 
 * Provides connectors:<br>
 * <li>IControl.</li><br>
 * 
 *
 */
public class Control implements IControl, Runnable {
	
	Decoder decoder;
	RtaMetaData meta;
	DataCollector data;
	
	/**
	 * A queued request for the control thread. When terminate is set, the other fields are never
	 * read.
	 */
	public class Command {
		boolean terminate;
		boolean needsResponse;
		long funcAddr;
		long arg1;
		long arg2;
		IControl.IAsyncResponse response;	
	}
	
	/**
	 * Unbounded, so put only blocks on interrupt. The single thread started by initialize()
	 * consumes commands in FIFO order.
	 */
	private LinkedBlockingQueue<Command> commands = null;
	
	/**
	 * Constructor for Control module.  Specifies dependencies.
	 * @param decoder
	 * @param meta
	 * @param data
	 */
	public Control(Decoder decoder, RtaMetaData meta, DataCollector data) {
        this.decoder = decoder;
        this.meta = meta;
        this.data = data;
        commands = new LinkedBlockingQueue<Command>();
    }
	
	/**
	 * Spawns run() as a thread.
	 */
	public void initialize() throws Exception {
		// Each call starts another consumer on the same queue, and one terminate command stops
		// only one of them.
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Reads from the command queue and processes requests for the control module.
	 */
	public void run() {
		RTAFactory.debugPrint("Reader thread starting.");
		
		try {
		    while (true) {
		        
				// Blocks until a command arrives.
				Command cmd = commands.take();
				
				// Commands queued behind the terminate command are never processed, and their
				// responses never complete.
				if (cmd.terminate) {
					RTAFactory.debugPrint("Control thread received termination, exiting.");
					return;
				}
				
				try {
					byte [] buffer = null;
				
					if (cmd.needsResponse) {
						buffer = data.retrieveData(cmd.needsResponse, cmd.funcAddr, cmd.arg1, cmd.arg2);
						RTAFactory.debugPrint("Read " + buffer.length + " bytes");
						// Turns the bytes read from the target into one mask value.
						long mask = decoder.decodeBytes(buffer, 0, buffer.length, false);
					
						// The binary string has no leading zeros, so bits beyond its length are 0
						String maskStr = Long.toBinaryString(mask);
						RTAFactory.debugPrint("maskStr = " + maskStr);
						BitSet bits = new BitSet();
						// Only the low 16 bits are kept. For example, mask 5 gives "101", so bits 0
						// and 2 are set and bits 1 and 3-15 are clear.
						for (int i = 0; i < 16; i++) {
							if (i < maskStr.length() && maskStr.charAt(maskStr.length() - i - 1) == '1') {
								RTAFactory.debugPrint("bit " + i + " = 1");
								bits.set(i);
							} else { 
								RTAFactory.debugPrint("bit " + i + " = 0");
								bits.clear(i); 
							}
						}
					
						TraceConfig config = new TraceConfig();
						config.updateFromBitSet(bits);
					
						cmd.response.setResponseType(TraceConfig.class);
						cmd.response.setResponse(config);
						cmd.response.done();
				
					} else {
						// Write-only path: done() is called without setting a response value.
						data.sendRequest(cmd.needsResponse, cmd.funcAddr, cmd.arg1, cmd.arg2);
						cmd.response.done();
					}
				} catch (IOException e) {
					// A failed target read or write fails this command alone; the thread goes on.
					e.printStackTrace();
					cmd.response.setError(e.toString());
					cmd.response.done();
				}
		    }
		} catch (DataCollector.TerminateException e) {
			RTAFactory.debugPrint("Control thread received termination, thread exiting.");
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Asks DataCollector module its polling rate in response to an IAsyncResponse set externally.
	 */
	public void getPollingRate(IAsyncResponse response) {
       	// Integer.TYPE is the primitive int class, not Integer.
       	response.setResponseType(Integer.TYPE);
        response.setResponse(data.getPollRate());
        response.done();		
	}
	
	/**
	 * Sets polling rate in DataCollector in response to an IAsyncResponse set externally.
	 */
	public void setPollingRate(IAsyncResponse response, int milliseconds) {
        data.setPollRate(milliseconds);
        response.done();
	}
	
	public boolean hasDiagsMask(String moduleName) {
		return false;
	}

	/**
	 * Disables logging for the specified logger.
	 */
	public void disableLogging(IAsyncResponse response, String logger) {
		int logId = meta.getLogByName(logger).hostId;
        data.setLogEnabled(logId, false);
        response.done();
	}

	/**
	 * Enables logging for the specified logger
	 */
	public void enableLogging(IAsyncResponse response, String logger) {
		int logId = meta.getLogByName(logger).hostId;
        data.setLogEnabled(logId, true);
        response.done();		
	}

	/**
	 * Gets the logging state for the specified logger and sends it as a response.
	 */
	public void getLoggingState(IAsyncResponse response, String logger) {
		int logId = meta.getLogByName(logger).hostId;
		response.setResponseType(Boolean.TYPE);
		response.setResponse(data.getLogEnabled(logId));
		response.done();
	}
	
	public void getCPUSpeed(IAsyncResponse response) {
	}

	/**
	 * Queues a request to read the trace mask from the target; the
	 * response is answered from the control thread.
	 */
	public void getLogConfig(IAsyncResponse response, String module) {
		RTAFactory.debugPrint("Control - Requesting log config.");
		Command cmd = new Command();
		cmd.terminate = false;
		cmd.needsResponse = true;
		cmd.funcAddr = meta.readblk;
		cmd.arg1 = meta.traceMaskAddr;
		cmd.arg2 = 1;
		cmd.response = response;
		
		// If put is interrupted, the command is dropped and the response never completes.
		try {
		    commands.put(cmd);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	public String[] getLoggersModules(String loggerName) {
		return null;
	}

	public String getModuleLogger(String moduleName) {
		return null;
	}

	public void setLogConfig(IAsyncResponse response, String module, ILogConfig config) {
		RTAFactory.debugPrint("Control - Writing log config.");
		Command cmd = new Command();
		cmd.terminate = false;
		cmd.needsResponse = false;		
		cmd.funcAddr = meta.writeword;
		cmd.arg1 = meta.traceMaskAddr;
		// The config must be a TraceConfig, or the cast throws on the caller's thread.
		BitSet bits = ((TraceConfig)config).toBitSet();

		// Build a 16-bit binary string, most significant bit first
		String maskStr = "";
		// For example, bits 0 and 3 set gives "0000000000001001", which is 9. Bits above 15 are
		// dropped.
		for (int i = 15; i >= 0; i--){
			maskStr = maskStr + (bits.get(i) ? "1" : "0");
		}
		
		RTAFactory.debugPrint("Writing bitMask: " + maskStr);
		// Sixteen binary digits always parse, to a value from 0 to 65535.
		cmd.arg2 = Long.parseLong(maskStr, 2);
		
		cmd.response = response;
		
		try {
		    commands.put(cmd);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	public ILogConfig getInitialLogConfig(String moduleName) {
		return null;
	}

	public void resetLogger(IAsyncResponse response, String logger) {
	}

	public void stop() throws Exception {
	}
	
	/**
	 * Terminates the control thread
	 */
	public void terminate() throws Exception {
        // The sentinel is queued behind pending commands, so those run before the thread exits.
        Command cmd = new Command();
        cmd.terminate = true;
        try {
            commands.put(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void close() throws IOException {
	}
}
