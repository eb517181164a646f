/*
 * Maps eleven named trace levels to bit positions in a 16-bit mask and reads or sets each level's
 * runtime state. A static table ties each name to its bit. Each instance holds one BitSet:
 * updateFromBitSet swaps in the caller's set by reference and toBitSet returns it, so
 * setLevelStatus edits that same object.
 */
package com.ti.bios.rta;

import com.ti.dvt.rta.interfaces.ILogConfig;

import java.util.BitSet;
import java.util.HashMap;

/**
 * Used to convert log event configuration between what ROV needs and
 * what the target wants.
 */
public class TraceConfig implements ILogConfig {

    /**
     * Starts with all bits clear, so every level reads RUNTIME_OFF until a mask is supplied.
     */
    private BitSet bitMask = new BitSet(16);

    private static HashMap<String, Integer> levelToBit = new HashMap<String, Integer>();
    
    /**
     * This order sets what getLogLevels returns and what print walks, and each entry needs a key
     * in levelToBit.
     */
    private static String[] logLevels = {
        "SWI logs", "PRD logs", "CLK logs", "TSK logs",
        "SWI stats", "PRD stats", "PIP stats", "HWI stats",
        "TSK stats", "USER0 trace", "USER1 trace"
    };
    
    static {
	/* Logged events bits */
	levelToBit.put("SWI logs", new Integer(0));
	levelToBit.put("PRD logs", new Integer(1));
	levelToBit.put("CLK logs", new Integer(2));
	levelToBit.put("TSK logs", new Integer(3));
		
	/* Stats bits */
	levelToBit.put("SWI stats", new Integer(5));
	levelToBit.put("PRD stats", new Integer(6));
	levelToBit.put("PIP stats", new Integer(7));
	levelToBit.put("HWI stats", new Integer(8));
	levelToBit.put("TSK stats", new Integer(9));

	/* Trace bits */
	levelToBit.put("USER0 trace", new Integer(11));
	levelToBit.put("USER1 trace", new Integer(12));
    }

    public void updateFromBitSet(BitSet mask) {
        this.bitMask = mask;
    }

    public Status getLevelStatus(String level) {

        // An unknown level name gets null from the map, so intValue throws NullPointerException.
        int bitNum = levelToBit.get(level).intValue();
        
        if (bitMask.get(bitNum)) {
            return Status.RUNTIME_ON;
        }
        else {
            return Status.RUNTIME_OFF;
        }
    }

    public void setLevelStatus(String level, Status status) {
        
        int bitNum = levelToBit.get(level).intValue();
        
        if (status == Status.RUNTIME_ON) {
            bitMask.set(bitNum);
        }
        else if (status == Status.RUNTIME_OFF) {
            bitMask.clear(bitNum);
        }
        else {
            /* Any other status is unexpected; just print it. */
            System.out.println("Received unexpected status! " + status);
        }
    }
    
    public BitSet toBitSet() {
        return bitMask;
    }
    
    public String[] getLogLevels() {
        return logLevels;
    }
    
    public void print() {
        for (int i = 0; i < logLevels.length; i++) {
            // With only bit 0 set, the first line printed is "SWI logs = RUNTIME_ON".
            System.out.println(logLevels[i] + " = " + getLevelStatus(logLevels[i]));
        }
    }
}
