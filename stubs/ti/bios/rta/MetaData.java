/*
 * Stand-in for the target-configuration library's configuration reader. It reads the program's
 * configuration through the symbol table alone: the RTA functions and trace mask, the logs from
 * RTA_logTable (RTA_logCount objects, 16 bytes apart, each named by the data symbol at it, with its
 * buffer at <name>$buf, <name>$buflen bytes long) and the statistics objects from RTA_stsTable
 * (RTA_stsCount objects of 12 bytes; IDL_busy is the CPU load object).
 */
package ti.bios.rta;

import xdc.rov.ISymbolTable;
import xdc.rov.TargetType;

public class MetaData {

    public static class TargetLog {
        public String name;
        public int hostId;
        public int numRecs;
        public boolean isPrintf;
        public long bufferAddr;
        public long bufferSize;
    }

    /** A statistics object: count, total and max words. */
    public static class Sts {
        public String name;
        public int hostId;
        public boolean isCpuLoad;
        public long count;
        public long total;
        public long max;
    }

    public long getlog;
    public long getsts;
    public long readblk;
    public long writeword;
    public long traceMaskAddr;
    public boolean supportsTimestamp;

    private ISymbolTable symTab;
    private TargetLog[] logs;
    private Sts[] stsObjs;

    public MetaData(ISymbolTable symTab) {
        this.symTab = symTab;
        getlog = symTab.getSymbolValue("RTA_getlog");
        getsts = symTab.getSymbolValue("RTA_getsts");
        readblk = symTab.getSymbolValue("RTA_readblk");
        writeword = symTab.getSymbolValue("RTA_writeword");
        traceMaskAddr = symTab.getSymbolValue("RTA_traceMask");
        supportsTimestamp = symTab.getSymbolValue("RTA_timestamp") != -1;

        long logTable = symTab.getSymbolValue("RTA_logTable");
        logs = new TargetLog[(int) symTab.getSymbolValue("RTA_logCount")];
        for (int i = 0; i < logs.length; i++) {
            TargetLog log = new TargetLog();
            log.name = symTab.lookupDataSymbol(logTable + 16 * i)[0];
            log.hostId = i;
            log.bufferAddr = symTab.getSymbolValue(log.name + "$buf");
            log.bufferSize = symTab.getSymbolValue(log.name + "$buflen");
            log.numRecs = (int) (log.bufferSize / getRecordSize(i));
            log.isPrintf = !log.name.equals("LOG_system");
            logs[i] = log;
        }

        stsObjs = new Sts[(int) symTab.getSymbolValue("RTA_stsCount")];
        for (int i = 0; i < stsObjs.length; i++) {
            Sts sts = new Sts();
            sts.name = symTab.lookupDataSymbol(getStsBase() + 12 * i)[0];
            sts.hostId = i;
            sts.isCpuLoad = sts.name.equals("IDL_busy");
            stsObjs[i] = sts;
        }
    }

    public String[] getLoggerNames() {
        String[] names = new String[logs.length];
        for (int i = 0; i < logs.length; i++) {
            names[i] = logs[i].name;
        }
        return names;
    }

    public TargetLog getLog(int logId) {
        return logs[logId];
    }

    /** The statistics objects; the same objects on every call. */
    public Sts[] getStsObjects() {
        return stsObjs;
    }

    public long getStsBase() {
        return symTab.getSymbolValue("RTA_stsTable");
    }

    /** Sequence number, two args and format address; with timestamps, two words and 8 unused bytes more. */
    public int getRecordSize(int logId) {
        return supportsTimestamp ? 32 : 16;
    }

    public int getISA() {
        return symTab.getISA();
    }

    private boolean hasWideChars() {
        return getISA() == 0x55 || getISA() == 0x28;
    }

    public int getWordSize() {
        return hasWideChars() ? 2 : 4;
    }

    public int getBitsPerChar() {
        return hasWideChars() ? 16 : 8;
    }

    public TargetType.Endianess getEndianess() {
        return getISA() == 0x55 ? TargetType.Endianess.BIG : TargetType.Endianess.LITTLE;
    }
}
