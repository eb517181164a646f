import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ti.bios.rta.TraceConfig;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IControl;
import com.ti.dvt.rta.interfaces.ILogConfig.Status;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The control object's answers, received by TestResponse. */
class ControlTest {

    ArrayBlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
    TestResponse response = new TestResponse(answers);

    Object answer() throws InterruptedException {
        return answers.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void pollingRateAndLoggingState() throws Exception {
        IControl control = Board.server(Board.load("controlState", Board.sample())).getControlObject();
        control.getPollingRate(response);
        assertEquals(500, answer());
        control.setPollingRate(response, 250);
        control.getPollingRate(response);
        assertEquals(250, answer());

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
        session.target.runAsynch();

        // The sample's mask 0x803: SWI logs, PRD logs and USER0 trace on.
        control.getLogConfig(response, null);
        TraceConfig config = (TraceConfig) answer();
        String[] levels = config.getLogLevels();
        for (int i = 0; i < levels.length; i++) {
            Status on = i == 0 || i == 1 || i == 9 ? Status.RUNTIME_ON : Status.RUNTIME_OFF;
            assertEquals(on, config.getLevelStatus(levels[i]), levels[i]);
        }

        config.setLevelStatus("SWI logs", Status.RUNTIME_OFF);
        config.setLevelStatus("TSK stats", Status.RUNTIME_ON);
        config.setLevelStatus("USER1 trace", Status.RUNTIME_ON);
        control.setLogConfig(response, null, config);
        control.getLogConfig(response, null);
        assertEquals(0x1a02L, ((TraceConfig) answer()).toBitSet().toLongArray()[0]);
        control.terminate();
    }
}
