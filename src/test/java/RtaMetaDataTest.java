/*
 * Tests the metadata a server reads from the loaded program: the logger list with types and record
 * sizes, the timestamp option, byte order by ISA, the target reads planned for each log buffer,
 * and symbol lookups. Each test loads its own named program, the sample plus override lines, and
 * takes the server's metadata object.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.bios.rta.RtaMetaData;
import com.ti.bios.rta.SymbolTable;
import com.ti.dvt.rta.interfaces.IMetaData.LoggerType;

import java.util.List;

import org.junit.jupiter.api.Test;

class RtaMetaDataTest {

    static RtaMetaData meta(String name, List<String> program) throws Exception {
        return (RtaMetaData) Board.server(Board.load(name, program)).getMetaDataObject();
    }

    /** Each log's reads start at its buffer, follow on, fit the 64-byte frame and end at its end. */
    static void assertReadsCoverBuffers(RtaMetaData meta) {
        // Checks the first two logs: each read must start where the last one ended, cover at most
        // 64 bytes of 16-byte rows, and together reach buf + 128, so two reads of 4 rows cover 0
        // to 64 and 64 to 128.
        for (int i = 0; i < 2; i++) {
            RtaMetaData.Log log = meta.getLog(i);
            long next = meta.getSymbolTable().getSymbolValue(log.name + "$buf");
            for (RtaMetaData.TargetRead read : log.reads) {
                assertEquals(next, read.address);
                assertTrue(read.numRecs * 16 <= 64);
                next += read.numRecs * 16;
            }
            assertEquals(meta.getSymbolTable().getSymbolValue(log.name + "$buf") + 128, next);
        }
    }

    @Test
    void loggersAreTheProgramsLogsThenCpuLoadAndSts() throws Exception {
        RtaMetaData meta = meta("meta", Board.sample());
        String[] names = {"LOG_system", "trace", "CPU Load", "STS"};
        LoggerType[] types = {LoggerType.System, LoggerType.Printf, LoggerType.Load, LoggerType.Stats};
        int[] sizes = {20, 20, 16, 20};
        assertArrayEquals(names, meta.getLoggerNames());
        for (int i = 0; i < names.length; i++) {
            assertEquals(i, meta.lookupLoggerId(names[i]));
            assertEquals(types[i], meta.lookupLoggerType(names[i]));
            assertEquals(sizes[i], meta.getRecordSize(i));
        }
        // An unknown logger name gives -1.
        assertEquals(-1, meta.lookupLoggerId("missing"));
        assertEquals("false", meta.getNode("supportsTimestamp"));
        assertFalse(meta.isBigEndian());
        // LOG_system's 128-byte buffer in reads of at most 64 bytes takes two reads.
        assertEquals(2, meta.getLog(0).reads.length);
        assertReadsCoverBuffers(meta);
    }

    @Test
    void timestampsMakeTheRecordTwoRowsLong() throws Exception {
        // Defining RTA_timestamp turns timestamps on: the LOG_system record grows from 20 to 36
        // bytes while CPU Load stays 16, and the reads must still cover each buffer.
        RtaMetaData meta = meta("timestamps", Board.sample("symbol RTA_timestamp 0x80005000"));
        assertEquals("true", meta.getNode("supportsTimestamp"));
        assertEquals(36, meta.getRecordSize(0));
        assertEquals(16, meta.getRecordSize(2));
        assertReadsCoverBuffers(meta);
    }

    @Test
    void isa55IsBigEndian() throws Exception {
        // The sample's ISA is 0x64, little-endian; the override line makes it 0x55, which must
        // read as big-endian.
        assertTrue(meta("c55", Board.sample("isa 0x55")).isBigEndian());
    }

    @Test
    void symbolTableFindsNamesAtAnAddress() throws Exception {
        SymbolTable symbols = meta("symbols", Board.sample()).getSymbolTable();
        assertArrayEquals(new String[] {"audioSwiFxn"}, symbols.lookupFuncName(0x80000300L));
        // Two symbols at one address both come back, in the program file's order; 4 bytes on there
        // is none, and the answer is an empty array.
        assertArrayEquals(new String[] {"LOG_system", "RTA_logTable"}, symbols.lookupDataSymbol(0x80002100L));
        assertEquals(0, symbols.lookupDataSymbol(0x80002104L).length);
        assertEquals(0x80000100L, symbols.getSymbolValue("BIOS_start"));
        // A missing symbol gives -1.
        assertEquals(-1, symbols.getSymbolValue("RTDX_HPONLY"));
        assertEquals(0x64, symbols.getISA());
    }
}
