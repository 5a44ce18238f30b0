/*
 * Cassandra and YCSB settings layered on the shared TUSConfig. Lombok generates equality, hashing
 * and toString that include the parent's fields.
 */
package org.renmeto.perf.tus;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CassandraYCSBConfig extends TUSConfig {
    //YCSB config
    public String[] hosts = null;
    public String requestdistribution = "zipfian";
    public String measurementtype = "hdrhistogram";
    public String workload = "workloads/workloadc";
    public int port = 9042;
    public int threads = 48;
    public int fieldcount = 20;
    public int recordcount = 1000_000;
    public int operationcount = 10_000_000;
    public int status_interval = 1;

    /**
     * Both connection counts are passed on each run as cassandra.maxconnections and
     * cassandra.coreconnections.
     */
    public int cassandra_maxconnections = 12;
    public int cassandra_coreconnections = 12;

    public int core_workload_insertion_retry_limit = 2;
}
