/*
 * Stand-in for the printf formatter of target log records. It fills in %d %u %x %o %c %s %a and
 * %% (with an optional width, '-' to pad on the right): %s is the string at the argument's
 * address in the program file, %a the function symbol at it (hex when there is none).
 */
package xdc.rta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xdc.rov.ISymbolTable;

public class Formatter {

    private static final Pattern CONVERSION = Pattern.compile("%(-?\\d*)([duxocsa%])");

    private static ISymbolTable symbolTable;
    private static IOFReader ofReader;

    public static void setSymbolTable(ISymbolTable table) {
        symbolTable = table;
    }

    public static void setOFReader(IOFReader reader) {
        ofReader = reader;
    }

    public static String format(String fmt, long[] args) {
        StringBuffer sb = new StringBuffer();
        Matcher m = CONVERSION.matcher(fmt);
        int next = 0;
        while (m.find()) {
            char conv = m.group(2).charAt(0);
            String text;
            if (conv == '%') {
                text = "%";
            }
            else {
                long arg = next < args.length ? args[next] : 0;
                next++;
                text = convert(conv, arg);
            }
            if (m.group(1).length() > 0) {
                text = String.format("%" + m.group(1) + "s", text);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String convert(char conv, long arg) {
        long word = arg & 0xFFFFFFFFL;
        switch (conv) {
            case 'd':
                return Long.toString(arg);
            case 'u':
                return Long.toString(word);
            case 'x':
                return Long.toHexString(word);
            case 'o':
                return Long.toOctalString(word);
            case 'c':
                return String.valueOf((char) (arg & 0xFF));
            case 's':
                return ofReader.findString(word);
            default: /* 'a' */
                String[] names = symbolTable.lookupFuncName(word);
                return names.length > 0 ? names[0] : "0x" + Long.toHexString(word);
        }
    }
}
