#!/usr/bin/env bash
# Starts a one-node Cassandra on 127.0.0.1:9042 in the background, with its jars resolved by Maven
# from scripts/cassandra-pom.xml and its config, data and log under target/cassandra. A node
# already listening there is left alone.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/cassandra
listening() { (echo > /dev/tcp/127.0.0.1/9042) 2>/dev/null; }
if listening; then echo "Cassandra already listening on 127.0.0.1:9042"; exit 0; fi
mkdir -p "$dir"
[ -s "$dir/classpath" ] || mvn -B -q -f scripts/cassandra-pom.xml dependency:build-classpath -Dmdep.outputFile="$dir/classpath"
cat > "$dir/cassandra.yaml" <<CONF
cluster_name: tus-bench
num_tokens: 16
partitioner: org.apache.cassandra.dht.Murmur3Partitioner
commitlog_sync: periodic
commitlog_sync_period: 10000ms
endpoint_snitch: SimpleSnitch
seed_provider:
  - class_name: org.apache.cassandra.locator.SimpleSeedProvider
    parameters:
      - seeds: "127.0.0.1:7000"
listen_address: 127.0.0.1
rpc_address: 127.0.0.1
native_transport_port: 9042
start_native_transport: true
data_file_directories:
  - $dir/data/data
commitlog_directory: $dir/data/commitlog
saved_caches_directory: $dir/data/saved_caches
hints_directory: $dir/data/hints
CONF
# The module exports and opens that Cassandra asks for on JDK 17.
opens=""
for p in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch java.base/java.lang.ref \
    java.management.rmi/com.sun.jmx.remote.internal.rmi java.rmi/sun.rmi.registry java.rmi/sun.rmi.server \
    java.sql/java.sql jdk.unsupported/sun.misc; do
  opens="$opens --add-exports $p=ALL-UNNAMED"
done
for p in java.base/java.lang.module java.base/jdk.internal.loader java.base/jdk.internal.ref \
    java.base/jdk.internal.reflect java.base/jdk.internal.math java.base/jdk.internal.module \
    java.base/jdk.internal.util.jar jdk.management/com.sun.management.internal java.base/sun.nio.ch \
    java.base/java.io java.base/java.nio java.base/java.util.concurrent java.base/java.util \
    java.base/java.util.concurrent.atomic java.base/java.lang java.base/java.math \
    java.base/java.lang.reflect java.base/java.net; do
  opens="$opens --add-opens $p=ALL-UNNAMED"
done
# shellcheck disable=SC2086
nohup java -Xms1g -Xmx1g $opens -Djdk.attach.allowAttachSelf=true \
  -Dcassandra.config="file:$dir/cassandra.yaml" -Dcassandra.storagedir="$dir/data" \
  -Dcassandra-foreground=yes -Dcassandra.skip_wait_for_gossip_to_settle=0 \
  -cp "$(cat "$dir/classpath")" org.apache.cassandra.service.CassandraDaemon > "$dir/cassandra.log" 2>&1 &
for _ in $(seq 1 180); do
  if listening; then echo "Cassandra listening on 127.0.0.1:9042 (log: $dir/cassandra.log)"; exit 0; fi
  sleep 1
done
echo "Cassandra did not start; see $dir/cassandra.log" >&2
exit 1
