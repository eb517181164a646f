/*
 * Decodes the packets the data collector posts, choosing the decoding by logger name: CPU Load and
 * STS packets are parsed here, and every other logger goes to the wrapped Decoder with its field
 * offsets shifted for the 8-byte sequence number. STS parsing updates the shared MetaData.Sts
 * objects and CPU load parsing keeps the smallest idle-loop value seen, so results depend on which
 * packets were decoded before. encodeBytes and decodeBytes pass straight through to the wrapped
 * Decoder.
 */
package com.ti.bios.rta;

import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IDecoder;

import ti.bios.rta.Decoder;
import ti.bios.rta.MetaData;
import ti.bios.rta.Record;

import xdc.rta.IOFReader;

/*
 *  ======== LogDecoder ========
 */
public class LogDecoder implements IDecoder {

    private Decoder dec;
    private RtaMetaData meta;
    /**
     * -1 until the first CPU load record; afterwards the smallest idle-loop value seen so far.
     */
    private long minIdleLoop;

    /* LogDecoder
     * @param session
     * @param meta
     */
    public LogDecoder(DebugSession session, RtaMetaData meta, IOFReader ofReader) {
    	minIdleLoop = -1;
    	this.meta = meta;
        dec = new Decoder(meta.getMetaData(), meta.getSymbolTable(), ofReader);

        /* fiddle with locations of various fields now that we have sequence numbers */
        dec.SEQNUM_SZ = 8;
        // The sequence number now fills 8 bytes at offset 0, as LogReader writes it, so each later
        // field moves 4 bytes further in.
        dec.SEQNUM_OF = 0;
        dec.ARG1_OF += 4;
        dec.ARG2_OF += 4;
        dec.ARG3_OF += 4;
        dec.TL_OF += 4;
        dec.TH_OF += 4;
    }

    public Decoder getDecoder() {
        return dec;
    }

    /**
     * Decode a central data buffer record.
     */
    public LogEvent decode(int logId, byte[] buffer, int offset) throws InsufficientDataException
    {
        // Matched on the logger name, so only a logger named exactly CPU Load or STS gets those
        // decodings.
        if (meta.getLoggerNames()[logId].equals("CPU Load")) {
            return decodeCpuLoad(buffer, offset);
        }
        else if (meta.getLoggerNames()[logId].equals("STS")) {
        	return decodeSts(buffer, offset);
        }
        else {
            Record rec = dec.decode(logId, buffer, offset);
            return new LogRecord(rec);
        }
    }

    /**
     * decode a CPU load buffer
     * @param buffer
     * @param start
     * @return
     */
    private CpuLoadRecord decodeCpuLoad(byte[] buffer, int start) {
        long seqNum, loopCount, totalTime, curMinIdleLoop;
        int offset = start;
        int size = 4;
        // Expects start at the sequence number, followed by the three words logLoad copied from
        // the STS object, each read as 4 signed bytes.
        seqNum      = dec.decodeBytes(buffer, offset, size, true);
        offset += size;
        loopCount   = dec.decodeBytes(buffer, offset, size, true);
        offset += size;
        totalTime   = dec.decodeBytes(buffer, offset, size, true);
        offset += size;
        curMinIdleLoop        = dec.decodeBytes(buffer, offset, size, true);

        /* STS stores as negative */
        totalTime *= -1;
        curMinIdleLoop *= -1;

        if (minIdleLoop == -1 || curMinIdleLoop < minIdleLoop) {
            /* use the current minimum as calculated by the STS object. */
            minIdleLoop = curMinIdleLoop;
        }

        /* calculate percent busy and percent idle */
        double percentBusy = 1 - ((double) loopCount * (double) minIdleLoop / (double) totalTime);
        // Example: loop count 50, minimum idle loop 100 and total time 10000 give 1 - 5000/10000 =
        // 0.5, so a load of 50 after scaling and flooring.
        percentBusy *= 100;
        percentBusy = Math.floor(percentBusy);
        long load = (long)percentBusy;

        CpuLoadRecord rec = new CpuLoadRecord();
        rec.seqNum = seqNum;
        rec.load = load;
        return rec;
    }

    /**
     * decode an STS buffer
     * @param buffer
     * @param start
     * @return
     */
    private StsRecord decodeSts(byte[] buffer, int start) {
        long seqNum, count, total, max;
        int offset = start;
        int size = 4;
        int id = (int) dec.decodeBytes(buffer, offset, size, true);
        offset += size;
        seqNum = dec.decodeBytes(buffer, offset, size, true);
        offset += size;
        count = dec.decodeBytes(buffer, offset, size, true);
        offset += size;
        total = dec.decodeBytes(buffer, offset, size, true);
        offset += size;
        max = dec.decodeBytes(buffer, offset, size, true);

        // id indexes the shared STS object array directly, so the result reflects every earlier
        // packet decoded for that object.
        MetaData.Sts sts = meta.getStsObjects()[id];
        if (sts.isCpuLoad) {
            /* CPU LOAD: we want the numbers replaced, not appended */ 
            sts.count = count;
            sts.total = -1 * total;
            sts.max = -1 * max;
        }
        else {
            /* Regular stuff we just append */
            sts.count += count;
            // Accumulating into the shared object means decoding the same packet twice counts it
            // twice.
            sts.total += total;

            if (max > sts.max) {
                sts.max = max;
            }
        }

        StsRecord rec = new StsRecord(this.meta);
        rec.id = id;
        rec.seqNum = seqNum;
        rec.count = sts.count;
        rec.total = sts.total;
        rec.max = sts.max;
        return rec;
    }
    
    public long decodeBytes(byte[] buf, int off, int sz, boolean signed) {
        return dec.decodeBytes(buf, off, sz, signed);
    }

    public void encodeBytes(byte[] buffer, int offset, long value, int size) {
        dec.encodeBytes(buffer, offset, value, size);
    }

}
