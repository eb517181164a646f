/*
 * Runs the two command-line programs, LoadWithRTAOpen and RTAFactoryTest, on the sample program
 * and checks what they print. printed() copies the sample to the path the program is run against,
 * swaps System.out for a buffer for the run and puts it back in finally, then splits the output
 * into lines. A third test starts each program in its own JVM from an empty directory and checks
 * its exit status and last message when there is no program file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Each program on the sample program, as stubs/run starts it. */
class ProgramsTest {

    /**
     * The sample is copied to this fixed path before RTAFactoryTest runs.
     */
    static final String FACTORY_TEST_PROGRAM = "C:/Documents and Settings/devuser/Desktop/app.out";

    interface Program {
        void run() throws Exception;
    }

    static List<String> printed(String programFile, Program program) throws Exception {
        Path file = Paths.get(programFile);
        // Parent folders are created first, and REPLACE_EXISTING lets repeated runs overwrite the
        // copy.
        Files.createDirectories(file.getParent());
        Files.copy(Board.SAMPLE, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            program.run();
        }
        finally {
            System.setOut(console);
        }
        // Split on "\n" only; output with "\r\n" line ends would keep a "\r" on each line and
        // break the exact matches below.
        return Arrays.asList(out.toString().split("\n"));
    }

    static long count(List<String> lines, String line) {
        return lines.stream().filter(line::equals).count();
    }

    @Test
    void loadWithRTAOpenPrintsTheRecordsOfBothRuns() throws Exception {
        List<String> lines = printed(LoadWithRTAOpen.targetprog, () -> LoadWithRTAOpen.main(new String[0]));
        for (String record : new String[] {"0   SWI: post audioSwiFxn", "1   TSK: ready readerTaskFxn (priority 5)",
                                           "0   count = 42, flags = 0x1f", "1   state: running",
                                           "2   offset -7 on channel 3", "1   CPU Load: 25",
                                           "2   STS audioSts count: 5 total: 120 max: 40",
                                           "4   STS audioSts count: 10 total: 240 max: 40"}) {
            // Each record must be printed exactly twice, once for each run of the program.
            assertEquals(2, count(lines, record), record);
        }
    }

    @Test
    void rtaFactoryTestPrintsEachLoggerThenCpuLoadAlone() throws Exception {
        List<String> lines = printed(FACTORY_TEST_PROGRAM, () -> RTAFactoryTest.main(new String[0]));
        // Splits at the first "Halting target..." line; the second part begins with that line.
        List<String> first = lines.subList(0, lines.indexOf("Halting target..."));
        List<String> second = lines.subList(lines.indexOf("Halting target..."), lines.size());
        for (String logger : new String[] {"LOG_system", "trace", "CPU Load", "STS"}) {
            assertTrue(first.stream().anyMatch(line -> line.matches("TEST: Reading \\d+ records \\(" + logger + "\\)")));
        }
        assertTrue(first.contains("0   count = 42, flags = 0x1f"));
        List<String> records = new ArrayList<String>();
        // Record lines are a number, three spaces and the message; after the halt the first four
        // must be CPU loads numbered 1 to 4, and every record there a CPU load.
        second.stream().filter(line -> line.matches("\\d+   .*")).forEach(records::add);
        assertEquals(Arrays.asList("1   CPU Load: 25", "2   CPU Load: 25", "3   CPU Load: 25", "4   CPU Load: 25"),
                     records.subList(0, 4));
        assertTrue(records.stream().allMatch(line -> line.contains("   CPU Load: ")));
    }

    @Test
    void withNoProgramFileEachProgramSaysSoAndExits() throws Exception {
        // A new empty folder under the working directory, so the programs find no .out file.
        Path empty = Files.createTempDirectory(Paths.get("."), "empty");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // basedir defaults to ../.. as for Board.SAMPLE, and the programs' classes are loaded from
        // its target/classes.
        String classes = Paths.get(System.getProperty("basedir", "../.."), "target", "classes").toAbsolutePath().toString();
        for (String program : new String[] {"LoadWithRTAOpen", "RTAFactoryTest"}) {
            Process process = new ProcessBuilder(java, "-cp", classes, program)
                .directory(empty.toFile()).redirectErrorStream(true).start();
            // redirectErrorStream brings the error output into this stream, and reading it all
            // before waitFor keeps the child from blocking on a full pipe.
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(255, process.waitFor());
            assertTrue(out.endsWith(".out file not found\n"), out);
        }
    }
}
