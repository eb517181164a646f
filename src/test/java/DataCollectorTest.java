/*
 * Tests the data collector that polls the simulated board's logs and serves them as one byte
 * stream of packets, each an 8-byte header of logger id and body length, 4 bytes each as
 * LogDecoder decodes them, followed by whole records. start() loads a program under the test's
 * name and keeps the session, server, collector and decoder in fields for the test to share.
 * Collector settings such as enabling or poll rate are made before runAsynch starts the target.
 * The tests cover reads that split a packet, sequence numbers past the 32-bit wrap, a disabled
 * logger, the poll rate and the RTDX message trace, and each ends by terminating the server.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.bios.rta.DataCollector;
import com.ti.bios.rta.LogDecoder;
import com.ti.bios.rta.RTAServer;
import com.ti.debug.engine.scripting.DebugSession;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataCollectorTest {

    /**
     * Logger ids in the metadata's order: LOG_system is 0, trace 1, CPU Load 2 and STS 3.
     */
    static final int TRACE = 1;
    static final int CPU_LOAD = 2;

    DebugSession session;
    RTAServer server;
    DataCollector dc;
    LogDecoder decoder;

    void start(String name, List<String> program) throws Exception {
        session = Board.load(name, program);
        server = Board.server(session);
        dc = (DataCollector) server.getDataCollectorObject();
        decoder = (LogDecoder) server.getDecoderObject();
    }

    long[] seqNums(byte[] records) throws Exception {
        // Trace records are 20 bytes, so a 40-byte body gives two sequence numbers, decoded at
        // offsets 0 and 20; a trailing part of a record would be dropped by the integer division.
        long[] seqNums = new long[records.length / 20];
        for (int i = 0; i < seqNums.length; i++) {
            seqNums[i] = decoder.decode(TRACE, records, 20 * i).getSequenceNum();
        }
        return seqNums;
    }

    @Test
    void packetsAreServedAsOneByteStream() throws Exception {
        start("stream", Board.sample());
        session.target.runAsynch();
        // Lets at least 100 bytes pile up before halting, so more than one packet is waiting.
        while (dc.available() < 100) {
            Thread.sleep(10);
        }
        session.target.halt();
        Thread.sleep(200);
        int waiting = dc.available();
        byte[] all = new byte[waiting];
        // A 3-byte read stops inside the first header and the next read carries on from there, so
        // packet bounds do not limit reads.
        dc.read(all, 0, 3);
        dc.read(all, 3, waiting - 3);
        assertEquals(0, dc.available());
        int packets = 0;
        int off = 0;
        // Walks the headers: each body must be a whole number of its logger's records, and off
        // moves on by 8 plus the body length; ending exactly at waiting shows no packet was left
        // partial.
        while (off < waiting) {
            int loggerId = (int) decoder.decodeBytes(all, off, 4, true);
            int numBytes = (int) decoder.decodeBytes(all, off + 4, 4, true);
            assertEquals(0, numBytes % server.getMetaDataObject().getRecordSize(loggerId));
            off += 8 + numBytes;
            packets++;
        }
        assertEquals(waiting, off);
        assertTrue(packets > 1);
        server.terminate();
    }

    @Test
    void wrappedSequenceNumbersComeOutAdjustedAndInOrder() throws Exception {
        // The given words replace the sample's at those addresses and put sequence numbers just
        // below 2^32 in the trace buffer.
        start("wrap", Board.sample(
            "word 0x80003080 0xFFFFFFFD 1 0 0x80004040", "word 0x80003090 0xFFFFFFFC 2 0 0x80004040",
            "word 0x800030A0 0xFFFFFFFF 0 0 0"));
        session.target.runAsynch();
        // The two records come out in ascending order, 0xFFFFFFFC before 0xFFFFFFFD; nextPacket
        // skips packets of other loggers.
        assertArrayEquals(new long[] {0xFFFFFFFCL, 0xFFFFFFFDL}, seqNums(Board.nextPacket(dc, decoder, TRACE)));
        // Reloading keeps the same session and collector, so what the collector learned from the
        // first records carries over to the reloaded ones, which are expected to continue at
        // 0xFFFFFFFE and 0xFFFFFFFF.
        Board.reload(session, "wrap", Board.sample(
            "word 0x80003080 1 3 0 0x80004040", "word 0x80003090 0 4 0 0x80004040",
            "word 0x800030A0 0xFFFFFFFF 0 0 0"));
        assertArrayEquals(new long[] {0xFFFFFFFEL, 0xFFFFFFFFL}, seqNums(Board.nextPacket(dc, decoder, TRACE)));
        server.terminate();
    }

    @Test
    void aDisabledLoggerIsNotPolled() throws Exception {
        start("disabled", Board.sample());
        // Turned off before the target runs, so trace is never read; none of the next seven
        // packets may be trace's.
        dc.setLogEnabled(TRACE, false);
        session.target.runAsynch();
        for (int i = 0; i < 7; i++) {
            byte[] header = new byte[8];
            dc.read(header, 0, 8);
            assertNotEquals(TRACE, decoder.decodeBytes(header, 0, 4, true));
            byte[] body = new byte[(int) decoder.decodeBytes(header, 4, 4, true)];
            dc.read(body, 0, body.length);
        }
        dc.setLogEnabled(TRACE, true);
        // The records were left on the target while the logger was off.
        assertArrayEquals(new long[] {0, 1, 2}, seqNums(Board.nextPacket(dc, decoder, TRACE)));
        server.terminate();
    }

    @Test
    void setPollRateChangesThePeriod() throws Exception {
        start("pollRate", Board.sample());
        // Set before running; the first nextPacket waits for a CPU load packet so timing starts at
        // a packet, then ten more must arrive within 2 s.
        dc.setPollRate(50);
        session.target.runAsynch();
        Board.nextPacket(dc, decoder, CPU_LOAD);
        long begin = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            Board.nextPacket(dc, decoder, CPU_LOAD);
        }
        // At the default 500 ms this takes 5 s.
        assertTrue(System.currentTimeMillis() - begin < 2000);
        server.terminate();
    }

    @Test
    void rtdxTraceLogsTheMessagesOfTheLink() throws Exception {
        // The property must be set while start builds the server, and is cleared in finally so
        // tests that follow run without the trace.
        System.setProperty("xdc.rta.rtdxTrace", "true");
        try {
            start("rtdxTrace", Board.sample());
        }
        finally {
            System.clearProperty("xdc.rta.rtdxTrace");
        }
        session.target.runAsynch();
        Board.nextPacket(dc, decoder, TRACE);
        server.terminate();
        // The trace file is read after terminate; each line begins with the channel name and a
        // colon, so both requests sent to the target and replies from it must be present.
        List<String> lines = Files.readAllLines(Paths.get("C:/rtdxTraceFileLogTest.txt"));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("RTA_fromHost$rtdx: ")));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("RTA_toHost$rtdx: ")));
    }
}
