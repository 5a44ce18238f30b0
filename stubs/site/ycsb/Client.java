/*
 * Stand-in for site.ycsb.Client of the modified YCSB that the benchmark was written against,
 * which no registry serves; it takes the place of site.ycsb:core's class of this name and hands
 * on to core for the workload, the DB base class and the statuses. run() runs the transaction
 * phase of a workload and returns the operations per second it achieved.
 */
package site.ycsb;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import site.ycsb.measurements.Measurements;

/**
 * Runs only the transaction phase: unlike YCSB's public Client, -load is ignored, no status thread
 * is started for -s and no measurement report is written at the end. Instead run() returns
 * completed operations per second. Only transactions for which doTransaction returned true are
 * counted, and the time runs from just before the threads start until the last one is joined.
 */
public final class Client {
  private Client() {
  }

  /**
   * Takes -db class, -threads n, -target ops/s in all (0: unthrottled), -P workload file and
   * -p name=value; -t, -s and unknown flags are accepted and ignored. Runs for maxexecutiontime
   * seconds (0: no limit) or operationcount operations, whichever ends first.
   */
  public static double run(String[] args) throws Exception {
    Properties props = new Properties();
    Properties overrides = new Properties();
    String dbName = "site.ycsb.BasicDB";
    int threads = 1;
    double target = 0;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "-db": dbName = args[++i]; break;
        case "-threads": threads = Integer.parseInt(args[++i]); break;
        case "-target": target = Double.parseDouble(args[++i]); break;
        case "-P":
          try (InputStream in = new FileInputStream(args[++i])) {
            props.load(in);
          }
          break;
        case "-p":
          String pair = args[++i];
          int eq = pair.indexOf('=');
          overrides.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
          break;
        default: break;
      }
    }
    props.putAll(overrides);

    Measurements.setProperties(props);
    Workload workload = (Workload) Class.forName(props.getProperty("workload", "site.ycsb.workloads.CoreWorkload"))
        .getDeclaredConstructor().newInstance();
    workload.init(props);

    long operationCount = Long.parseLong(props.getProperty("operationcount", "0"));
    long maxExecutionNanos = Long.parseLong(props.getProperty("maxexecutiontime", "0")) * 1_000_000_000L;
    double perThreadTarget = target / threads;

    List<DB> dbs = new ArrayList<>();
    try {
      for (int t = 0; t < threads; t++) {
        DB db = new DBWrapper((DB) Class.forName(dbName).getDeclaredConstructor().newInstance());
        db.setProperties(props);
        db.init();
        dbs.add(db);
      }

      AtomicLong done = new AtomicLong();
      List<Thread> workers = new ArrayList<>();
      long start = System.nanoTime();
      for (int t = 0; t < threads; t++) {
        DB db = dbs.get(t);
        Object state = workload.initThread(props, t, threads);
        long ops = operationCount > 0 ? operationCount / threads + (t < operationCount % threads ? 1 : 0) : Long.MAX_VALUE;
        Thread worker = new Thread(() -> {
          for (long n = 0; n < ops && !workload.isStopRequested(); n++) {
            long now = System.nanoTime();
            if (perThreadTarget > 0) {
              // The n-th operation of this thread is due n / perThreadTarget seconds after start.
              long due = start + (long) (n * 1_000_000_000L / perThreadTarget);
              while (due > now) {
                LockSupport.parkNanos(due - now);
                now = System.nanoTime();
              }
            }
            if (maxExecutionNanos > 0 && now - start >= maxExecutionNanos) {
              break;
            }
            if (!workload.doTransaction(db, state)) {
              break;
            }
            done.incrementAndGet();
          }
        }, "YCSB client " + t);
        workers.add(worker);
        worker.start();
      }
      for (Thread worker : workers) {
        worker.join();
      }
      double seconds = (System.nanoTime() - start) / 1e9;
      workload.cleanup();
      return done.get() / seconds;
    } finally {
      for (DB db : dbs) {
        db.cleanup();
      }
    }
  }
}
