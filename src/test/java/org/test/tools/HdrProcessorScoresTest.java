/*
 * Tests how HdrProcessor turns score-style inputs into printed JSON metrics and score lines. The
 * inputs are JMH logs, top and mpstat logs, per-query time CSVs, and compile, rollout, image-size
 * and slive files, and one test calls HistogramResults.printValues directly. Each test writes its
 * inputs into a temporary directory, runs the processor through Hdr.run and picks out objects with
 * Hdr.obj, or reads the files the processor writes.
 */
package org.test.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.test.tools.Hdr.obj;
import static org.test.tools.Hdr.run;
import static org.test.tools.Hdr.write;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HdrProcessorScoresTest {
    @TempDir
    File dir;

    @Test
    void jmhLogGivesThroughputAverageAndSampleResults() throws Exception {
        write(dir, "time_out.log", "bench Start\nbench Finish\n");
        // The Time line is in seconds with a thousands comma, so 1,060.5 becomes an end of 1060500
        // ms.
        File f = write(dir, "run-jmh.log", "# JMH version: 1.37\n# Run complete. Total time: 00:01:00\n\n"
                + "Benchmark                          (size)   Mode  Cnt     Score    Error  Units\n"
                + "org.b.MyBench.read                     10  thrpt    5  1234.567 \u00b1 12.345  ops/s\n"
                + "org.b.MyBench.write                    10   avgt    5     2.500 \u00b1  0.100  ops/s\n"
                + "org.b.MyBench.sample                   10 sample  100     3.000 \u00b1  0.200  ops/s\n"
                + "org.b.MyBench.sample:sample\u00b7p0.99   10 sample          5.000           ops/s\n"
                + "\nTime: 1,060.5\n");
        String out = run(f.getPath());
        // The parameter value is appended to the method name, giving "read (10)", and the legend
        // names the (size) column.
        String read = obj(out, "\"operation\": \"read (10)\",");
        assertTrue(read.contains("\"name\": \"throughput\",") && read.contains("\"benchmark\": \"MyBench\","), read);
        assertTrue(read.contains("\"legend\": \"workload (size)\",") && read.contains("\"avg_value\": 1234.567,")
                && read.contains("\"stdev\": 12.345,") && read.contains("\"end\": 1060500"), read);
        // The thrpt mode becomes throughput and avgt becomes response_time. Trailing zeros are
        // dropped, so 2.500 prints as 2.5 and 0.100 as 0.1.
        String write = obj(out, "\"operation\": \"write (10)\",");
        assertTrue(write.contains("\"name\": \"response_time\",") && write.contains("\"avg_value\": 2.5,")
                && write.contains("\"stdev\": 0.1,"), write);
        String sample = obj(out, "\"operation\": \"sample (10)\",");
        // The ·p0.99 row gives the sample benchmark a percentile named 0.99 with value 5.
        assertTrue(sample.contains("\"avg_value\": 3,") && sample.contains("\"percentile_names\": [ 0.99 ],")
                && sample.contains("\"percentile_values\": [ 5 ],"), sample);
    }

    @Test
    void topLogWritesTopJsonOnce() throws Exception {
        // Both CPU line styles count. The us figure 12,5, with a decimal comma, becomes 12.5, and
        // 7.5%us becomes 7.5. The directory name node_h1 gives the key top_data_h1.
        File f = write(dir, "node_h1/top.log", "top - 10:00:00 up 1 day\n%Cpu(s):  12,5 us,  3,0 sy,  0,0 ni\n"
                + "Mem: 1000 total\nCpu(s):  7.5%us,  1.0%sy\n");
        run(f.getPath());
        String json = Files.readString(new File(dir, "node_h1/top.json").toPath());
        assertTrue(json.contains("\"top_data_h1\" : {") && json.contains("\"total_cpu_usage\" : [ 12.5,7.5 ]"), json);
        // A top.json that already exists is left untouched by a later run.
        Files.writeString(new File(dir, "node_h1/top.json").toPath(), "kept");
        run(f.getPath());
        assertEquals("kept", Files.readString(new File(dir, "node_h1/top.json").toPath()));
    }

    @Test
    void mpstatLogNeedsSystemInfoBesideIt() throws Exception {
        File alone = write(dir, "a/mpstat.log", "CPU %usr %idle\nall 1.0 99.0\n");
        // Without system_info1.log in the same directory, the mpstat log only produces an error
        // message.
        run(alone.getPath());
        assertTrue(Hdr.err.contains("Required system_info1.log file not found"), Hdr.err);
        write(dir, "b/system_info1.log", "CPU(s): 4\nNUMA node0 CPU(s): 0-1\nNUMA node1 CPU(s): 2,3\n");
        File f = write(dir, "b/mpstat.log", "CPU %usr %idle\nall 1.0 99.0\n\n");
        // With system_info1.log present, nothing goes to standard output, and stderr shows one
        // socket per NUMA node line.
        assertEquals("", run(f.getPath()));
        assertTrue(Hdr.err.contains("socket: NUMA node0") && Hdr.err.contains("socket: NUMA node1"), Hdr.err);
    }

    @Test
    void hdinsightTimesGiveMinColdWarmAndGeometricMeansOfPositiveValues() throws Exception {
        // q1 runs in 2 then 8, so cold is 2 and warm is 8, and q2's minimum is 0. Geometric means
        // use only positive values: cold gives 2 because q2's 0 is skipped, and warm gives
        // sqrt(8*4), about 5.657.
        String csv = "query,raw_query_time\nq1.sql,2\nq1.sql,8\nq2.sql,0\nq2.sql,4\n";
        write(dir, "run_3/times_raw.csv", csv);
        String out = run(new File(dir, "run_3").getPath());
        assertTrue(obj(out, "\"name\": \"q1_cold\",").contains("\"values\": [ 2 ],"), out);
        assertTrue(obj(out, "\"name\": \"q1_warm\",").contains("\"values\": [ 8 ],"), out);
        assertTrue(obj(out, "\"name\": \"q2_min\",").contains("\"values\": [ 0 ],"), out);
        assertTrue(obj(out, "\"name\": \"Geom cold geom 1\",").contains("\"value\": 2,"), out);
        assertTrue(obj(out, "\"name\": \"Geom cold best 1\",").contains("\"value\": 2,"), out);
        assertTrue(obj(out, "\"name\": \"Geom warm geom 2\",").contains("\"value\": 5.657,"), out);

        write(dir, "run/times_raw.csv", csv);
        write(dir, "run_x/times_raw.csv", csv);
        // Directories named run and run_x give no output, unlike run_3.
        assertEquals("", run(new File(dir, "run").getPath()) + run(new File(dir, "run_x").getPath()));
    }

    @Test
    void scoreFilesGoToJsonAndScoresFile() throws Exception {
        // The total time of 2500ms is reported as 2.5 s; the second line adds nothing.
        write(dir, "compile_time.out", "123 compilations, \"total time: 2500ms, avg: 20.3ms\"\nignored\n");
        // The first field of each line is a value, so 12.5 and 7.5 average to 10.
        write(dir, "rollout-time.log", "12.5,a\n7.5,b\n");
        write(dir, "rnimage-size.log", "123456 bytes\n");
        write(dir, "slive-mkdir.res", "Basic report for operation type mkdir\n-----\n"
                + "Rate for measurement \"successes\" = 123.4 operations/sec\n");
        // A file that reports two operation types yields no metric for either.
        write(dir, "slive-ls.res", "Basic report for operation type ls\nBasic report for operation type rm\n"
                + "Rate for measurement \"successes\" = 5 operations/sec\n");
        File scores = new File(dir, "scores.txt");
        String out = run("--scores=" + scores, dir.getPath());
        String rollout = obj(out, "\"name\": \"Rollout time\",");
        assertTrue(rollout.contains("\"values\": [ 12.5,7.5 ],") && rollout.contains("\"avg_value\": 10,"), rollout);
        assertTrue(obj(out, "\"name\": \"Compilations total time\",").contains("\"values\": [ 2.5 ],"), out);
        assertTrue(obj(out, "\"name\": \"mkdir\",").contains("\"value\": 123.4,"), out);
        assertTrue(obj(out, "\"name\": \"RNImage size\",").contains("\"value\": 123456,"), out);
        assertNull(obj(out, "\"name\": \"ls\","));
        assertNull(obj(out, "\"name\": \"rm\","));
        // Each score line is written once, in this order, with its unit.
        assertEquals(List.of("Score on compilations_avg: 123 count", "Score on compilations_total_time_avg: 2.5 s",
                "Score on compilations_avg_time_avg: 20.3 ms", "Score on rollout_time_avg: 10 s",
                "Score on mkdir: 123.4 op/s", "Score on rnimage_size: 123456 bytes"), Files.readAllLines(scores.toPath()));
    }

    @Test
    void printValuesFillsMetricWithGapsFilled() throws Exception {
        // The values read back below show that this sets the name, scale, host, delay and
        // operation step.
        HistogramResults res = new HistogramResults("response_times", "milliseconds", 1000D, 1000, "h1", 2, 0L, Long.MAX_VALUE);
        res.intervalInfo.name = "read";
        // Samples at 1.0 and 1.2 s fall in the first one-second slot and 4.2 s in the fourth.
        // Slots 2 and 3 are filled with zeros, and the values are each slot's largest, giving 2.5,
        // 0, 0 and 1. The end of 4200 comes from the last sample, and the failed row counts as the
        // error.
        HistogramResults.loadSamplesResponseTime(new ByteArrayInputStream(
                "1.0,0,0,2.5,true\n1.2,0,0,1.5,true\n4.2,0,0,1.0,false\n".getBytes()), List.of(res));
        Metric m = new Metric();
        res.printValues(m);
        assertEquals("response_times read h1 milliseconds 1000 2", m.getName() + " " + m.getOperation() + " "
                + m.getHost() + " " + m.getScale() + " " + m.getDelay() + " " + m.getOperation_step());
        assertEquals("1000 4200 3200 2 3 1", m.getStart() + " " + m.getEnd() + " " + m.getDuration() + " "
                + m.getNum_values() + " " + m.getTotal_values() + " " + m.getTotal_errors());
        assertArrayEquals(new Float[]{2f, 0f, 0f, 1f}, m.getCounts());
        assertArrayEquals(new Float[]{2.5f, 0f, 0f, 1f}, m.getValues());
    }
}
