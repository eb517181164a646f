/*
 * Stand-in for the COFF object file reader. The simulated target's program file is text, one item
 * a line ('#' starts a comment; numbers are decimal or 0x hex; addresses count bytes):
 *   isa N               the CPU's major ISA; big-endian for 0x55, else little-endian
 *   entry ADDR          where the PC stands after the program loads
 *   symbol NAME VALUE   one symbol
 *   word ADDR V V ...   32-bit words at ADDR, ADDR+4, ..., in the target's byte order
 *   string ADDR TEXT    the rest of the line, NUL-ended, at ADDR
 * The debug server stand-in loads programs through this reader too.
 */
package ti.targets.omf.cof;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import xdc.rta.IOFReader;

public class Coff implements IOFReader {

    public int isa;
    public long entry;
    /** The symbols, in the order of the file. */
    public final Map<String, Long> symbols = new LinkedHashMap<String, Long>();
    /** The program's bytes by address; an address never written holds 0. */
    public final Map<Long, Byte> memory = new HashMap<Long, Byte>();

    public void parse(String file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] item = line.trim().split("\\s+", 3);
                if (item[0].equals("isa")) {
                    isa = (int) number(item[1]);
                }
                else if (item[0].equals("entry")) {
                    entry = number(item[1]);
                }
                else if (item[0].equals("symbol")) {
                    symbols.put(item[1], number(item[2]));
                }
                else if (item[0].equals("word")) {
                    long addr = number(item[1]);
                    for (String value : item[2].split("\\s+")) {
                        putWord(addr, number(value));
                        addr += 4;
                    }
                }
                else if (item[0].equals("string")) {
                    long addr = number(item[1]);
                    for (byte b : (item.length > 2 ? item[2] : "").getBytes()) {
                        memory.put(addr++, b);
                    }
                    memory.put(addr, (byte) 0);
                }
                else if (!item[0].isEmpty() && !item[0].startsWith("#")) {
                    throw new IOException(file + ": cannot read line: " + line);
                }
            }
        }
    }

    /** parse reads the file whole and closes it, so nothing is left to release. */
    public void close() {
    }

    public boolean isBigEndian() {
        return isa == 0x55;
    }

    /** Stores a 32-bit word at the address, in the target's byte order. */
    public void putWord(long addr, long value) {
        for (int i = 0; i < 4; i++) {
            int shift = 8 * (isBigEndian() ? 3 - i : i);
            memory.put(addr + i, (byte) (value >> shift));
        }
    }

    public String findString(long address) {
        StringBuilder sb = new StringBuilder();
        for (long a = address; memory.getOrDefault(a, (byte) 0) != 0; a++) {
            sb.append((char) (memory.get(a) & 0xFF));
        }
        return sb.toString();
    }

    private static long number(String s) {
        return s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
    }
}
