/*
 * Tests how LogDecoder formats trace, CPU load and statistics records, using the decoder of a
 * server on the sample program so that format strings and symbol names come from that program.
 * records() packs rows of numbers into a byte buffer with the decoder's own encodeBytes, and each
 * test decodes that buffer one record at a time at the record size's stride, with logger ids 1, 2
 * and 3.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ti.bios.rta.LogDecoder;
import com.ti.dvt.rta.interfaces.IDecoder.LogEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LogDecoderTest {

    LogDecoder decoder;

    @BeforeEach
    void startDecoder() throws Exception {
        decoder = (LogDecoder) Board.server(Board.load("decoder", Board.sample())).getDecoderObject();
    }

    /** Records of 4-byte fields, but for the first field of each, which is firstSize bytes. */
    byte[] records(int firstSize, long[][] fields) {
        // All rows take the first row's field count: firstSize 8 with four fields gives 8 + 4 * 3
        // = 20 bytes, firstSize 4 with four fields 16, and with five fields 20.
        int size = firstSize + 4 * (fields[0].length - 1);
        byte[] buf = new byte[size * fields.length];
        for (int r = 0; r < fields.length; r++) {
            decoder.encodeBytes(buf, r * size, fields[r][0], firstSize);
            for (int f = 1; f < fields[r].length; f++) {
                decoder.encodeBytes(buf, r * size + firstSize + 4 * (f - 1), fields[r][f], 4);
            }
        }
        return buf;
    }

    @Test
    void printfRecordsAreFormattedFromTheProgram() throws Exception {
        // 8-byte sequence number, arg1, arg2, format string address
        byte[] buf = records(8, new long[][] {
            {0x100000002L, -42, 0x1f, 0x80004040L},
            {3, 0x80004100L, 0, 0x80004060L},
            {4, 0x80000300L, 0, 0x80004000L},
            {5, 0x80000304L, 0, 0x80004000L}});
        // The third and fourth records share a format string; 0x80000300 is audioSwiFxn's address,
        // so its name is printed, while 0x80000304 has no symbol and prints as a hex number.
        String[] messages = {"count = -42, flags = 0x1f", "state: running", "SWI: post audioSwiFxn",
                             "SWI: post 0x80000304"};
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], decoder.decode(1, buf, 20 * i).getFormattedMsg());
        }
        // The sequence number keeps all 8 bytes, above 32 bits too.
        assertEquals(0x100000002L, decoder.decode(1, buf, 0).getSequenceNum());
    }

    @Test
    void cpuLoadKeepsTheSmallestIdleLoop() throws Exception {
        // sequence number, idle loop count, total time and this minimum idle loop, the last two negative
        byte[] buf = records(4, new long[][] {
            {1, 1000, -200000, -150}, {2, 1000, -200000, -180}, {3, 1000, -200000, -100}});
        // The smallest minimum idle loop seen so far is kept: 180 after 150 leaves it at 150 and
        // the load stays 25, while 100 lowers it and the load becomes 50.
        long[] loads = {25, 25, 50};
        for (int i = 0; i < loads.length; i++) {
            LogEvent load = decoder.decode(2, buf, 16 * i);
            assertEquals(loads[i], load.getArgs()[0]);
            assertEquals("CPU Load: " + loads[i], load.getFormattedMsg());
        }
    }

    @Test
    void stsRecordsKeepRunningTotalsButTheCpuLoadObjectIsReplaced() throws Exception {
        // object id, sequence number, count, total, max
        byte[] buf = records(4, new long[][] {
            {1, 1, 5, 120, 40}, {1, 2, 5, 120, 30}, {0, 3, 1000, -200000, -150}, {0, 4, 900, -100000, -120}});
        // Object 1 adds up: count 5 + 5 = 10, total 120 + 120 = 240, max stays 40 since 30 is
        // smaller. Object 0 is replaced by each record, and its negative values print as their
        // magnitudes.
        String[] messages = {"STS audioSts count: 5 total: 120 max: 40",
                             "STS audioSts count: 10 total: 240 max: 40",
                             "STS IDL_busy count: 1000 total: 200000 max: 150",
                             "STS IDL_busy count: 900 total: 100000 max: 120"};
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], decoder.decode(3, buf, 20 * i).getFormattedMsg());
        }
    }
}
