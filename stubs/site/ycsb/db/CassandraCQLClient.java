/*
 * Stand-in for YCSB's Cassandra binding (site.ycsb:cassandra-binding), which no registry serves
 * here. It hands on to the DataStax Java driver 3.x. Records live in keyspace
 * cassandra.keyspace (default ycsb), in the workload's table, as a y_id key and blob fields;
 * the keyspace and the table are created when they are missing.
 */
package site.ycsb.db;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import site.ycsb.ByteArrayByteIterator;
import site.ycsb.ByteIterator;
import site.ycsb.DB;
import site.ycsb.DBException;
import site.ycsb.Status;

/**
 * Shares one Cluster and Session across all instances, counted by users so that the last cleanup
 * closes them, and caches prepared statements by their CQL text. Unlike YCSB's Cassandra binding,
 * init creates the keyspace, with SimpleStrategy and replication factor 1, and a table of
 * fieldcount blob columns when they are missing, rather than expecting both to exist already.
 */
public class CassandraCQLClient extends DB {
  private static final String KEY = "y_id";

  // One cluster connection serves every client thread; the last cleanup closes it.
  private static Cluster cluster;
  private static Session session;
  private static int users;
  private static final Map<String, PreparedStatement> STATEMENTS = new ConcurrentHashMap<>();

  private String keyspace;

  @Override
  public void init() throws DBException {
    keyspace = getProperties().getProperty("cassandra.keyspace", "ycsb");
    synchronized (CassandraCQLClient.class) {
      if (session == null) {
        connect();
      }
      users++;
    }
  }

  private void connect() throws DBException {
    // Only hosts, port, keyspace, table, field and connection-count properties are read here. The
    // binding's cassandra.username, cassandra.password and read and write consistency-level
    // properties are ignored, so every statement runs at the driver's default consistency.
    String hosts = getProperties().getProperty("hosts");
    if (hosts == null) {
      throw new DBException("Required property \"hosts\" missing for CassandraCQLClient");
    }
    int port = Integer.parseInt(getProperties().getProperty("port", "9042"));
    int core = Integer.parseInt(getProperties().getProperty("cassandra.coreconnections", "1"));
    int max = Integer.parseInt(getProperties().getProperty("cassandra.maxconnections", "" + Math.max(core, 1)));
    String table = getProperties().getProperty("table", "usertable");
    int fieldCount = Integer.parseInt(getProperties().getProperty("fieldcount", "10"));
    String prefix = getProperties().getProperty("fieldnameprefix", "field");
    Cluster c = Cluster.builder()
        .addContactPoints(hosts.split(","))
        .withPort(port)
        .withPoolingOptions(new PoolingOptions().setConnectionsPerHost(HostDistance.LOCAL, core, max))
        .withoutJMXReporting()
        .build();
    try {
      Session s = c.connect();
      s.execute("CREATE KEYSPACE IF NOT EXISTS " + keyspace
          + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
      StringBuilder columns = new StringBuilder(KEY + " varchar PRIMARY KEY");
      for (int i = 0; i < fieldCount; i++) {
        columns.append(", ").append(prefix).append(i).append(" blob");
      }
      s.execute("CREATE TABLE IF NOT EXISTS " + keyspace + "." + table + " (" + columns + ")");
      cluster = c;
      session = s;
    } catch (RuntimeException e) {
      c.close();
      throw new DBException(e);
    }
  }

  @Override
  public void cleanup() throws DBException {
    synchronized (CassandraCQLClient.class) {
      if (--users == 0) {
        cluster.close();
        cluster = null;
        session = null;
        STATEMENTS.clear();
      }
    }
  }

  private BoundStatement bind(String cql, Object... values) {
    return STATEMENTS.computeIfAbsent(cql, session::prepare).bind(values);
  }

  private String columns(Set<String> fields) {
    return fields == null ? "*" : String.join(", ", fields);
  }

  private static void fill(Row row, Map<String, ByteIterator> result) {
    for (ColumnDefinitions.Definition column : row.getColumnDefinitions()) {
      if (!column.getName().equals(KEY)) {
        ByteBuffer value = row.getBytes(column.getName());
        byte[] bytes = new byte[value == null ? 0 : value.remaining()];
        if (value != null) {
          value.duplicate().get(bytes);
        }
        result.put(column.getName(), new ByteArrayByteIterator(bytes));
      }
    }
  }

  @Override
  public Status read(String table, String key, Set<String> fields, Map<String, ByteIterator> result) {
    try {
      Row row = session.execute(bind("SELECT " + columns(fields) + " FROM " + keyspace + "." + table
          + " WHERE " + KEY + " = ? LIMIT 1", key)).one();
      if (row == null) {
        return Status.NOT_FOUND;
      }
      fill(row, result);
      return Status.OK;
    } catch (RuntimeException e) {
      return Status.ERROR;
    }
  }

  @Override
  public Status scan(String table, String startkey, int recordcount, Set<String> fields,
      Vector<HashMap<String, ByteIterator>> result) {
    try {
      ResultSet rows = session.execute(bind("SELECT " + columns(fields) + " FROM " + keyspace + "." + table
          + " WHERE token(" + KEY + ") >= token(?) LIMIT ?", startkey, recordcount));
      for (Row row : rows) {
        HashMap<String, ByteIterator> values = new HashMap<>();
        fill(row, values);
        result.add(values);
      }
      return Status.OK;
    } catch (RuntimeException e) {
      return Status.ERROR;
    }
  }

  @Override
  public Status update(String table, String key, Map<String, ByteIterator> values) {
    List<Object> bound = new ArrayList<>();
    List<String> assignments = new ArrayList<>();
    for (Map.Entry<String, ByteIterator> value : values.entrySet()) {
      assignments.add(value.getKey() + " = ?");
      bound.add(ByteBuffer.wrap(value.getValue().toArray()));
    }
    bound.add(key);
    return execute("UPDATE " + keyspace + "." + table + " SET " + String.join(", ", assignments)
        + " WHERE " + KEY + " = ?", bound);
  }

  @Override
  public Status insert(String table, String key, Map<String, ByteIterator> values) {
    List<Object> bound = new ArrayList<>();
    List<String> names = new ArrayList<>();
    names.add(KEY);
    bound.add(key);
    for (Map.Entry<String, ByteIterator> value : values.entrySet()) {
      names.add(value.getKey());
      bound.add(ByteBuffer.wrap(value.getValue().toArray()));
    }
    return execute("INSERT INTO " + keyspace + "." + table + " (" + String.join(", ", names) + ") VALUES ("
        + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")", bound);
  }

  @Override
  public Status delete(String table, String key) {
    return execute("DELETE FROM " + keyspace + "." + table + " WHERE " + KEY + " = ?", List.of(key));
  }

  private Status execute(String cql, List<Object> values) {
    try {
      session.execute(bind(cql, values.toArray()));
      return Status.OK;
    } catch (RuntimeException e) {
      return Status.ERROR;
    }
  }
}
