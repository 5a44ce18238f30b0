/*
 * Stand-in for site.ycsb.DBWrapper of the modified YCSB that the benchmark was written against,
 * which no registry serves; it takes the place of site.ycsb:core's class of this name. It hands
 * each call on to the real binding and records the call's latency in nanoseconds into
 * recorderTime while that is set.
 */
package site.ycsb;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.function.Supplier;

import org.HdrHistogram.Recorder;

/**
 * Unlike YCSB's public DBWrapper, which records each operation's latency in microseconds into
 * Measurements under that operation's name, this stub records nanoseconds only into the shared
 * recorderTime, with all operation kinds mixed together, and measures nothing for cleanup.
 */
public class DBWrapper extends DB {
  /**
   * Where operation latencies go, in nanoseconds; null records nothing.
   */
  public static volatile Recorder recorderTime;

  private final DB db;

  public DBWrapper(DB db) {
    this.db = db;
  }

  private Status measure(Supplier<Status> operation) {
    long start = System.nanoTime();
    Status status = operation.get();
    Recorder recorder = recorderTime;
    if (recorder != null) {
      recorder.recordValue(System.nanoTime() - start);
    }
    return status;
  }

  @Override
  public void setProperties(Properties p) {
    db.setProperties(p);
  }

  @Override
  public Properties getProperties() {
    return db.getProperties();
  }

  @Override
  public void init() throws DBException {
    db.init();
  }

  @Override
  public void cleanup() throws DBException {
    db.cleanup();
  }

  @Override
  public Status read(String table, String key, Set<String> fields, Map<String, ByteIterator> result) {
    return measure(() -> db.read(table, key, fields, result));
  }

  @Override
  public Status scan(String table, String startkey, int recordcount, Set<String> fields,
      Vector<HashMap<String, ByteIterator>> result) {
    return measure(() -> db.scan(table, startkey, recordcount, fields, result));
  }

  @Override
  public Status update(String table, String key, Map<String, ByteIterator> values) {
    return measure(() -> db.update(table, key, values));
  }

  @Override
  public Status insert(String table, String key, Map<String, ByteIterator> values) {
    return measure(() -> db.insert(table, key, values));
  }

  @Override
  public Status delete(String table, String key) {
    return measure(() -> db.delete(table, key));
  }
}
