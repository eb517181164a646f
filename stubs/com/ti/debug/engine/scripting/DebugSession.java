/*
 * Stand-in for a debugger session on a simulated target board. The target holds the loaded
 * program's memory and symbols (read through the Coff stand-in) and, while it runs, answers the
 * RTA requests the host writes on RTA_fromHost$rtdx with a reply on RTA_toHost$rtdx. A request is
 * 16 bytes in the target's byte order: needs-response flag (2 bytes on ISA 0x55, else 4), function
 * address, arg2, arg1. The functions, by the program's symbols:
 *   RTA_getlog(address, rows)      replies rows x 16 bytes, then marks each row empty
 *   RTA_getsts(address, objects)   replies objects x 12 bytes
 *   RTA_readblk(address, words)    replies words x 4 bytes
 *   RTA_writeword(address, value)  writes the word
 * A request written while the target is halted is answered once it runs again.
 */
package com.ti.debug.engine.scripting;

import com.ti.ccstudio.scripting.environment.ScriptingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ti.targets.omf.cof.Coff;

public class DebugSession {

    private static final String FROM_HOST = "RTA_fromHost$rtdx";
    private static final String TO_HOST = "RTA_toHost$rtdx";

    public final Options options = new Options();
    public final Target target = new Target();
    public final Memory memory = new Memory();
    public final Symbol symbol = new Symbol();

    private final String boardName;
    private final String name;
    private volatile Coff program = new Coff();
    private volatile String programFile;
    private volatile long pc;
    private boolean running;
    /** A request the target has not taken yet, with the stream that wrote it. */
    private record Request(RTDXOutputStream stream, byte[] message) {}

    private final LinkedList<Request> requests = new LinkedList<Request>();
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private PrintWriter rtdxLog;

    DebugSession(String boardName, String cpuName) {
        this.boardName = boardName;
        this.name = boardName + "/" + cpuName;
    }

    public String getName() {
        return name;
    }

    public String getBoardName() {
        return boardName;
    }

    public int getMajorISA() {
        return program.isa;
    }

    /** Closes the session: the target halts, and the debug server no longer finds it by name. */
    public void terminate() {
        target.halt();
        DebugServer.closeSession(name);
    }

    public class Options {
        /** The simulated target has no options to act on, so a setting changes nothing. */
        public void setBoolean(String option, boolean value) {
        }
    }

    public class Target {
        /** The simulated board needs no connection. */
        public void connect() {
        }

        public void reset() {
            setRunning(false);
        }

        public void runAsynch() {
            setRunning(true);
        }

        public void halt() {
            setRunning(false);
        }
    }

    public class Memory {
        /** Loads the program into a fresh memory and sets the PC to its entry point. */
        public void loadProgram(String file) throws IOException {
            Coff coff = new Coff();
            coff.parse(file);
            coff.close();
            synchronized (DebugSession.this) {
                program = coff;
                programFile = file;
                pc = coff.entry;
            }
        }

        public long readRegister(String register) throws ScriptingException {
            if (!register.equals("PC")) {
                throw new ScriptingException("No register " + register);
            }
            return pc;
        }

        /** The simulated target has one memory page, page 0. */
        public int getPage(int index) {
            return 0;
        }
    }

    public class Symbol {
        public long getAddress(String symbolName) throws ScriptingException {
            Long value = program.symbols.get(symbolName);
            if (value == null) {
                throw new ScriptingException("Symbol not found: " + symbolName);
            }
            return value;
        }

        public String lookupSymbol(int page, long addr) {
            String[] names = lookupSymbols(page, addr);
            return names.length > 0 ? names[0] : null;
        }

        /** The names of the symbols at the address, in the program file's order. */
        public String[] lookupSymbols(int page, long addr) {
            List<String> names = new ArrayList<String>();
            for (Map.Entry<String, Long> e : program.symbols.entrySet()) {
                if (e.getValue() == addr) {
                    names.add(e.getKey());
                }
            }
            return names.toArray(new String[0]);
        }

        public String getSymbolFileName() {
            return programFile;
        }
    }

    synchronized void setRtdxLog(PrintWriter log) {
        rtdxLog = log;
    }

    private void log(String channel, byte[] message) {
        if (rtdxLog != null) {
            StringBuilder line = new StringBuilder(channel + ":");
            for (byte b : message) {
                line.append(String.format(" %02x", b & 0xFF));
            }
            rtdxLog.println(line);
        }
    }

    synchronized void fromHost(RTDXOutputStream stream, String channel, byte[] message) {
        log(channel, message);
        if (channel.equals(FROM_HOST)) {
            requests.add(new Request(stream, message));
            serve();
        }
    }

    synchronized void drop(RTDXOutputStream stream) {
        requests.removeIf(request -> request.stream() == stream);
    }

    synchronized int toHostAvailable(String channel) {
        return channel.equals(TO_HOST) ? toHost.size() : 0;
    }

    synchronized int toHostRead(String channel, byte[] b, int off, int len) {
        if (!channel.equals(TO_HOST)) {
            return 0;
        }
        byte[] all = toHost.toByteArray();
        int n = Math.min(len, all.length);
        System.arraycopy(all, 0, b, off, n);
        toHost.reset();
        toHost.write(all, n, all.length - n);
        return n;
    }

    private synchronized void setRunning(boolean run) {
        running = run;
        serve();
    }

    /** While the target runs, it answers each waiting request in turn. */
    private void serve() {
        while (running && !requests.isEmpty()) {
            ByteBuffer request = ByteBuffer.wrap(requests.removeFirst().message())
                .order(program.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            boolean needsResponse = (program.isa == 0x55 ? request.getShort(0) : request.getInt(0)) != 0;
            long func = request.getInt(4) & 0xFFFFFFFFL;
            long arg2 = request.getInt(8) & 0xFFFFFFFFL;
            long arg1 = request.getInt(12) & 0xFFFFFFFFL;
            byte[] reply = null;
            if (func == address("RTA_getlog")) {
                reply = read(arg1, 16 * arg2);
                for (long row = 0; row < arg2; row++) {
                    program.putWord(arg1 + 16 * row, 0xFFFFFFFFL);
                }
            }
            else if (func == address("RTA_getsts")) {
                reply = read(arg1, 12 * arg2);
            }
            else if (func == address("RTA_readblk")) {
                reply = read(arg1, 4 * arg2);
            }
            else if (func == address("RTA_writeword")) {
                program.putWord(arg1, arg2);
            }
            if (reply != null && needsResponse) {
                log(TO_HOST, reply);
                toHost.write(reply, 0, reply.length);
            }
        }
    }

    private long address(String function) {
        return program.symbols.getOrDefault(function, -1L);
    }

    private byte[] read(long addr, long length) {
        byte[] bytes = new byte[(int) length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = program.memory.getOrDefault(addr + i, (byte) 0);
        }
        return bytes;
    }
}
