/*
 * Collects real-time log and statistics data from a target over an RTDX input and output stream
 * pair and hands it to a consumer as a byte stream. initialize obtains the session, opens both
 * streams, discards stale input and starts two reader threads. Each thread polls at the poll rate,
 * asking the target to run a function through retrieveData and reading back its reply. LogReader
 * turns each log's records into one packet with widened, wrap-adjusted sequence numbers, and
 * StsReader builds one STS packet plus optional CPU load packets. Both threads put packets on the
 * bounded data queue, which read and available drain, and terminate sets the shared flag that
 * stops the threads and then closes the streams.
 */
package com.ti.bios.rta;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.debug.engine.scripting.RTDXInputStream;
import com.ti.debug.engine.scripting.RTDXOutputStream;
import com.ti.debug.engine.scripting.RTDXSession;
import com.ti.dvt.rta.interfaces.IDataCollector;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import ti.bios.rta.MetaData;

public class DataCollector implements IDataCollector
{
    /**
     * Orders records by ascending sequence number; retrieveLog sorts with it only after the
     * numbers have been adjusted for wrap-around.
     */
    public class CompareRecs implements Comparator<Record> {
        public int compare(Record o1, Record o2) {
            long seq1 = o1.getSeqNum();
            long seq2 = o2.getSeqNum();

            return (int)(seq1 - seq2);
        }
    }

    RTDXInputStream inStrm = null;
    RTDXOutputStream outStrm = null;
    RTDXSession rtdxSession = null;
    ScriptingEnvironment script = null;
    DebugSession debugSession = null;
    String sessionName;
    LogReader logReader = null;
    StsReader stsReader = null;
    public LinkedBlockingQueue<byte []> data = null;  //packets posted by the reader threads

    LinkedList<byte []> retrievedData = null;  //packets taken from the queue but not yet consumed
    LogDecoder decoder;
    RtaMetaData meta;

    /**
     * Milliseconds each reader pass aims to take; both threads read it through getPollRate on
     * every pass.
     */
    private Integer pollRate = 500;
    /**
     * One flag per logger, indexed by logger id; a reader skips a disabled log's transfer
     * entirely.
     */
    private boolean[] logEnabled;
    /**
     * Shared stop flag: reader threads test it at the top of each pass, and sendRequest and
     * readResponse test it before using a stream.
     */
    public Boolean terminated = false;

    /*
     *  ======== DataCollector ========
     */
    /* DataCollector
     * @param script
     * @param debugSession
     * @param sessionName
     * @throws ScriptingException
     */
    public DataCollector(ScriptingEnvironment script,
			 DebugSession debugSession, 
			 String sessionName, 
			 LogDecoder decoder,
			 RtaMetaData meta) throws ScriptingException 
    {
	// init members
	this.script = script;
	this.debugSession = debugSession;
	this.sessionName = sessionName;
	// Capacity 10: when the consumer falls behind, put in retrieveLog, retrieveSts and logLoad
	// blocks, pausing that reader's polling.
	this.data = new LinkedBlockingQueue<byte[]>(10);
	this.retrievedData = new LinkedList<byte[]>();
	this.decoder = decoder;
	this.meta = meta;

	// Sized by the logger count, so setLogEnabled and getLogEnabled accept ids 0 to count-1 and
	// throw ArrayIndexOutOfBoundsException for any other id.
	logEnabled = new boolean[meta.getLoggerNames().length];
        for (int i = 0; i < logEnabled.length; i++) {
            logEnabled[i] = true;  //start with all channels enabled
        }
    }

    /*
     *  ======== initialize ========
     */
    public void initialize() throws ScriptingException
    {
    	RTAFactory.debugPrint("ti." + "bios" + "." + "rta" + "." + "DataCollector" + ": initialize called.");
	RTDXSession session;
	IApplication application = null;

	// If the session cannot be obtained, initialize throws, with no streams and no reader threads.
	try {
            // The application is needed only to look up the named component, so it is disposed
            // right after the session is obtained, and on the failure path if it was created.
            application = CCEDebugEngine.createInstance();
	    session = (RTDXSession) application.getComponent(sessionName, RTDXSession.class.toString());
	    application.dispose();
	    application = null;
	    this.rtdxSession = session;
	}
	catch (Exception e) {
	    RTAFactory.debugPrint("ERROR: Failed to create RTDXSession " + e.toString());
	    if (application != null) {
		application.dispose();
	    }
	    rtdxSession = null;
	    throw new ScriptingException("Failed to create RTDXSession " + e);
	}

	// lets turn on RTDX trace if specified
	String rtdxTrace = System.getProperty("xdc.rta.rtdxTrace");
	// Tracing is turned on only when the system property is exactly the string true.
	if (rtdxTrace != null && rtdxTrace.equals("true")) {
	    RTAFactory.debugPrint("Turning on RTDX trace...");
	    rtdxSession.configureLogFile("C:/rtdxTraceFileLogTest.txt", 16*1024, 1, 3);
	}

	RTAFactory.debugPrint("Opening RTDX input and output streams...");
	// Both streams must exist before the reader threads start, because every request they make
	// goes out through outStrm and comes back through inStrm.
	inStrm   = new RTDXInputStream(rtdxSession, "RTA_toHost$rtdx");
	outStrm  = new RTDXOutputStream(rtdxSession, "RTA_fromHost$rtdx");

	// discard any data left over in the input stream
	RTAFactory.debugPrint("Reading input stream to toss any old data...");
	try {
	    int avail;
	    // One read of what is available at this moment; bytes that arrive after this check stay in
	    // the stream.
	    avail = inStrm.available();
	    if (avail != 0) {
		RTAFactory.debugPrint("Tossing " + avail + " bytes of old data.");

		byte [] buffer = new byte[avail];
		inStrm.read(buffer);
	    }	
	}
	catch (Exception e) {
	    // Throwing here leaves the streams open but starts no reader threads.
	    RTAFactory.debugPrint("Caught exception while pre-reading stream: " + e);
	    throw new ScriptingException("Failed to pre-read stream: " + e);
	}

	RTAFactory.debugPrint("DataCollector creating reader threads.");
	// Both readers share this collector and the one data queue, so their packets are interleaved
	// in the order they are put.
	logReader = new LogReader(meta, decoder, this, data);
	Thread t = new Thread(logReader);
	t.start();
	stsReader = new StsReader(meta, decoder, this, data);
	t = new Thread(stsReader);
	t.start();
	RTAFactory.debugPrint("ti." + "bios" + "." + "rta" + "." + "DataCollector" + ": initialize done.");
    }

    public void terminate() throws Exception {
	// Once set, sendRequest and readResponse throw TerminateException instead of starting a new
	// write or read on the streams closed below.
	synchronized(terminated) {
	    RTAFactory.debugPrint("DataCollector setting termination flag.");
	    terminated = true;
	}
	// Frees the queue, so a reader blocked in put goes on to see the flag.
	data.clear();
	RTAFactory.debugPrint("ti." + "bios" + "." + "rta" + "." + "DataCollector" + ": closing streams");
	inStrm.close();
	outStrm.close();
	RTAFactory.debugPrint("ti." + "bios" + "." + "rta" + "." + "DataCollector" + ": terminate done.");
    }

    /**
     * Blocks until exactly len bytes have been copied into b at off, taking leftover pieces first
     * and then packets from the queue; with len 0 it returns 0 at once. Example: len 10 with
     * queued packets of 6 and 8 bytes copies all 6, then 4 of the 8, and pushes the 4-byte tail
     * back to the front of retrievedData for the next call.
     */
    public int read(byte[] b, int off, int len) throws IOException {
	RTAFactory.debugPrint("DataCollector.read called.");

	//packets larger than the request are split, and the rest
	//is kept for the next read

	byte[] logPacket = null;

	int bytesRead = 0;
	while(bytesRead < len) {
	    /* get a packet */

	    if (retrievedData.size() != 0) {
		logPacket = retrievedData.removeFirst();
	    }
	    else {
		try {
		    // Blocks while the readers have posted nothing; an interrupt becomes
		    // InterruptedIOException with the thread's interrupt status restored.
		    logPacket = data.take();
		}
		catch (InterruptedException ie) {
		    Thread.currentThread().interrupt();
		    throw new InterruptedIOException(ie.toString());
		}
	    }
	    
	    int remaining = len - bytesRead;
	    if(remaining < logPacket.length) {
		for(int i=0; i< remaining; ++i) {
		    b[off + bytesRead + i] = logPacket[i];
		}

		/* create a new buffer, and shove it on the front */
		byte[] tempBuf = new byte[logPacket.length - remaining];
		// The tail goes to the front, not the back, so its bytes stay ahead of any packets
		// available has already moved from the queue.
		for(int i = remaining; i < logPacket.length; ++i) {
		    tempBuf[i-remaining] = logPacket[i];
		}
		logPacket = tempBuf;
		
		//add to front of retrieveData
		retrievedData.addFirst(logPacket);
		bytesRead += remaining;
	    }
	    else { /* remaining >= logPacket.length */
		for(int i=0; i< logPacket.length; ++i) {
		    b[off + bytesRead + i] = logPacket[i];
		}
		bytesRead += logPacket.length;
	    }
	}
	return bytesRead;
    }

    /**
     * Returns every byte buffered for read: the leftover pieces plus each packet now on the queue,
     * which it moves into retrievedData so the count stays true for the next read. It does not
     * block when nothing is queued.
     */
    public int available() throws IOException {
	byte[] logPacket;
	Iterator<byte[]> iter;
	int available = 0;

	/* 1. get the total read data */
	iter = retrievedData.iterator();
	while (iter.hasNext()) {
	    logPacket = iter.next();
	    available += logPacket.length;
	}

	/* 2. pull in as much as is available */
	while (null != (logPacket = data.peek())) {
	    try {
		// take follows a non-null peek, so it returns at once as long as this is the only thread
		// removing from the queue.
		logPacket = data.take();
	    }
	    catch (InterruptedException ie) {
		Thread.currentThread().interrupt();
		throw new InterruptedIOException(ie.toString());
	    }
	    retrievedData.add(logPacket); //adds to the back
	    available += logPacket.length;
	}

	RTAFactory.debugPrint("DataCollector.Available: returning " + available);
	return available;
    }

    public void close() throws IOException {
	// Nothing to do
    }

    public void stop() throws Exception {
    }

    /*
     *  ======== retrieveData ========
     */
    public synchronized byte[] retrieveData(boolean needsResponse, long funcAddr, long arg1, long arg2) throws Exception {

	/* send the request and wait for a response */
	sendRequest(needsResponse, funcAddr, arg1, arg2);
	// Being synchronized, a request and its reply form one unit, so the two reader threads cannot
	// mix one thread's request with the other's reply on the shared streams.
	return readResponse();
    }

    /**
     * directs the target to run a function
     * @param needsResponse
     * @param funcAddr
     * @param arg1
     * @param arg2
     * @throws IOException
     */
    public synchronized void sendRequest(boolean needsResponse, long funcAddr, long arg1, long arg2) throws IOException, TerminateException {
	// Four 4-byte fields: response flag, function address, arg2, arg1, in that order. readRecords
	// passes the log address as arg1 and the record count as arg2, so the count lands at offset 8
	// and the address at offset 12.
	byte[] request = new byte[16];

	//needsResponse, funcAddr, arg2, arg1
	if (needsResponse) {
	    // For ISA 85 the response flag is written in 2 bytes, leaving the last two bytes of the
	    // first field zero.
	    if(this.meta.getISA() == 85 ) {
		decoder.encodeBytes(request, 0, 1, 2);
	    }
	    else {
		decoder.encodeBytes(request, 0, 1, 4);
	    }
	}
	else {
	    decoder.encodeBytes(request, 0, 0, 4);
	}
	decoder.encodeBytes(request, 4, funcAddr, 4);
	decoder.encodeBytes(request, 8, arg2, 4);
	decoder.encodeBytes(request, 12, arg1, 4);

	// The flag is checked right before the write, so a request made after terminate throws
	// TerminateException rather than writing.
	synchronized (terminated) {
	    if (terminated) {
		throw new TerminateException();
	    }
	    outStrm.write(request);
	}
    }

    /** wait for a response from the target
     * @throws IOException
     */
    private byte[] readResponse() throws Exception {
	/* wait until this request has been serviced */
        int avail = 0;
        // Polls every millisecond, with no time limit, until the target has put any bytes in the
        // input stream; it leaves only on data, termination or an interrupt of the sleep.
        while (true) {
            synchronized (terminated) {
                if (terminated) {
                    throw new TerminateException();
                }
                avail = inStrm.available();
                if (avail != 0) {
                    break;
                }
            }

            Thread.sleep(1);
        }
        //end  wait

	byte [] buffer = new byte[avail]; //for this one response

	// The reply buffer is sized to the bytes available when polling stopped, and one read fills it
	// as the whole response.
	synchronized (terminated) {
	    if (terminated) {
		throw new TerminateException();
	    }
	    inStrm.read(buffer);
	}

	return buffer;

    }

    /*
     *  ======== getPollRate ========
     */
    public int getPollRate() {
        int intValue;
        synchronized (pollRate) {
            intValue = pollRate;
        }
        return intValue;
    }

    /*
     *  ======== setPollRate ========
     */
    public void setPollRate(int pollRate) {
        // A new rate takes effect at each reader's next pass; a reader already sleeping keeps the
        // time it computed.
        synchronized (this.pollRate) {
            this.pollRate = pollRate;
        }
    }

    /*
     *  ======== setLogEnabled ========
     */
    public void setLogEnabled(int logId, boolean enabled) {
        synchronized (logEnabled) {
            // Takes effect at the next reader pass; LogReader checks it for each non-virtual log,
            // and StsReader checks the STS and CPU Load ids.
            logEnabled[logId] = enabled;
        }
    }

    /*
     *  ======== getLogEnabled ========
     */
    public boolean getLogEnabled(int logId) {
        boolean b;
        synchronized (logEnabled) {
            b = logEnabled[logId];
        }
        return b;
    }

    /*
    =========== Record ===========
    */
    public class Record {
    	
    	public byte[] bytes; /* the rest, just replicated */
    	/**
    	 * Starts as the raw target sequence number; retrieveLog adds the wrap adjustment before
    	 * writing it as 8 bytes at the front of bytes.
    	 */
    	long seqNum = -1;

	public Record(byte[] buffer, int offset, int targRecSize, long seqNum) {
    		this.seqNum = seqNum;
    		// Four bytes longer than the target record because the sequence number widens from 4
    		// to 8 bytes: the target's first 4 bytes are skipped and the rest copied from position
    		// 8, leaving 0 to 7 for the number. Example: targRecSize 32 gives a 36-byte array,
    		// with 28 bytes copied from offset+4 into positions 8 to 35.
    		bytes = new byte [targRecSize  + 4];

		int srcPos = offset + 4; /* skip over seq nums */
		int destPos = 8; /* provide for seq nums */
		int cpyLen = targRecSize - 4;
		System.arraycopy(buffer, srcPos, bytes, destPos, cpyLen);
    	}
    	
    	
    	/* just returns the sequence number */
    	public long getSeqNum() { return seqNum; }
    }

    /**
     * Thrown by sendRequest and readResponse once terminated is set; each reader's run catches it
     * and ends its thread.
     */
    public static class TerminateException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /*
     *  =============================================================================
     *  LogReader runnable class
     *  =============================================================================
     */
    public class LogReader implements Runnable {
	RtaMetaData meta;
	LogDecoder decoder;
	DataCollector dc;
	LinkedBlockingQueue<byte []> data;
	
	long [] maxSeqNum;  // highest sequence number previously read from this logger
	/**
	 * Added to every raw sequence number of a logger and grown by maxNum at each detected wrap, so
	 * numbers keep rising across wraps.
	 */
	long [] adjAmnt;
	long maxNum;
	
	public LogReader(RtaMetaData meta,
			 LogDecoder decoder,
			 DataCollector dc,
			 LinkedBlockingQueue<byte []> data) {
	    this.meta = meta;
	    this.decoder = decoder;
	    this.dc = dc;
	    this.data = data;
	    
	    this.maxSeqNum = new long[meta.getLoggerNames().length];
	    this.adjAmnt = new long[meta.getLoggerNames().length];
	    for (int i = 0; i < maxSeqNum.length; i++) {
		maxSeqNum[i] = 0;
		adjAmnt[i] = 0;
	    }
	    
	    // ISAs 85 and 40 use the smaller wrap amount; every other ISA uses the larger.
	    if (meta.getISA() != 85 && meta.getISA() != 40) {
		this.maxNum = 0xFFFFFFFEL;
	    }
	    else {
		this.maxNum = 0xFFFEL;
	    }
	} /* public LogReader() */
	
	public void run() {
	    RTAFactory.debugPrint("LogReader thread starting.");
		
	    CompareRecs comp = new CompareRecs();
	    int numLogs = meta.getLoggerNames().length;
	    
	    try {
		while(true) {
		    long begin = System.currentTimeMillis();
		    
		    // Checked once per pass; termination during a pass arrives instead as
		    // TerminateException from retrieveData.
		    if (dc.terminated) {
			RTAFactory.debugPrint("DataCollector.LogReader received termination, thread exiting.");
			return;
		    }
		    
		    //for each logger 
		    for(int i=0; i<numLogs; ++i) {
			if (!meta.getLog(i).virtualLog && DataCollector.this.getLogEnabled(i)) {
			    // A failed transfer or decode loses this pass of the log alone; polling goes on.
			    try {
				retrieveLog(meta.getLog(i), comp);
			    }
			    catch (IOException | RuntimeException e) {
				e.printStackTrace();
			    }
			}
		    }  /* for Loggers */
			
		    // Pass time counts toward the poll rate: a 120 ms pass at a 500 ms rate sleeps 380 ms,
		    // and a pass longer than the rate starts the next one at once.
		    long elapsed = System.currentTimeMillis() - begin;
		    if (elapsed < dc.getPollRate()) {
			Thread.sleep(dc.getPollRate() - elapsed);
		    }
		}
	    }
	    catch (TerminateException e) {
		RTAFactory.debugPrint("DataCollector.LogReader received termination, thread exiting.");
		return;
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	} /* run */

	private void retrieveLog(RtaMetaData.Log log, CompareRecs comp) throws Exception {
	    RTAFactory.debugPrint("Retrieving " + log.name + " log...");

	    int hostRecSize = meta.getRecordSize(log.hostId);
	    Record[] recs = readRecords(log);
	    // A null from readRecords posts nothing and leaves maxSeqNum and adjAmnt as they were.
	    if (recs == null) {
		return;
	    }
	    if (recs.length == 0) {
		RTAFactory.debugPrint("Done retrieving " + log.name + " log, no records to post.");
		return;
	    }
	    
	    /* adjust the sequence numbers, taking wrap-around into account */
	    boolean detectedWrap = false;
	    long newMax = maxSeqNum[log.hostId];
	    // Example with maxNum 0xFFFE (65534), maxSeqNum 65530 and adjAmnt 0: a raw 3 is below
	    // 65530, so it becomes 65537, newMax becomes 65537 and adjAmnt 65534; next pass a raw 5
	    // becomes 65539 and shows no wrap.
	    for(int i=0; i<recs.length; ++i) {
		recs[i].seqNum += adjAmnt[log.hostId];
		if (recs[i].seqNum < maxSeqNum[log.hostId]) {
		    detectedWrap = true;
		    recs[i].seqNum += maxNum;
		}
		if (recs[i].seqNum > newMax) {
		    newMax = recs[i].seqNum;
		}
	    }
	    maxSeqNum[log.hostId] = newMax;
	    // adjAmnt grows by maxNum at most once per pass, however many records wrapped.
	    if (detectedWrap) {
		adjAmnt[log.hostId] += maxNum;
	    }
	    
	    // Sorting comes after the adjustment, so records read before and after a wrap, or in
	    // separate transfers, leave in sequence order.
	    Arrays.sort(recs, comp);
	    
	    int receiveBufferHeaderSize = 8;
	    
	    // An 8-byte header then one hostRecSize slot per record. Example: 3 records of 36 bytes
	    // give 116 bytes, with 108 written as the payload size.
	    int bufferSize = (recs.length * hostRecSize) + receiveBufferHeaderSize;
	    byte[] sortedBuffer = new byte[bufferSize];
	    int start = 0;
	    
	    for (int k = 0; k < recs.length; k++) {
		Record rec = recs[k];
		decoder.encodeBytes(rec.bytes, 0, rec.seqNum, 8);	    /* store the seq at the header */
		start = receiveBufferHeaderSize + (k * hostRecSize);
		// Copies hostRecSize bytes of rec.bytes, so the host record size must not exceed
		// targRecSize + 4.
		System.arraycopy(rec.bytes, 0, sortedBuffer, start, hostRecSize);   /* copy in the resized record */
	    }
	    
	    /* write the header: logger id and payload size */
	    decoder.encodeBytes(sortedBuffer, 0, log.hostId, 4);
	    decoder.encodeBytes(sortedBuffer, 4, sortedBuffer.length - receiveBufferHeaderSize, 4);	    

	    RTAFactory.debugPrint("Done retrieving " + log.name + " log, posting " + recs.length + " records (" + sortedBuffer.length + " bytes).");
	    //add to data queue
	    data.put(sortedBuffer); 
	} /* retrieveLog */

	private Record[] readRecords(RtaMetaData.Log log) throws Exception {
	    int targRecSize = meta.getMetaData().getRecordSize(log.hostId);
	    Vector<Record> records = new Vector<Record>(log.numRecs);
	    
	    // The log's reads describe how to read it

	    for(int j=0; j<log.reads.length; ++j) {
		byte [] buffer = null;

		RTAFactory.debugPrint("LogReader - Reading " + log.name + " log at addr: 0x" + Long.toHexString(log.reads[j].address) + " numRecs: " + log.reads[j].numRecs + " (transfer " + (j + 1) + " of " + log.reads.length + ").");
		// One request per entry in log.reads, asking the target to run getlog on that address and
		// record count; records from all transfers are gathered before any are returned.
		buffer = dc.retrieveData(true, meta.getlog, log.reads[j].address, log.reads[j].numRecs);
		
		if (buffer == null) {
		    return null;
		}

		RTAFactory.debugPrint("LogReader - Received " + buffer.length + " bytes from " + log.name + " log.");

		// Steps through the reply in target-record strides; a slot whose sequence number equals
		// the decoder's empty marker holds no record and is skipped, so the result can be empty.
		for (int k = 0; k < buffer.length; k += targRecSize) {
		    long seqNum = decoder.getDecoder().getSeqNum(buffer, k);
		    if (seqNum != decoder.getDecoder().getEmptyRecSeqNum()) {
			Record rec = new Record(buffer, k, targRecSize, seqNum);
			records.add(rec);
		    }
		}  /* for k in buffer */
	    }
	    
	    return records.toArray(new Record[0]);
	} /* readRecords */
	
    }

    /*
     *  =============================================================================
     *  StsReader runnable class
     *  =============================================================================
     */
    public class StsReader implements Runnable {
	RtaMetaData meta;
	LogDecoder decoder;
	DataCollector dc;
	LinkedBlockingQueue<byte []> data;
        /**
         * Counts CPU Load packets from 1; each logLoad call uses the current value and then
         * increments it.
         */
        long cpuLoadSeqNum;
	/**
	 * Counts STS entries from 1 across all passes; every object in every STS packet takes the next
	 * value.
	 */
	long stsSeqNum;
        RtaMetaData.Log cpuLoadLog;
        RtaMetaData.Log stsLog;
	MetaData.Sts [] stsObjs = null;
	
	public StsReader(RtaMetaData meta,
			 LogDecoder decoder,
			 DataCollector dc,
			 LinkedBlockingQueue<byte []> data) {
	    this.meta = meta;
	    this.decoder = decoder;
	    this.dc = dc;
	    this.data = data;
	    this.cpuLoadSeqNum = 1;
	    this.stsSeqNum = 1L;
	    this.cpuLoadLog = meta.getLogByName("CPU Load");
	    this.stsLog = meta.getLogByName("STS");
	    stsObjs = meta.getStsObjects();
	} /* public StsReader() */
	
	public void run() {
	    RTAFactory.debugPrint("StsReader thread starting.");
	    
	    try {
		while(true) {
		    long begin = System.currentTimeMillis();
		    
		    if (dc.terminated) {
			RTAFactory.debugPrint("DataCollector.LogReader received termination, thread exiting.");
			return;
		    }

		    // The STS logger id is looked up by name on every pass, and its enabled flag gates the
		    // whole transfer, CPU load included.
		    int stsLogId = meta.getLogByName("STS").hostId; /* my logger */
		    if (DataCollector.this.getLogEnabled(stsLogId)) {
			// As in LogReader, a failed pass does not end polling.
			try {
			    retrieveSts();
			}
			catch (IOException | RuntimeException e) {
			    e.printStackTrace();
			}
		    }
			
		    long elapsed = System.currentTimeMillis() - begin;
		    if (elapsed < dc.getPollRate()) {
			Thread.sleep(dc.getPollRate() - elapsed);
		    }
		}
	    }
	    catch (TerminateException e) {
		RTAFactory.debugPrint("DataCollector.StsReader received termination, thread exiting.");
		return;
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	} /* run */

	private void retrieveSts() throws Exception {
	    long stsBase = meta.getStsBase();
	    RTAFactory.debugPrint("StsReader - Requesting " + stsObjs.length + " STS objects at 0x" + Long.toHexString(stsBase));
	    // One request covers every STS object; the reply is read as 12 bytes per object, in
	    // stsObjs order.
	    byte[] buffer = dc.retrieveData(true, meta.getsts, stsBase, stsObjs.length);
	    RTAFactory.debugPrint("StsReader - Received " + buffer.length + " bytes of STS logs");
	
	    /* each STS object gets an id and a sequence number in front of its 12 data bytes */
	    int bufferSize = (stsObjs.length * StsRecord.stsSize) + 8;
	    // The loop writes 20 bytes per object after the 8-byte header, so StsRecord.stsSize must
	    // be at least 20.
	    byte[] adjBuffer = new byte[bufferSize];
	    int offset = 0;
	    int size = 4;

	    decoder.encodeBytes(adjBuffer, offset, stsLog.hostId, size);
	    offset += size;
	    decoder.encodeBytes(adjBuffer, offset, bufferSize - 8, size);
	    offset += size;

	    int cpuLogId = meta.getLogByName("CPU Load").hostId;

	    for(int i=0; i<stsObjs.length; ++i) {
		MetaData.Sts sts = stsObjs[i];
		// A CPU load object goes out twice: as its own CPU Load packet when that log is enabled,
		// and always as an entry in the STS packet.
		if (sts.isCpuLoad) {
		    if (DataCollector.this.getLogEnabled(cpuLogId)) {
			logLoad(buffer, (i * 12));
		    }
		}
		decoder.encodeBytes(adjBuffer, offset, stsObjs[i].hostId, size);
		offset += size;

		decoder.encodeBytes(adjBuffer, offset, this.stsSeqNum, size);
		this.stsSeqNum += 1; 
		offset += size;

		System.arraycopy(buffer, (i * 12), adjBuffer, offset, 12);
		offset += 12;
	    }

	    // Posted after any CPU Load packets of the same pass, so those reach the queue first.
	    data.put(adjBuffer);
	} /* retrieveSts */


	private void logLoad(byte[] buffer, int start) throws Exception {
	    // Logger id and payload size 16, then the sequence number and the object's 12 data bytes.
	    int bufferSize = 24; /* 4 + 4 + 4 + 12 */
	    byte[] adjBuffer = new byte[bufferSize];
	    int offset = 0;
	    int size = 4;
	    
	    decoder.encodeBytes(adjBuffer, offset, this.cpuLoadLog.hostId, size);
	    offset += size;
	    decoder.encodeBytes(adjBuffer, offset, bufferSize - 8, size);
	    offset += size;
	    decoder.encodeBytes(adjBuffer, offset, this.cpuLoadSeqNum, size);
	    this.cpuLoadSeqNum += 1;
	    offset += size;

	    System.arraycopy(buffer, start, adjBuffer, offset, 12);
	    data.put(adjBuffer);
	}
	
    }
}
