/*
 * Stand-in for the target-configuration library's record decoder. A record holds its sequence
 * number, arg1, arg2 and the address of its format string (4 bytes each), then, when the program
 * has timestamps, the timestamp's low and high words. The offsets are public so that a caller can
 * move them for its own layout.
 */
package ti.bios.rta;

import xdc.rov.ISymbolTable;
import xdc.rov.TargetType;
import xdc.rta.Formatter;
import xdc.rta.IOFReader;

public class Decoder {

    public int SEQNUM_SZ = 4;
    public int SEQNUM_OF = 0;
    public int ARG1_OF = 4;
    public int ARG2_OF = 8;
    public int ARG3_OF = 12;
    public int TL_OF = 16;
    public int TH_OF = 20;

    private MetaData meta;
    private IOFReader ofReader;

    /** The formatter is handed its symbol table by the caller, so symTab is not kept here. */
    public Decoder(MetaData meta, ISymbolTable symTab, IOFReader ofReader) {
        this.meta = meta;
        this.ofReader = ofReader;
    }

    /** Reads sz bytes at off in the target's byte order. */
    public long decodeBytes(byte[] buf, int off, int sz, boolean signed) {
        boolean big = meta.getEndianess() == TargetType.Endianess.BIG;
        long value = 0;
        for (int i = 0; i < sz; i++) {
            int b = buf[off + (big ? i : sz - 1 - i)] & 0xFF;
            value = (value << 8) | b;
        }
        if (signed && sz < 8) {
            int unused = 64 - 8 * sz;
            value = (value << unused) >> unused;
        }
        return value;
    }

    /** Writes the low size bytes of value at offset in the target's byte order. */
    public void encodeBytes(byte[] buffer, int offset, long value, int size) {
        boolean big = meta.getEndianess() == TargetType.Endianess.BIG;
        for (int i = 0; i < size; i++) {
            buffer[offset + (big ? size - 1 - i : i)] = (byte) (value >> (8 * i));
        }
    }

    /** The 4-byte sequence number of the target record at off. */
    public long getSeqNum(byte[] buf, int off) {
        return decodeBytes(buf, off, 4, false);
    }

    /** The sequence number of a log slot that holds no record. */
    public long getEmptyRecSeqNum() {
        return 0xFFFFFFFFL;
    }

    public Record decode(int logId, byte[] buf, int off) {
        long seqNum = decodeBytes(buf, off + SEQNUM_OF, SEQNUM_SZ, false);
        long[] args = {
            decodeBytes(buf, off + ARG1_OF, 4, true),
            decodeBytes(buf, off + ARG2_OF, 4, true)
        };
        String fmt = ofReader.findString(decodeBytes(buf, off + ARG3_OF, 4, false));
        long timestamp = seqNum;
        if (meta.supportsTimestamp) {
            timestamp = (decodeBytes(buf, off + TH_OF, 4, false) << 32)
                | decodeBytes(buf, off + TL_OF, 4, false);
        }
        int size = meta.getRecordSize(logId) - 4 + SEQNUM_SZ;
        return new Record(seqNum, args, fmt, Formatter.format(fmt, args), timestamp, size);
    }
}
