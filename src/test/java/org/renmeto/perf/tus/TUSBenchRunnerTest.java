/*
 * Tests the benchmark runner in two ways. Its main entry point is called reflectively with both
 * output streams captured, and the printed messages and the histogram files left in histogramsDir
 * are checked. Its static steps (findHighBound, findMaxRate, checkSLA and generateResults) are
 * driven either by a stub bench that logs every target rate and answers through a lambda, or by
 * HDR logs written with Hdr.hlog.
 */
package org.renmeto.perf.tus;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.test.tools.Hdr.hlog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.DoubleUnaryOperator;

import org.HdrHistogram.Recorder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TUSBenchRunnerTest {
    @TempDir
    File dir;

    /**
     * Nanoseconds in a millisecond, the unit of every value these tests record.
     */
    static final long MS = 1_000_000;

    /** 1000 latencies of 1 ms, then 5 of 50 ms a second later: 99th is 50 ms over 1 s, 1 ms over 2 s. */
    static final long[][] SPIKE = {fill(1000, MS), fill(5, 50 * MS)};

    static long[] fill(int n, long value) {
        long[] values = new long[n];
        Arrays.fill(values, value);
        return values;
    }

    /** Runs the program's main (in the default package) and returns what it printed to standard output and error. */
    static String main(String... args) throws Exception {
        // Both streams go into one buffer so their order is kept, and they are restored in finally
        // even if main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, UTF_8));
        System.setErr(new PrintStream(buf, true, UTF_8));
        try {
            // TUSBenchRunner sits in the default package, which a named package cannot import, so
            // it is loaded by name. The (Object) cast passes args as the single parameter instead
            // of spreading it as varargs, and anything main throws comes back wrapped by invoke.
            Class.forName("TUSBenchRunner").getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString(UTF_8);
    }

    TreeSet<String> files(String sub) {
        // A sorted set makes the comparison independent of the order in which the directory is
        // listed.
        return new TreeSet<>(Arrays.asList(new File(dir, sub).list()));
    }

    /**
     * A stub bench: warmup does nothing, and run ignores recorder and time, appends each target to
     * targets and answers with rate applied to that target.
     */
    static AbstractBench bench(TUSConfig config, List<Double> targets, DoubleUnaryOperator rate) {
        return new AbstractBench() {
            public TUSConfig getConfig() { return config; }
            public void warmup() { }
            public double run(double targetRate, Recorder recorder, int time) {
                targets.add(targetRate);
                return rate.applyAsDouble(targetRate);
            }
        };
    }

    @Test
    void mockBenchSearchesWritesAndChecksHistograms() throws Exception {
        // MockBench keeps up with 1000 ops/s at most, so the search ends at 101% of 1000.
        File found = Files.writeString(new File(dir, "found.yaml").toPath(), "time: 1\nwarmupTime: 1\n"
                + "startingRatePercent: 99\nhistogramsDir: " + dir + "/found\nslaConfig:\n  - [99.0, 5, 1000]\n").toFile();
        // With startingRatePercent 99 and a 1000 ops/s bound, the runs go from 99% upward.
        String out = main("MockBench", found.getPath());
        assertTrue(out.contains("...high-bound found: 1000") && out.contains("was not broken"), out);
        TreeSet<String> expected = new TreeSet<>();
        // Names follow histogram_<percent>_<retry>. Every run leaves its .hgrm log plus a
        // _processed file and a _processed.hgrm file, and 101% appears three times because each
        // try there falls short.
        for (String run : List.of("99_0", "100_0", "101_0", "101_1", "101_2")) {
            expected.addAll(List.of("histogram_" + run + ".hgrm", "histogram_" + run + "_processed", "histogram_" + run + "_processed.hgrm"));
        }
        assertEquals(expected, files("found"));

        // With highBound set, no search runs and the percents start at startingRatePercent, so the
        // first log is histogram_200_0.
        File given = Files.writeString(new File(dir, "given.yaml").toPath(), "highBound: 500\n"
                + "startingRatePercent: 200\nhistogramsDir: " + dir + "/given\n").toFile();
        out = main("MockBench", given.getPath());
        assertFalse(out.contains("Searching for high-bound"), out);
        assertTrue(files("given").containsAll(List.of("histogram_200_0.hgrm", "histogram_201_0.hgrm", "histogram_202_2.hgrm")));
    }

    @Test
    void processSlaReportsTheBreakingRateAndTheUnbrokenSla() throws Exception {
        hlog(dir, "histogram_50_0.hgrm", 0, fill(10, MS), fill(10, MS));
        hlog(dir, "histogram_51_0.hgrm", 0, SPIKE);
        // The file histogram_51 at a bound of 100 is a 51 msgs/s run. Its 1 s window breaks the 10
        // ms SLA, while the 2 s window keeps the 99th at 1 ms.
        String out = main("process-sla", dir.getPath(), "100", "[[99.0, 10, 1000], [99.0, 10, 2000]]", "0");
        assertTrue(out.contains("SLA for 99.0 percentile = 10 ms in 1000 ms interval broken on 51 msgs/s"), out);
        assertTrue(out.contains("SLA for 99.0 percentile = 10 ms in 2000 ms interval was not broken"), out);
        // The moving-window trace: the 1 s window holds the 5 slow values alone, the 2 s one all 1005.
        assertTrue(out.contains("99.0th, 1000ms") && out.contains("(I: 0.005k)") && out.contains("(I: 1.005k)"), out);
        assertTrue(new File(dir, "histogram_51_0_processed.hgrm").exists());
    }

    @Test
    void usageUnknownBenchmarkAndMissingConfig() throws Exception {
        // A child JVM is started so that the exit status of a call with no arguments can be read.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "TUSBenchRunner").start();
        assertEquals(1, p.waitFor());
        assertTrue(new String(p.getErrorStream().readAllBytes(), UTF_8).startsWith("USAGE: java TUSBenchRunner"));
        // An unknown name and an absent config both come back as printed messages rather than as
        // exceptions thrown out of main.
        assertTrue(main("KafkaBenchX").contains("Unknown benchmark: KafkaBenchX"));
        assertTrue(main("MockBench", dir + "/none.yaml").contains("FileNotFoundException"));
    }

    @Test
    void checkSlaDropsIntervalsEndingAtTheCutoffAndStopsAtTheFirstBreak() throws Exception {
        hlog(dir, "spike.hgrm", 0, SPIKE);
        IterationResult spike = new IterationResult("spike.hgrm", 100, 100, 0);
        assertFalse(TUSBenchRunner.checkSLA(dir.getPath(), spike, 99.0, 10, 1000));
        assertTrue(TUSBenchRunner.checkSLA(dir.getPath(), spike, 99.0, 10, 2000));

        // The slow values come first here. Over a 5 s window, the first interval alone already has
        // a 50 ms 99th, so checkSLA returns false before the later 1 ms intervals can dilute it.
        hlog(dir, "early.hgrm", 0, fill(5, 50 * MS), fill(1000, MS), fill(1000, MS));
        assertFalse(TUSBenchRunner.checkSLA(dir.getPath(), new IterationResult("early.hgrm", 100, 100, 0), 99.0, 10, 5000));
    }

    @Test
    void findHighBoundStepsDownToTheLastRateKeptUp() {
        List<Double> targets = new ArrayList<>();
        // Targets rise from 20000 to 40000, then fall to 30000 and 25000 while the 23500 cap keeps
        // runs short. They then climb in 1000 steps from 21000, and 24000 is the first to fall
        // short, so the result is 23000.
        assertEquals(23000, TUSBenchRunner.findHighBound(bench(new TUSConfig(), targets, t -> Math.min(t, 23500))));
        assertEquals(List.of(20000.0, 40000.0, 30000.0, 25000.0, 21000.0, 22000.0, 23000.0, 24000.0), targets);
        // A run that always returns -1 makes the search return -1.
        assertEquals(-1, TUSBenchRunner.findHighBound(bench(new TUSConfig(), targets, t -> -1)));
    }

    @Test
    void findMaxRateRetriesSaturatedRatesAndResetsAfterOneKeptUp() throws Exception {
        TUSConfig config = new TUSConfig();
        config.startingRatePercent = 99;
        config.histogramsDir = dir.getPath();
        // The first run at 1000 falls short; its retry keeps up.
        Iterator<Double> answers = List.of(990.0, 900.0, 1000.0, 1000.0, 1000.0, 1000.0).iterator();
        List<Double> targets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // messageRate is the target rate, not the answer, so 990 is recorded at 99%. At 101% the
        // answer of 1000 falls short of 1010 on all three tries, and that ends the search; a
        // seventh call would exhaust the iterator.
        for (IterationResult r : TUSBenchRunner.findMaxRate(bench(config, targets, t -> answers.next()), 1000)) {
            names.add(r.intervalHistogramName + "@" + r.messageRate);
        }
        assertEquals(List.of("histogram_99_0.hgrm@990", "histogram_100_0.hgrm@1000", "histogram_100_1.hgrm@1000",
                "histogram_101_0.hgrm@1010", "histogram_101_1.hgrm@1010", "histogram_101_2.hgrm@1010"), names);
        // A run that returns -1 makes findMaxRate return null.
        assertNull(TUSBenchRunner.findMaxRate(bench(config, targets, t -> -1), 1000));
    }

    @Test
    void generateResultsFindsTheLogsOfPercentsBelow110() throws Exception {
        // Only empty files are needed, because generateResults works from the file names.
        for (String name : List.of("50_0", "50_2", "50_3", "49_0", "109_1", "110_0")) {
            new File(dir, "histogram_" + name + ".hgrm").createNewFile();
        }
        TUSConfig config = new TUSConfig();
        config.highBound = 2000;
        config.histogramsDir = dir.getPath();
        List<String> names = new ArrayList<>();
        for (IterationResult r : TUSBenchRunner.generateResults(config)) {
            names.add(r.intervalHistogramName + "@" + r.messageRate + "/" + r.retry);
        }
        // The logs 49_0, 50_3 and 110_0 are left out. messageRate is the percent of highBound, so
        // 50% of 2000 is 1000 and 109% is 2180, and retry comes from the suffix.
        assertEquals(List.of("histogram_50_0.hgrm@1000/0", "histogram_50_2.hgrm@1000/2", "histogram_109_1.hgrm@2180/1"), names);
    }
}
