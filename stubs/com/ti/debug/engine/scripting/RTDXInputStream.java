/*
 * Stand-in for the debugger's RTDX input stream: what the simulated target has sent on a channel.
 * A read takes what has arrived, up to the length asked for, and does not wait for more.
 */
package com.ti.debug.engine.scripting;

import java.io.InputStream;

public class RTDXInputStream extends InputStream {

    private final DebugSession target;
    private final String channel;

    public RTDXInputStream(RTDXSession session, String channel) {
        this.target = session.session;
        this.channel = channel;
    }

    public int available() {
        return target.toHostAvailable(channel);
    }

    public int read(byte[] b, int off, int len) {
        return target.toHostRead(channel, b, off, len);
    }

    public int read() {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }
}
