/*
 * Tests whether RTAFactory makes a server and how the server's objects live and end. The first
 * test turns on factory tracing and captures System.out to read the reason printed for each of
 * four sessions. The second checks that each getter returns one shared object, that making them
 * started three threads, and that terminate ends all three, even a reader blocked on a full queue.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.bios.rta.DataCollector;
import com.ti.bios.rta.RTAFactory;
import com.ti.bios.rta.RTAServer;
import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.debug.engine.scripting.DebugSession;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ServerTest {

    @Test
    void createServerWantsABios5ProgramWithoutHighSpeedRtdx() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Tracing and System.out are both reset in finally, so tests that follow run untraced and
        // print to the console.
        RTAFactory.traceEnable = "true";
        System.setOut(new PrintStream(out, true));
        try {
            assertNotNull(Board.server(Board.load("bios5", Board.sample())));
            // A program holding only an ISA line, and the sample with RTDX_HPONLY defined, get no
            // server; neither does a session name that no debug server opened.
            assertNull(Board.server(Board.load("notBios5", List.of("isa 0x64"))));
            assertNull(Board.server(Board.load("hsRtdx", Board.sample("symbol RTDX_HPONLY 1"))));
            assertNull(new RTAFactory().createServer(ScriptingEnvironment.instance(), "noSuchSession"));
        }
        finally {
            System.setOut(console);
            RTAFactory.traceEnable = null;
        }
        // Each of the four calls is expected to print two lines with its reason second, so the
        // reasons sit at indexes 1, 3, 5 and 7.
        String[] why = out.toString().split("\n");
        assertEquals("[BIOS 5 RTA] Returning BIOS 5 RTA server.", why[1]);
        assertTrue(why[3].endsWith("not a BIOS 5 app."));
        assertTrue(why[5].endsWith("HS-RTDX not supported."));
        assertTrue(why[7].endsWith("failed to initialize debug session."));
    }

    @Test
    void eachObjectIsMadeOnceAndTerminateEndsItsThreads() throws Exception {
        DebugSession session = Board.load("server", Board.sample());
        RTAServer server = Board.server(session);
        // The server was made before this snapshot, so threads that appear after the getters are
        // the ones making the objects started.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        assertSame(server.getControlObject(), server.getControlObject());
        assertSame(server.getDataCollectorObject(), server.getDataCollectorObject());
        assertSame(server.getDecoderObject(), server.getDecoderObject());
        assertSame(server.getMetaDataObject(), server.getMetaDataObject());
        Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        // The log reader, the statistics reader and the control thread
        assertEquals(3, started.size());
        session.target.runAsynch();
        // Terminate ends a reader that waits to post to a full packet queue too.
        DataCollector dc = (DataCollector) server.getDataCollectorObject();
        // Polling every 1 ms with the target running and nobody reading fills the packet queue,
        // leaving a reader waiting to post.
        dc.setPollRate(1);
        while (dc.data.remainingCapacity() > 0) {
            Thread.sleep(10);
        }
        server.terminate();
        // Each thread gets 2 s to end after terminate.
        for (Thread thread : started) {
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }
}
