/*
 * Stand-in for the analysis framework's data collector interface: the plug-in's packets, read as
 * one byte stream.
 */
package com.ti.dvt.rta.interfaces;

import java.io.IOException;

public interface IDataCollector {

    int read(byte[] b, int off, int len) throws IOException;

    int available() throws IOException;

    void close() throws IOException;

    void stop() throws Exception;

    void terminate() throws Exception;
}
