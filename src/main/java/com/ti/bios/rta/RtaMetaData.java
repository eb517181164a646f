package com.ti.bios.rta;

import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IMetaData;

import java.util.HashMap;

import ti.bios.rta.MetaData;

import xdc.rov.TargetType;

/**
 * Adapts BIOS MetaData to IMetaData. A logger id is an index into logs and logNames: the real logs
 * come first in config order, then "CPU Load" at length-2 and "STS" at length-1.
 */
public class RtaMetaData implements IMetaData {

    private MetaData meta;
    private SymbolTable symTab;
    private DebugSession session;

    private String[] logNames;
    private Log[] logs;

    public class TargetRead {
	public long address;
	public long numRecs;
    }

    public class Log {
	public String name;
	public int hostId;
	public int numRecs;
	public LoggerType dataType;
	public boolean virtualLog;
	public TargetRead[] reads;
    }

    public RtaMetaData(DebugSession session) {
	this.session = session;

	/* Create symbol table and target config objects */
	this.symTab = new SymbolTable(session);
	meta = new MetaData(symTab);

	// These addresses are copied once, when the object is built.
	this.getlog = meta.getlog;
	this.getsts = meta.getsts;
	this.readblk = meta.readblk;
	this.writeword = meta.writeword;
	this.traceMaskAddr = meta.traceMaskAddr;

	/* Compute the maximum transfer size for contiguous data so that
	 * the maximum RTDX packet size is never exceeded.
	 */
	long frameSize = symTab.getSymbolValue("RTA_toHost$framesize");
	long maxRtdxTxSize = frameSize * meta.getWordSize(); /* bytes */
	long maxTxRecords = maxRtdxTxSize / meta.getRecordSize(0);
	this.maxContiguousTxSize = maxTxRecords * meta.getRecordSize(0);

	int numRealLogs = meta.getLoggerNames().length;

	/* Collect all the logs from config.  Two are added artificially to
	   be STS/CPU Load, which need to look like logs but are gathered
	   in other ways. */
	logNames = new String[numRealLogs + 2];
	// Only the first numRealLogs slots are filled from config; the last two slots are set below.
	System.arraycopy(meta.getLoggerNames(), 0, logNames, 0, numRealLogs);

	/* Create the Log objects-- these are the friendlier IMetaData Log
	   objects, not the Log objects in meta. */
	logNameToObj = new HashMap<String, Log>();
	logs = new Log[numRealLogs + 2];
	for (int i = 0; i < numRealLogs; i++) {
	    Log log = new Log();
	    MetaData.TargetLog tLog = meta.getLog(i);
	    
	    log.name = tLog.name;
	    log.hostId = tLog.hostId;
	    log.numRecs = tLog.numRecs;
	    log.virtualLog = false;
	    log.dataType = tLog.isPrintf ?
		LoggerType.Printf : LoggerType.System;
	    logs[i] = log;
	    logNameToObj.put(log.name, log);

	    // This relies on maxContiguousTxSize, so that value must be computed above this loop.
	    computeTransfers(log, tLog.bufferAddr, tLog.bufferSize);
	}

	/* Add two artificial "logs" for CPU load and STS */
	Log log = new Log();

	log.virtualLog = true;
	log.dataType = LoggerType.Load; 
	log.name = "CPU Load";
	// hostId equals the array slot, so logs[hostId], getLog(hostId) and logNames[hostId] all refer
	// to the same log.
	log.hostId = logs.length - 2;
	logs[log.hostId] = log;
	logNames[log.hostId] = log.name;
	logNameToObj.put(log.name, log);

	log = new Log();
	log.virtualLog = true;
	log.name = "STS"; 
	log.hostId = logs.length - 1;
	log.dataType = LoggerType.Stats;
	logs[log.hostId] = log;
	logNames[log.hostId] = log.name;
	logNameToObj.put(log.name, log);
    }

    /**
     * Splits one log buffer into reads of at most maxContiguousTxSize bytes each. Example: a
     * 600-byte buffer with a 256-byte cap gives ceil(600/256) = 3 reads of 256, 256 and 88 bytes.
     * A zero-size buffer gives no reads.
     */
    private void computeTransfers(Log log, long bufferAddr, long bufferSize) {
	long bytesPerMau = getBitsPerChar() / 8;
	double numTransfers =
	    Math.ceil(  (double)bufferSize / maxContiguousTxSize );

	log.reads = new RtaMetaData.TargetRead[(int)numTransfers];
        
	RTAFactory.debugPrint(log.name + " log will require " + numTransfers +
			      " " + maxContiguousTxSize + "-byte transfers.");
	/* Fill in the startAddress and numRecs array */
	for(int m=0; m < numTransfers; m++) {
	    log.reads[m] = new RtaMetaData.TargetRead();
	    // The byte offset is converted to target addressable units. With 16-bit chars, read 1
	    // starts 256/2 = 128 units past bufferAddr.
	    log.reads[m].address = bufferAddr +
		((m * maxContiguousTxSize) / bytesPerMau);
        
	    long remaining = bufferSize - (m * maxContiguousTxSize);
        
	    long transferSize;
	    if(remaining > maxContiguousTxSize) {
		transferSize = maxContiguousTxSize;
	    }
	    else {
		transferSize = remaining;
	    }
        
	    /*
	     * numRecs does not include the 4 byte header so need to divide the
	     * user record size - not the record size that includes the header
	     */
	    log.reads[m].numRecs = transferSize / meta.getRecordSize(log.hostId);

	    /* If the timestamp is a separate word, count will be half
	     * the number of actual "rows", since we need to know how many
	     * records are in the buffer.
	     */
	    if (meta.supportsTimestamp) {
		log.reads[m].numRecs *= 2;
	    }
	}
    }

    public SymbolTable getSymbolTable() {
	return symTab;
    }

    public String getBIOSVersion() {
	return "BIOS_5.xx.xx.xx";
    }

    public int getBitsPerChar() {
	return meta.getBitsPerChar();
    }

    public int getEventArgSize() {
	return 4;
    }

    public String getFileName() {
        return session.symbol.getSymbolFileName();
    }
    
    public String[] getLogLevels() {
        TraceConfig c = new TraceConfig();
        return c.getLogLevels();
    }
    
    public String[] getEventNames() {
        return null;
    }
    
    public String[] getLoggerNames() {
        return logNames;
    }
    
    public String[] getModuleNames() {
        return null;
    }
    
    public String getNode(String tagName) {
	// The tag name is matched case-insensitively. Any other tag returns null.
	if (tagName.compareToIgnoreCase("supportsTimestamp") == 0) {
	    if (meta.supportsTimestamp) {
		return "true";
	    }

	    return "false";
	}

        return null;
    }

    /**
     * logId must be a valid slot. The two virtual logs return fixed sizes; real logs add 4 bytes
     * to the config size.
     */
    public int getRecordSize(int logId) {
	if (logNames[logId].equals("STS")) {
	    return StsRecord.stsSize;
	}
	else if (logNames[logId].equals("CPU Load")) {
	    return CpuLoadRecord.cpuLoadSize;
	}
	
	/* Need to add 4-bytes for the seqNum */
	return meta.getRecordSize(logId) + 4;
    }

    public String getTargetName() {
        return null;
    }
    
    public String getXDCVersion() {
        return "NA";
    }
    
    public boolean isBigEndian() {
	if (meta.getEndianess() == TargetType.Endianess.BIG) {
	    return true;
	}
        return false;
    }
    
    public int lookupEventId(String eventName) {
        return 0;
    }

    public String lookupEventModule(String eventName) {
        return null;
    }

    public String lookupEventMsg(String eventName) {
        return null;
    }

    /**
     * Linear, case-sensitive match on the name. It returns the first match, or -1 when the name is
     * absent.
     */
    public int lookupLoggerId(String loggerName) {

	for (int i = 0; i < this.getLoggerNames().length; i++) {
	    if (this.getLoggerNames()[i].compareTo(loggerName) == 0) {
		return i;
	    }
	}

	return -1;
    }

    public LoggerType lookupLoggerType(String loggerName) {
	
        int logId = this.lookupLoggerId(loggerName);
        return logs[logId].dataType;
    }
    
    public int lookupModuleId(String moduleName) {
        return 0;
    }

    public String lookupModuleLogger(String moduleName) {
        return null;
    }

    /*  BIOS Specific methods */

    public Log getLog(int logId) {
        return logs[logId];
    }

    /**
     * If two logs share a name, this map keeps the last one, while lookupLoggerId returns the
     * first.
     */
    public Log getLogByName(String logName) {
        return logNameToObj.get(logName);
    }

    /* hash table used for getLogByName(String name) */
    private HashMap<String, Log> logNameToObj = null;

    public int getISA() {
	return meta.getISA();
    }

    public MetaData.Sts[] getStsObjects() {
	return meta.getStsObjects();
    }

    public long getStsBase() {
	return meta.getStsBase();
    }

    public MetaData getMetaData() {
        return meta;
    }

    /* Maximum size of contiguous memory data transfer */
    private long maxContiguousTxSize;


    /* Target addresses copied from the BIOS metadata. */
    public long getlog;
    public long getsts;
    public long readblk;
    public long writeword;
    public long traceMaskAddr;

}
