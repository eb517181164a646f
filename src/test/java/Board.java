import com.ti.bios.rta.LogDecoder;
import com.ti.bios.rta.RTAFactory;
import com.ti.bios.rta.RTAServer;
import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.debug.engine.scripting.DebugServer;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IDataCollector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads programs on the simulated board and starts the plug-in on them as the programs do:
 * RTAFactory, then the RTAServer's objects.
 */
final class Board {

    static final Path SAMPLE = Paths.get(System.getProperty("basedir", "../.."), "stubs", "app.out");

    /** The sample program's lines, then the given ones, which override what they name again. */
    static List<String> sample(String... lines) throws IOException {
        List<String> program = new ArrayList<String>(Files.readAllLines(SAMPLE));
        program.addAll(Arrays.asList(lines));
        return program;
    }

    /** Opens a session named after the test on the board, and loads the program. */
    static DebugSession load(String name, List<String> program) throws Exception {
        DebugServer debugServer = (DebugServer) ScriptingEnvironment.instance().getServer("DebugServer.1");
        debugServer.setConfig(name + ".ccxml");
        DebugSession session = debugServer.openSession("*", "*");
        reload(session, name, program);
        return session;
    }

    static void reload(DebugSession session, String name, List<String> program) throws Exception {
        Path file = Paths.get(name + ".out");
        Files.write(file, program);
        session.memory.loadProgram(file.toString());
    }

    static RTAServer server(DebugSession session) throws Exception {
        return (RTAServer) new RTAFactory().createServer(ScriptingEnvironment.instance(), session.getName());
    }

    /** Reads packets until one of the logger comes, and returns its records. */
    static byte[] nextPacket(IDataCollector dc, LogDecoder decoder, int loggerId) throws IOException {
        byte[] header = new byte[8];
        while (true) {
            dc.read(header, 0, 8);
            byte[] body = new byte[(int) decoder.decodeBytes(header, 4, 4, true)];
            dc.read(body, 0, body.length);
            if (decoder.decodeBytes(header, 0, 4, true) == loggerId) {
                return body;
            }
        }
    }
}
