package com.ti.bios.rta;

import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.scripting.DebugSession;

import xdc.rov.ISymbolTable;

public class SymbolTable implements ISymbolTable {

    private DebugSession session;

    public SymbolTable(DebugSession session) {
	this.session = session;
    }
    
    /**
     * Returns 0 when the ISA query throws.
     */
    public int getISA() {
        try {
            return session.getMajorISA();
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * -1 means the symbol was not found. Only ScriptingException is mapped to -1.
     */
    public long getSymbolValue(String name) {
        long addr;
        try {
            addr = session.symbol.getAddress(name);
        }
        catch (ScriptingException e) {
            return -1;
        }
        return addr;
    }

    /**
     * Tries the page from getPage(1) first, then page 0. A failed lookup yields an empty array,
     * never null.
     */
    public String[] lookupDataSymbol(long addr) {
        int dataPage = session.memory.getPage(1);
        String[] symbols = null;

        try {
            symbols = session.symbol.lookupSymbols(dataPage, addr);
	} catch (Exception e) {
		return new String[0];
	}

        /*
         * If we can't find a symbol in the request page see if we find
         * one in the default page.
         */
        if (symbols.length == 0 && dataPage != 0) {
        	try {
        	    symbols = session.symbol.lookupSymbols(0, addr);
		} catch (Exception e) {
			return new String[0];
		}
        }
        return symbols;
    }

    /**
     * Same as lookupDataSymbol but in reverse order: page 0 first, then the data page. The second
     * lookup is skipped when the data page is 0, since it would repeat the first.
     */
    public String[] lookupFuncName(long addr) {
        String[] symbols = null;
        try {
            symbols = session.symbol.lookupSymbols(0, addr);
	} catch (Exception e) {
		return new String[0];
	}

	int dataPage = session.memory.getPage(1);
        /*
         * If we can't find a symbol in the default page see
         * if we find one in the data page.
         */
        if (symbols.length == 0 && dataPage != 0) {
        	try {
        	    symbols = session.symbol.lookupSymbols(dataPage, addr);
		} catch (Exception e) {
			return new String[0];
		}

        }
        return symbols;
    }
}
