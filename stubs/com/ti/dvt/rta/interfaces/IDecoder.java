/*
 * Stand-in for the analysis framework's decoder interface, which turns the collector's records
 * into log events.
 */
package com.ti.dvt.rta.interfaces;

public interface IDecoder {

    interface LogEvent {
        String lookupArgStr(int argIndex);

        int getEventID();

        String getEventName();

        int getModuleID();

        String getModuleName();

        long[] getArgs();

        long getSequenceNum();

        String getFormatString();

        String getFormattedMsg();

        int getRawByteSize();

        long getTimestamp();

        void print();
    }

    class InsufficientDataException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    LogEvent decode(int logId, byte[] buffer, int offset) throws InsufficientDataException;

    long decodeBytes(byte[] buf, int off, int sz, boolean signed);

    void encodeBytes(byte[] buffer, int offset, long value, int size);
}
