package com.ti.bios.rta;

import com.ti.dvt.rta.interfaces.IDecoder;

/**
 * Holds a CPU load value together with its sequence number.<br><br>
 * 
 * Implements IDecoder.LogEvent:<br>
 * <li>getFormatString() - returns the msg "CPU Load: %d"</li>
 * <li>getFormattedMsg() - returns "CPU Load: " + load</li>
 * <li>getTimestamp() - returns the sequence number to determine order</li>
 * <li>getRawByteSize() - returns cpuLoadSize</li>
 * <li>print() - prints the message along with it's sequence number</li>
 * 
 *
 */
public class CpuLoadRecord implements IDecoder.LogEvent {
	
	public long seqNum;
    public long load;
	/**
	 * Static and mutable, so a change applies to every record.
	 */
	public static int cpuLoadSize = 16;
	
	public CpuLoadRecord() {}
	
	public String getFormatString() {
		return "CPU Load: %d";
	}

	public String getFormattedMsg() {
		return "CPU Load: " + load;
	}

	public long getSequenceNum() {
		return seqNum;
	}

	/**
	 * One array per record. Each getArgs() call overwrites and returns the same array.
	 */
	long[] args = new long[1];
	public long[] getArgs() {
		args[0] = load;
		return args;
	}
	
	/**
	 * Ordering by timestamp therefore orders by sequence number.
	 */
	public long getTimestamp() {
		return getSequenceNum();
	}

	public int getRawByteSize() {
		return cpuLoadSize;
	}

	public void print() {
		System.out.println("#" + seqNum + ": " + getFormattedMsg());
	}

	public String lookupArgStr(int index) {
		return null;
	}

	public int getEventID() {
		return 0;
	}

	public String getEventName() {
		return null;
	}

	public int getModuleID() {
		return 0;
	}

	public String getModuleName() {
		return null;
	}

}
