/*
 * Stand-in for the debugger's RTDX output stream: each write is one message to the simulated
 * target on a channel. Closing the stream drops its messages that the target has not taken yet.
 */
package com.ti.debug.engine.scripting;

import java.io.OutputStream;
import java.util.Arrays;

public class RTDXOutputStream extends OutputStream {

    private final DebugSession target;
    private final String channel;

    public RTDXOutputStream(RTDXSession session, String channel) {
        this.target = session.session;
        this.channel = channel;
    }

    public void write(byte[] b, int off, int len) {
        target.fromHost(this, channel, Arrays.copyOfRange(b, off, off + len));
    }

    public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void close() {
        target.drop(this);
    }
}
