/*
 * Test helpers for HdrProcessor. run calls processFiles with standard output and error captured,
 * returns the output and leaves the error text in err. obj finds one printed JSON object by its
 * substrings. write and hlog create input files, hlog as an HDR interval log.
 */
package org.test.tools;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.HdrHistogram.Histogram;
import org.HdrHistogram.HistogramLogWriter;

/**
 * Runs HdrProcessor as main does and picks the JSON objects out of what it prints.
 */
public class Hdr {
    /**
     * Overwritten by every run, so read it before the next call.
     */
    static String err;

    static String run(String... args) throws IOException {
        PrintStream out = System.out, errStream = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true, UTF_8));
        System.setErr(new PrintStream(e, true, UTF_8));
        try {
            new HdrProcessor().processFiles(args);
        } finally {
            System.setOut(out);
            System.setErr(errStream);
        }
        err = e.toString(UTF_8);
        return o.toString(UTF_8);
    }

    /** The first printed object that holds all the given texts, or null. */
    static String obj(String out, String... texts) {
        // Splitting on "\n}" cuts at each closing brace that starts a line, so every given text
        // must fall inside the same chunk.
        for (String o : out.split("\n}")) {
            boolean all = true;
            for (String t : texts) all &= o.contains(t);
            if (all) return o;
        }
        return null;
    }

    static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        // Parent directories are created so that names such as node_h1/top.log work.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text, UTF_8);
        return f;
    }

    /** An HDR log of one-second intervals starting at startMs, each holding the values given for it. */
    public static File hlog(File dir, String name, long startMs, long[]... intervals) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        HistogramLogWriter w = new HistogramLogWriter(f);
        for (int i = 0; i < intervals.length; i++) {
            // With three significant digits, a value can read back slightly above what was
            // recorded, as the 5.001 and 2.001 ms that the hiccup tests expect show.
            Histogram h = new Histogram(3);
            for (long v : intervals[i]) h.recordValue(v);
            // Interval i spans startMs + 1000i to startMs + 1000(i+1), so a start of 1000 with two
            // intervals covers 1000 to 3000.
            h.setStartTimeStamp(startMs + i * 1000L);
            h.setEndTimeStamp(startMs + (i + 1) * 1000L);
            w.outputIntervalHistogram(h);
        }
        w.close();
        return f;
    }
}
