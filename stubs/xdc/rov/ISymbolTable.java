/*
 * Stand-in for the object viewer's symbol table interface: the target program's symbols, as the
 * plug-in hands them to the configuration reader and the formatter.
 */
package xdc.rov;

public interface ISymbolTable {

    int getISA();

    /** The symbol's value, or -1 when the program lacks it. */
    long getSymbolValue(String name);

    String[] lookupDataSymbol(long addr);

    String[] lookupFuncName(long addr);
}
