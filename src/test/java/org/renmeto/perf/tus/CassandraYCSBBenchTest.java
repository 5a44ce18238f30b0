/*
 * Drives CassandraYCSBBench against a local node. Each test builds a bench from a YAML file
 * written into a temporary directory. It then checks the rate that run returns and the latencies
 * it records, or the -1 that run returns when nothing answers on the port.
 */
package org.renmeto.perf.tus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.HdrHistogram.Histogram;
import org.HdrHistogram.Recorder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the node that scripts/start-cassandra.sh starts on 127.0.0.1:9042.
 */
@Timeout(120)
class CassandraYCSBBenchTest {
    @TempDir
    File dir;

    /**
     * Writes a two-thread, 100-record config for the given port and passes its path as the only
     * argument.
     */
    CassandraYCSBBench bench(int port) throws Exception {
        return new CassandraYCSBBench(new String[]{Files.writeString(new File(dir, "c.yaml").toPath(),
                "hosts: [127.0.0.1]\nport: " + port + "\nthreads: 2\nrecordcount: 100\n"
                + "cassandra_maxconnections: 2\ncassandra_coreconnections: 1\n").toString()});
    }

    @Test
    void runRecordsEachOperationAndReturnsTheAchievedRate() throws Exception {
        Recorder recorder = new Recorder(3);
        // Targets 200 ops/s for 3 s; the achieved rate must land within 20 of the target.
        double rate = bench(9042).run(200, recorder, 3);
        assertEquals(200, rate, 20);
        Histogram h = recorder.getIntervalHistogram();
        // Every operation is recorded, so the count should be near the rate times 3 seconds: about
        // 600, give or take 60.
        assertEquals(rate * 3, h.getTotalCount(), 60);
        assertEquals(true, h.getMinValue() > 1000, "latencies are in nanoseconds");
    }

    @Test
    void runWithoutANodeReturnsMinusOne() throws Exception {
        assertEquals(-1, bench(9).run(200, new Recorder(3), 1));
    }
}
