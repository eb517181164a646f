package com.ti.bios.rta;

import com.ti.dvt.rta.interfaces.IDecoder;

/**
 * Statistics record for a single STS object.
 */
public class StsRecord implements IDecoder.LogEvent {
    RtaMetaData meta;

    public int id;
    public long seqNum;
    public long count;
    public long total;
    public long max;

    /**
     * Raw byte size of one STS record. RtaMetaData.getRecordSize returns this for the "STS" log.
     */
    public static int stsSize = 20;

    public StsRecord(RtaMetaData meta) {
        this.meta = meta;
    }


    public void print() {
        System.out.println("#" + seqNum + ": " + getFormattedMsg());
    }


    /* ID is an index into "getStsObjects" */
    public String getFormattedMsg() {
        // id must be a valid index into getStsObjects(), or this throws.
        StringBuffer sb = new StringBuffer();

        sb.append("STS ");
        sb.append(meta.getStsObjects()[id].name);
        sb.append(" count: ");
        sb.append(count);
        sb.append(" total: ");
        sb.append(total);
        sb.append(" max: ");
        sb.append(max);

        return sb.toString();
    }

    public long getSequenceNum() {
        return seqNum;
    }

    /*
     * Args are id, count, total and max, in that order.
     */
    long[] args = new long[4];
    /**
     * The same array is refilled and returned on every call, so a caller that keeps it will see
     * later values.
     */
    public long[] getArgs() {
	args[0] = id;
	args[1] = count;
	args[2] = total;
	args[3] = max;
        return args;
    }

    public String getFormatString() {
        return null;
    }

    /*
     * Returns the sequence number in place of a timestamp.
     */
    public long getTimestamp() {
	// STS records carry no timestamp, so the sequence number is what orders them.
	return getSequenceNum();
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

    /*
     * Arg 0 is converted to the STS object name; all other args
     * return null.
     */
    public String lookupArgStr(int argIndex) {
        switch (argIndex) {
      	    case 0:
		return meta.getStsObjects()[id].name;
            default:
                return null;
        }
    }

    public int getRawByteSize() {
        return stsSize;
    }
}
