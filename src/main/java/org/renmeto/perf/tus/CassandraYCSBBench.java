/*
 * Runs a YCSB workload against Cassandra. The constructor loads a YAML config from the file named
 * by the first argument. Each run builds a YCSB command line from that config plus the given rate
 * and duration. It then calls the YCSB client with the caller's Recorder placed in a static
 * DBWrapper field, which is cleared when the call ends.
 */
package org.renmeto.perf.tus;

import java.io.FileInputStream;
import java.io.InputStream;

import org.HdrHistogram.Recorder;
import org.test.tools.Utils;
import org.tinylog.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import site.ycsb.Client;
import site.ycsb.DBWrapper;

public class CassandraYCSBBench implements AbstractBench {
    protected CassandraYCSBConfig config;

    public CassandraYCSBBench(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("USAGE: java " + this.getClass().getName() + " config");
            throw new Exception();
        }

        String configFile = args[0];
        // SnakeYAML binds the document onto CassandraYCSBConfig fields, so keys the file omits
        // keep the defaults declared in that class.
        Yaml yaml = new Yaml(new Constructor(CassandraYCSBConfig.class));
        try (InputStream inputStream = new FileInputStream(configFile)) {
            config = yaml.load(inputStream);
        }
    }

    @Override
    public TUSConfig getConfig() {
        return config;
    }

    @Override
    public void warmup() {
        Logger.info("[CassandraYCSBBench] Warming up...");
        // Warmup passes rate 0 and a null recorder, so the static hook stays null for this run;
        // config.warmupTime sets the duration.
        run(0, null, config.warmupTime);
    }

    @Override
    public double run(double targetRate, Recorder recorder, int time) {
        Logger.info("[CassandraYCSBBench] targetRate = {}, time = {}", targetRate, time);
        // The rate is truncated to int, so 1500.9 becomes "-target 1500"; the time argument
        // becomes maxexecutiontime, while the other values come straight from the loaded config.
        String[] args = {
            "-t",
            "-db", "site.ycsb.db.CassandraCQLClient",
            "-threads", "" + config.threads,
            "-target", "" + (int)targetRate,
            "-s",
            "-P", config.workload,
            "-p", "hosts=" + Utils.join(config.hosts),
            "-p", "port=" + config.port,
            "-p", "cassandra.maxconnections=" + config.cassandra_maxconnections,
            "-p", "cassandra.coreconnections=" + config.cassandra_coreconnections,
            "-p", "fieldcount=" + config.fieldcount,
            "-p", "operationcount=" + config.operationcount,
            "-p", "maxexecutiontime=" + time,
            "-p", "recordcount=" + config.recordcount, 
            "-p", "requestdistribution=" + config.requestdistribution,
            "-p", "measurementtype=hdrhistogram",
            "-p", "measurement.interval=both",
            "-p", "status.interval=" + config.status_interval
        };

        try {
            // This is a static field shared by every instance, so the recorder it holds is the one
            // visible through DBWrapper until the finally block resets it.
            DBWrapper.recorderTime = recorder;
            return Client.run(args);
        } catch (Exception e) {
            Logger.error(e, "[CassandraYCSBBench] run failed");
            // Failures are logged and reported to the caller as -1 instead of propagating.
            return -1;
        } finally {
            // Clearing the field in finally keeps a later run, such as warmup with no recorder,
            // from inheriting this run's recorder.
            DBWrapper.recorderTime = null;
        }
    }
}
