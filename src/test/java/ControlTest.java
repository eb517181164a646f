/*
 * Tests the RTA server's control object against a simulated board loaded with the sample program.
 * Each test loads a program under its own name, takes the control object from the server and
 * issues asynchronous commands, and TestResponse is handed the one-slot queue that answer() reads.
 * Answers are read in the order the commands were sent, one after each command that asks for a
 * value. The last test builds a Control directly on a data collector whose transfers always throw,
 * to check that each failing command reports its error and still completes. Each test ends by
 * terminating the control object.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ti.bios.rta.Control;
import com.ti.bios.rta.DataCollector;
import com.ti.bios.rta.LogDecoder;
import com.ti.bios.rta.RTAServer;
import com.ti.bios.rta.RtaMetaData;
import com.ti.bios.rta.TraceConfig;
import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IControl;
import com.ti.dvt.rta.interfaces.ILogConfig.Status;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The control object's answers, received by TestResponse. */
class ControlTest {

    /**
     * One slot, so each get command's answer is taken by answer() before the next get command is
     * sent.
     */
    ArrayBlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
    TestResponse response = new TestResponse(answers);

    Object answer() throws InterruptedException {
        // Waits at most 5 seconds, and poll gives null on timeout, so a command that never answers
        // fails the following assertEquals instead of hanging the test.
        return answers.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void pollingRateAndLoggingState() throws Exception {
        IControl control = Board.server(Board.load("controlState", Board.sample())).getControlObject();
        control.getPollingRate(response);
        // 500 ms is the default polling rate on the sample program, before any setPollingRate.
        assertEquals(500, answer());
        control.setPollingRate(response, 250);
        control.getPollingRate(response);
        assertEquals(250, answer());

        // Logging state is kept per logger name: turning off "trace" leaves LOG_system on.
        control.disableLogging(response, "trace");
        control.getLoggingState(response, "trace");
        assertEquals(false, answer());
        control.getLoggingState(response, "LOG_system");
        assertEquals(true, answer());
        control.enableLogging(response, "trace");
        control.getLoggingState(response, "trace");
        assertEquals(true, answer());
        control.terminate();
    }

    @Test
    void logConfigIsTheTargetsTraceMask() throws Exception {
        DebugSession session = Board.load("controlConfig", Board.sample());
        IControl control = Board.server(session).getControlObject();
        // The simulated target answers requests only while it runs, so it is started before any
        // command that reads the target.
        session.target.runAsynch();

        // The sample's mask 0x803: SWI logs, PRD logs and USER0 trace on.
        control.getLogConfig(response, null);
        TraceConfig config = (TraceConfig) answer();
        String[] levels = config.getLogLevels();
        for (int i = 0; i < levels.length; i++) {
            // Levels 0, 1 and 9 are SWI logs, PRD logs and USER0 trace, the three the sample's
            // mask turns on; every other level must be off.
            Status on = i == 0 || i == 1 || i == 9 ? Status.RUNTIME_ON : Status.RUNTIME_OFF;
            assertEquals(on, config.getLevelStatus(levels[i]), levels[i]);
        }

        config.setLevelStatus("SWI logs", Status.RUNTIME_OFF);
        config.setLevelStatus("TSK stats", Status.RUNTIME_ON);
        config.setLevelStatus("USER1 trace", Status.RUNTIME_ON);
        control.setLogConfig(response, null, config);
        control.getLogConfig(response, null);
        // Clearing SWI logs takes 0x1 from 0x803, and the two levels turned on add 0x200 and
        // 0x1000: 0x803 - 0x1 + 0x200 + 0x1000 = 0x1a02. The first long of the bit set holds the
        // low 64 bits of the mask.
        assertEquals(0x1a02L, ((TraceConfig) answer()).toBitSet().toLongArray()[0]);
        control.terminate();
    }

    @Test
    void aFailedTargetTransferFailsThatCommandAlone() throws Exception {
        RTAServer server = Board.server(Board.load("controlLinkDown", Board.sample()));
        LogDecoder decoder = (LogDecoder) server.getDecoderObject();
        RtaMetaData meta = (RtaMetaData) server.getMetaDataObject();
        // Both transfer methods throw, so every target read or request Control makes fails with
        // this IOException.
        DataCollector linkDown = new DataCollector(ScriptingEnvironment.instance(), null, "controlLinkDown", decoder, meta) {
            public byte[] retrieveData(boolean needsResponse, long funcAddr, long arg1, long arg2) throws Exception {
                throw new IOException("link down");
            }

            public void sendRequest(boolean needsResponse, long funcAddr, long arg1, long arg2) throws IOException {
                throw new IOException("link down");
            }
        };
        // Built directly rather than through the server so that it uses the failing collector;
        // initialize() comes before any command.
        Control control = new Control(decoder.getDecoder(), meta, linkDown);
        control.initialize();
        // Room for an error and a "done" from each of the two commands.
        ArrayBlockingQueue<String> said = new ArrayBlockingQueue<String>(4);
        IControl.IAsyncResponse failed = new IControl.IAsyncResponse() {
            public void done() { said.add("done"); }
            public void setError(String errorMessage) { said.add(errorMessage); }
            public void setResponse(Object response) {}
            public void setResponseType(Class<?> klass) {}
        };

        control.getLogConfig(failed, null);
        control.setLogConfig(failed, null, new TraceConfig());
        // For each command the error text comes first and "done" after it; the second command is
        // still served after the first failed, so one failed transfer does not stop later
        // commands.
        for (int i = 0; i < 2; i++) {
            assertEquals("java.io.IOException: link down", said.poll(5, TimeUnit.SECONDS));
            assertEquals("done", said.poll(5, TimeUnit.SECONDS));
        }
        control.terminate();
    }
}
