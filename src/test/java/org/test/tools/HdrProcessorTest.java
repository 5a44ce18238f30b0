/*
 * Tests how HdrProcessor turns latency-style inputs into JSON series. The inputs are sample files,
 * JMeter and Gatling logs, hiccup logs, probe CSVs, YCSB, stress and tlp_stress outputs, and zip
 * archives. The tests also cover the command-line filters and print options. Inputs are written
 * into a temporary directory with Hdr.write or Hdr.hlog, the processor runs through Hdr.run, and
 * single objects found with Hdr.obj are checked by substring.
 */
package org.test.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.test.tools.Hdr.hlog;
import static org.test.tools.Hdr.obj;
import static org.test.tools.Hdr.run;
import static org.test.tools.Hdr.write;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HdrProcessorTest {
    @TempDir
    File dir;

    /**
     * Each row holds a time in seconds, a value, a success flag and, last, a latency. The rows at
     * 1.0 and 1.5 s succeed and the row at 3.2 s fails.
     */
    static final String SAMPLES = "1.0,0,0,2.5,true,,3.0\n1.5,0,0,4.0,true,,5.0\n3.2,0,0,1.0,false,,1.5\n";
    static final String JMETER = "timeStamp,elapsed,label,responseCode,responseMessage,threadName,success,Latency\n";
    /**
     * The Description text becomes the operation name, and the ** row holds the quoted column
     * headers.
     */
    static final String PROBE = "--Description: probe run\n**\"time,sec\",\"throughput,ops\",\"p50,usec\",\"p99,usec\"\n";

    @Test
    void sampleFileGivesResponseTimesPerOperationAndWarmupExtract() throws Exception {
        // The 0.5 s row with w in its sixth field goes only to the read warmup series.
        File f = write(dir, "samples_1_read_0.txt", "0.5,0,0,9.0,true,w,9.5\n" + SAMPLES);
        String out = run(f.getPath());
        String read = obj(out, "\"operation\": \"read\",");
        assertTrue(read.contains("\"total_values\": 3,") && read.contains("\"total_errors\": 1,"), read);
        // The samples at 1.0 and 1.5 s share slot one and the one at 3.2 s is in slot three.
        // Values are slot maxima, giving 4 and 1, latencies are 5 and 1.5, and the series starts
        // at 1000 ms.
        assertTrue(read.contains("\"counts\": [ 2,0,1 ],") && read.contains("\"values\": [ 4,0,1 ],"), read);
        assertTrue(read.contains("\"latencies\": [ 5,0,1.5 ],") && read.contains("\"start\": 1000,"), read);
        String warmup = obj(out, "\"operation\": \"read warmup\",");
        assertTrue(warmup.contains("\"total_values\": 1,") && warmup.contains("\"values\": [ 9 ],"), warmup);
    }

    @Test
    void recordSamplesSkipsANegativeLatency() {
        HistogramResults res = new HistogramResults("response_times", "milliseconds", 1, 1000, "", 0, 0, Long.MAX_VALUE);
        res.recordStart(0);
        // The service time is recorded with a count of 3, while the negative latency is skipped.
        res.recordSamples(10, 2.0, -1, 3, true);
        assertEquals(3, res.serviceTimeHistogram.getTotalCount());
        assertEquals(0, res.latencyHistogram.getTotalCount());
    }

    @Test
    void jmeterFilesAddUpPerLabelWithOutliersAndConnectionErrors() throws Exception {
        // Rows from both files are merged under the login label. Values come from the Latency
        // column: 4 and 6 give a slot maximum of 6 and 8 stands alone.
        File a = write(dir, "jMeter_a.samples", JMETER + "1000,5,login,200,OK,t1,true,4\n1500,7,login,200,OK,t1,true,6\n");
        File b = write(dir, "jMeter_b.samples", JMETER + "3000,5,login,200,OK,t1,true,8\n"
                + "3100,5,login,Non HTTP response code: org.apache.http.conn.HttpHostConnectException,x,t1,false,0\n");
        // The outlier option counts login latencies above 5, here 6 and 8, two of them summing to
        // 14.
        String out = run("--outlier=login,5,0", a.getPath(), b.getPath());
        String login = obj(out, "\"operation\": \"login\",");
        assertTrue(login.contains("\"total_values\": 3,") && login.contains("\"values\": [ 6,0,8 ],"), login);
        assertTrue(login.contains("\"outliers_names\": [ 5 ],") && login.contains("\"outliers_values\": [ 2 ],")
                && login.contains("\"outliers_sum\": [ 14 ],"), login);
        assertTrue(obj(out, "\"operation\": \"all operations\",").contains("\"total_values\": 3,"));
        // The row with a connection exception is counted apart from login, as one value and one
        // error.
        String errors = obj(out, "\"operation\": \"connection errors\",");
        assertTrue(errors.contains("\"total_values\": 1,") && errors.contains("\"total_errors\": 1,"), errors);
    }

    @Test
    void gatlingRequestsGiveLatencyFromTheirStamps() throws Exception {
        // Latency is the end stamp minus the start stamp, giving 250 and 100, and the KO row
        // counts as an error.
        File f = write(dir, "simulation.log", "RUN x\nREQUEST 1 home 1000 1250 OK\nREQUEST 1 home 2000 2100 KO\n");
        String home = obj(run(f.getPath()), "\"operation\": \"home\",");
        assertTrue(home.contains("\"values\": [ 250,100 ],") && home.contains("\"total_errors\": 1,"), home);
    }

    @Test
    void hiccupLogGivesHiccupTimesPerInterval() throws Exception {
        File f = hlog(dir, "hiccup.node.hlog", 1000, new long[]{2_000_000}, new long[]{5_000_000, 1_000_000});
        String hiccup = obj(run(f.getPath()), "\"name\": \"hiccup_times\",");
        // The two intervals hold three values, and the reported 5.001 ms is the largest. The
        // series starts and ends with the intervals' stamps, 1000 and 3000.
        assertTrue(hiccup.contains("\"operation\": \"_all\",") && hiccup.contains("\"values\": [ 5.001 ],"), hiccup);
        assertTrue(hiccup.contains("\"total_values\": 3,") && !hiccup.contains("\"counts\""), hiccup);
        assertTrue(hiccup.contains("\"start\": 1000,") && hiccup.contains("\"end\": 3000"), hiccup);
    }

    @Test
    void hiccupPerOpMakesIntervalsFromTheResultsOfADirectory() throws Exception {
        write(dir, "samples_1_read_0.txt", SAMPLES);
        // The read samples run from 1.0 to 3.2 s, so the per-operation series takes the hiccup
        // intervals between 1000 and 4000 ms, holding 3, 4 and 7 ms with 7 the largest. The _all
        // series keeps all six.
        hlog(dir, "hiccup.hlog", 0, new long[]{1_000_000}, new long[]{3_000_000}, new long[]{4_000_000},
                new long[]{7_000_000}, new long[]{8_000_000}, new long[]{9_000_000});
        String out = run("--hiccup-per-op", dir.getPath());
        String perOp = obj(out, "\"name\": \"hiccup_times\",", "\"operation\": \"read\",");
        assertTrue(perOp.contains("\"total_values\": 3,") && perOp.contains("\"values\": [ 7 ],"), out);
        assertTrue(perOp.contains("\"start\": 1000,") && perOp.contains("\"end\": 4000"), perOp);
        assertTrue(obj(out, "\"operation\": \"_all\",").contains("\"total_values\": 6,"));
    }

    @Test
    void probeFilesGiveThroughputLatencyMinMaxAndTotals() throws Exception {
        // The directory names give host h1 and step 2. The p50 usec column becomes values of 2.5
        // and 4.5 ms, and the average is weighted by counts: (100*2.5 + 300*4.5) / 400 = 4.
        write(dir, "node_h1/benchmarks_2/ThroughputLatencyProbe.csv", PROBE + "1.5,100,2500\n2.5,300,4500\n");
        // The count of 41 is taken from 41.9, and the 1000, 2000 and 9000 usec columns become a
        // min of 1, a value of 2 and a max of 9 ms.
        String row = "1,41.9,1000,2000" + ",0".repeat(10) + ",9000\n";
        write(dir, "node_h1/benchmarks_2/HDRLatencyProbe.csv", PROBE + row);
        // Percentile names come from the p50 and p99 headers, and values from the first data row,
        // 1500 and 7000 usec becoming 1.5 and 7 ms.
        write(dir, "node_h1/benchmarks_2/HDRTotalLatencyProbe.csv", PROBE + "10,500,1500,7000\n20,900,1,1\n");
        write(dir, "node_h1/benchmarks_2/samples_1_read_0.txt", SAMPLES);
        String out = run(dir.getPath());
        assertTrue(obj(out, "\"operation\": \"read\",").contains("\"operation_step\": 2,"), out);
        String tl = obj(out, "\"name\": \"throughput_latency\",");
        assertTrue(tl.contains("\"operation\": \"probe run\",") && tl.contains("\"host\": \"h1\","), tl);
        assertTrue(tl.contains("\"counts\": [ 100,300 ],") && tl.contains("\"values\": [ 2.5,4.5 ],"), tl);
        assertTrue(tl.contains("\"avg_value\": 4,") && tl.contains("\"start\": 1000,"), tl);
        String mm = obj(out, "\"name\": \"hdr_latency\",");
        assertTrue(mm.contains("\"counts\": [ 41 ],") && mm.contains("\"throughput\": [ 0 ],"), mm);
        assertTrue(mm.contains("\"values\": [ 2 ],") && mm.contains("\"min_values\": [ 1 ],")
                && mm.contains("\"max_values\": [ 9 ],"), mm);
        String total = obj(out, "\"name\": \"hdr_total_latency\",");
        assertTrue(total.contains("\"percentile_names\": [ 50,99 ],")
                && total.contains("\"percentile_values\": [ 1.5,7 ],"), total);
    }

    @Test
    void ycsbHdrAndStatusLogGiveSeries() throws Exception {
        // HDR values are kept in microseconds here, and CLEANUP histograms are not reported.
        hlog(dir, "run-ycsb-READ.hdr", 1000, new long[]{150, 250});
        hlog(dir, "run-ycsb-CLEANUP.hdr", 1000, new long[]{1});
        String status = " 10 sec: 100 operations; 10 current ops/sec; ";
        // Status lines stop at [OVERALL], so the Count=99 line after it is not counted. The series
        // runs from the first stamp to the second, 1000 ms later.
        write(dir, "ycsb_run.log", "2024-01-31 12:00:00:123" + status
                + "[READ: Count=10, Max=200, Min=100, Avg=150.5, 90=180, 99=200] [CLEANUP: Count=1, Max=1, Min=1, Avg=1]\n"
                + "2024-01-31 12:00:01:123" + status + "[READ: Count=20, Max=400, Min=50, Avg=90, 90=180, 99=200]\n"
                + "[OVERALL], Maximum time elapsed.\n"
                + "2024-01-31 12:00:02:123" + status + "[READ: Count=99, Max=1, Min=1, Avg=1]\n");
        String out = run(dir.getPath());
        String hdr = obj(out, "\"operation\": \"READ-HDR\",");
        assertTrue(hdr.contains("\"scale\": \"microseconds\",") && hdr.contains("\"total_values\": 2,"), hdr);
        assertNull(obj(out, "CLEANUP"));
        // The stamp is parsed in the local time zone, as Utils.parseDateTime does.
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").parse("2024-01-31 12:00:00:123").getTime();
        String avg = obj(out, "\"operation\": \"run-READ-Avg\",");
        assertTrue(avg.contains("\"counts\": [ 10,20 ],") && avg.contains("\"values\": [ 150.5,90 ],"), avg);
        assertTrue(avg.contains("\"start\": " + start + ",") && avg.contains("\"end\": " + (start + 1000)), avg);
        assertTrue(obj(out, "\"operation\": \"run-READ-Max\",").contains("\"values\": [ 200,400 ],"));
        assertTrue(obj(out, "\"operation\": \"run-READ-Min\",").contains("\"values\": [ 100,50 ],"));
    }

    @Test
    void stressHdrAndLogGiveLatencySeries() throws Exception {
        // 3_000_000 ns reads back as 3 ms.
        hlog(dir, "stress-write.hdr", 1000, new long[]{3_000_000});
        String row = "total,  1000,  1000,  1000,  1000,  %s,  1.2,  2.0,  3.0,  5.0,  %s,  1.0,  0.0, 0, 0, 0, 0, 0, 0\n";
        // Lines before the Running header and rows after Results: are left out. The Avg column
        // gives 1.5 and 2.5, the Max column 9.5 and 12, and the two rows cover 0 to 1000 ms.
        write(dir, "stress-write.log", "total, ignored before the header\nRunning WRITE with 4 threads for 10 seconds\n"
                + String.format(row, "1.5", "9.5") + String.format(row, "2.5", "12") + "Results:\n" + String.format(row, "7", "7"));
        String out = run(dir.getPath());
        String hdr = obj(out, "\"operation\": \"write-HDR\",");
        assertTrue(hdr.contains("\"name\": \"latency\",") && hdr.contains("\"values\": [ 3 ],"), hdr);
        String avg = obj(out, "\"operation\": \"write-total-Avg\",");
        assertTrue(avg.contains("\"values\": [ 1.5,2.5 ],") && avg.contains("\"counts\": [ 1000,1000 ],"), avg);
        assertTrue(avg.contains("\"start\": 0,") && avg.contains("\"end\": 1000"), avg);
        assertTrue(obj(out, "\"operation\": \"write-total-Max\",").contains("\"values\": [ 9.5,12 ],"));
    }

    @Test
    void tlpMetricsGiveWritesAndReadsWithPercentilesAndHeaderMismatchGivesNothing() throws Exception {
        // Mutation and read columns hold running totals. Writes of 100 then 250 give counts of 100
        // and 150, which over the 3 s between stamps are throughputs of 33 and 50. Reads of 50
        // then 80 give 50 and 30.
        String header = ",,Mutations,,,Reads,,,Deletes,,,Errors,\n" + String.join(",", Collections.nCopies(31, "x")) + "\n";
        write(dir, "a/tlp_stress_metrics_1.csv", "# tlp\n" + header
                + "2024-01-31T12:00:00.000Z,,100,2,1,3,4,5,6,9,,50,8,7,10,11,12,13,14\n"
                + "2024-01-31T12:00:03.000Z,,250,2,1,3,4,5,6,9,,80,8,7,10,11,12,13,14\n");
        String out = run(new File(dir, "a").getPath());
        String writes = obj(out, "\"name\": \"Writes\",");
        assertTrue(writes.contains("\"counts\": [ 100,150 ],") && writes.contains("\"throughput\": [ 33,50 ],"), writes);
        assertTrue(writes.contains("\"values\": [ 1,1 ],") && writes.contains("\"min_values\": [ 2,2 ],")
                && writes.contains("\"max_values\": [ 9,9 ],") && writes.contains("\"p9999_values\": [ 6,6 ],"), writes);
        String reads = obj(out, "\"name\": \"Reads\",");
        assertTrue(reads.contains("\"counts\": [ 50,30 ],") && reads.contains("\"p90_values\": [ 10,10 ],"), reads);
        assertTrue(reads.contains("\"duration\": 3000,"), reads);

        // A header that does not match the expected column layout yields no output at all.
        write(dir, "b/tlp_stress_metrics_1.csv", ",,Writes,,,Reads\n" + "1,2\n");
        assertEquals("", run(new File(dir, "b").getPath()));
    }

    @Test
    void zipArchiveLoadsResultsAndHiccupLogs() throws Exception {
        File hiccup = hlog(dir, "x/hiccup.hlog", 1000, new long[]{2_000_000});
        // The directory name node_z1 gives host z1, and the entry folder benchmarks_3 gives step
        // 3.
        File zip = new File(dir, "node_z1/results.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry and an empty entry sit beside the results.
            z.putNextEntry(new ZipEntry("run/"));
            z.putNextEntry(new ZipEntry("benchmarks_3/samples_1_read_0.txt"));
            z.write(SAMPLES.getBytes());
            z.putNextEntry(new ZipEntry("benchmarks_3/hiccup.hlog"));
            try (FileInputStream in = new FileInputStream(hiccup)) {
                // Copies the real HDR log bytes into the archive entry.
                in.transferTo(z);
            }
            z.putNextEntry(new ZipEntry("run/notes.txt"));
        }
        // The hiccup pass runs over directories only, so the archive is read through its directory.
        String out = run(zip.getParent());
        String read = obj(out, "\"operation\": \"read\",");
        assertTrue(read.contains("\"total_values\": 3,") && read.contains("\"operation_step\": 3,"), out);
        String h = obj(out, "\"name\": \"hiccup_times\",");
        assertTrue(h.contains("\"values\": [ 2.001 ],") && h.contains("\"host\": \"z1\","), out);
    }

    @Test
    void includeExcludeAndSkipShortFilterTheResults() throws Exception {
        File f = write(dir, "jMeter_a.samples", JMETER + "1000,5,login,200,OK,t1,true,4\n"
                + "1000,5,log out,200,OK,t1,true,4\n2000,5,log out,200,OK,t1,true,4\n");
        // Both operations match the include pattern. log_SP_out excludes "log out", and with
        // filters set no all-operations total is printed.
        String out = run("--include=log.*", "--exclude=log_SP_out", f.getPath());
        assertNotNull(obj(out, "\"operation\": \"login\","));
        assertNull(obj(out, "\"operation\": \"log out\","));
        assertNull(obj(out, "\"operation\": \"all operations\","));
        // Login has a single row while log out has two rows a second apart, and --skip-short keeps
        // only log out.
        out = run("--skip-short", f.getPath());
        assertNull(obj(out, "\"operation\": \"login\","));
        assertNotNull(obj(out, "\"operation\": \"log out\","));
    }

    @Test
    void intervalsAndExtractsCutTheirTimeRanges() throws Exception {
        File f = write(dir, "samples_1_read_0.txt", SAMPLES);
        File h = hlog(dir, "hiccup.hlog", 0, new long[]{1_000_000}, new long[]{3_000_000}, new long[]{4_000_000});
        // The early extract keeps the samples at 1.0 and 1.5 s and ends at 1500 ms.
        String out = run("--extracts=0,1,early,0,bad", "--intervals=2,3,late,0", f.getPath(), h.getPath());
        String early = obj(out, "\"operation\": \"read early\",");
        assertTrue(early.contains("\"total_values\": 2,") && early.contains("\"end\": 1500"), early);
        assertNull(obj(out, "\"operation\": \"late\","), "only _all intervals without --hiccup-per-op");
        // The named interval from 2 to 3 s appears only with --hiccup-per-op, where it holds the
        // one hiccup value starting at 2000.
        out = run("--hiccup-per-op", "--intervals=2,3,late,0", h.getPath());
        String late = obj(out, "\"operation\": \"late\",");
        assertTrue(late.contains("\"total_values\": 1,") && late.contains("\"start\": 2000,"), out);
        // An interval with no name leaves the _all series whole.
        out = run("--intervals=1,2", h.getPath());
        assertTrue(obj(out, "\"operation\": \"_all\",").contains("\"total_values\": 3,"), out);
    }

    @Test
    void printOptionsAndUnsupportedFiles() throws Exception {
        File f = write(dir, "samples_1_read_0.txt", SAMPLES);
        // With JSON printing off nothing is printed, unless the distribution table is asked for.
        assertEquals("", run("--print-json=false", f.getPath()));
        assertTrue(run("--print-json=false", "--print-distribution=true", f.getPath()).contains("Value     Percentile"));
        assertTrue(run("--round-value=false", f.getPath()).contains("\"values\": [ 4.0,0,1.0 ],"));
        File other = write(dir, "other.txt", "x");
        // One unsupported argument stops the whole run: even the valid sample file prints nothing,
        // and the error names the bad argument.
        assertEquals("", run(other.getPath(), f.getPath()));
        assertTrue(Hdr.err.contains("Unsupported option or file or non existing directory: " + other.getPath()));
        // A bare "--" also prints nothing, and the sample file is left in place.
        assertEquals("", run("--", f.getPath()));
        assertTrue(Files.exists(f.toPath()));
    }
}
