package com.ti.bios.rta;

import com.ti.dvt.rta.interfaces.IDecoder;

import ti.bios.rta.Record;

/**
 * Wrapper class adapting a ti.bios.rta.Record to IDecoder.LogEvent
 */
public class LogRecord implements IDecoder.LogEvent
{
    Record record;

    public LogRecord(Record rec) {
        record = rec;
    }

    // from IDecoder.LogEvent
    // returns a string that contains the argument info
    public String lookupArgStr(int argIndex) {
        return null;
    }

    // from IDecoder.LogEvent
    public int getEventID() {
        return 0;
    }

    // from IDecoder.LogEvent
    public String getEventName() {
        return null;
    }

    // from IDecoder.LogEvent
    public int getModuleID() {
        return 0;
    }

    // from IDecoder.LogEvent
    public String getModuleName() {
        return null;
    }

    // delegates to ti.bios.rta.Record
    public long[] getArgs() {
        return record.getArgs();
    }

    // delegates to ti.bios.rta.Record
    public long getSequenceNum() {
        return record.getSequenceNum();
    }

    // delegates to ti.bios.rta.Record
    public String getFormatString() {
        return record.getFormatString();
    }

    // delegates to ti.bios.rta.Record
    public String getFormattedMsg() {
        return record.getFormattedMsg();
    }

    // delegates to ti.bios.rta.Record
    public int getRawByteSize() {
        return record.getRawByteSize();
    }

    // delegates to ti.bios.rta.Record
    public long getTimestamp() {
        return record.getTimestamp();
    }

    // delegates to ti.bios.rta.Record
    public void print() {
        record.print();
    }
}
