/*
 * Drives KafkaBench against a local broker. Each test writes a YAML config into a temporary
 * directory, and one test adds a client properties file as a second argument. The tests check the
 * acknowledged rate that run returns and the message latencies the consumers record. They also
 * check that the constructor accepts only one or two existing files.
 */
package org.renmeto.perf.tus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.HdrHistogram.Recorder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the broker that scripts/start-kafka.sh starts on 127.0.0.1:9092.
 */
@Timeout(120)
class KafkaBenchTest {
    @TempDir
    File dir;

    /**
     * System.nanoTime gives every call a fresh topic, so one test's messages never reach another's
     * consumers.
     */
    String config(int producers) throws Exception {
        return Files.writeString(new File(dir, "kafka.yaml").toPath(), "brokerList: 127.0.0.1:9092\n"
                + "topic: tus-test-" + System.nanoTime() + "\nproducerThreadsNum: " + producers + "\nwarmupTime: 1\n").toString();
    }

    @Test
    void runRecordsEachMessageLatencyAndReturnsTheAcknowledgedRate() throws Exception {
        // The code's bootstrap.servers must win over the file's, or no client reaches the broker.
        String props = Files.writeString(new File(dir, "client.properties").toPath(),
                "bootstrap.servers=127.0.0.1:1\nclient.id=tus-test\n").toString();
        // The second argument is read as client properties, and the address from the YAML must
        // override the one written in it.
        KafkaBench bench = new KafkaBench(new String[]{config(2), props});
        // A first run joins the consumer group, whose committed offsets the measured run starts from.
        bench.run(100, null, 1);
        // A highest trackable value of Long.MAX_VALUE keeps every recorded latency in range.
        Recorder recorder = new Recorder(Long.MAX_VALUE, 3);
        double rate = bench.run(400, recorder, 3);
        // The measured run asks for 400 msgs/s over 3 s, and the result must land within 20 of
        // that.
        assertEquals(400, rate, 20);
        // The consumers record what arrives after warmupTime, about the 3 s of the run.
        assertEquals(1200, recorder.getIntervalHistogram().getTotalCount(), 180);
    }

    @Test
    void rateBelowTheProducerCountSendsNothing() throws Exception {
        Recorder recorder = new Recorder(Long.MAX_VALUE, 3);
        // Two messages a second over three producer threads leaves each thread less than one, so
        // run returns 0 and nothing is recorded.
        assertEquals(0, new KafkaBench(new String[]{config(3)}).run(2, recorder, 1));
        assertEquals(0, recorder.getIntervalHistogram().getTotalCount());
    }

    @Test
    void constructorChecksItsArguments() throws Exception {
        String config = config(1);
        // Zero or three arguments are rejected; only one or two are accepted.
        assertThrows(Exception.class, () -> new KafkaBench(new String[0]));
        assertThrows(Exception.class, () -> new KafkaBench(new String[]{config, config, config}));
        assertThrows(FileNotFoundException.class, () -> new KafkaBench(new String[]{dir + "/none.yaml"}));
        assertThrows(FileNotFoundException.class, () -> new KafkaBench(new String[]{config, dir + "/none.properties"}));
    }
}
