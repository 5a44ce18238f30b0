#!/usr/bin/env bash
# Starts a one-node Kafka broker (KRaft, broker and controller) on 127.0.0.1:9092 in the
# background, with its jars resolved by Maven from scripts/kafka-pom.xml and its config, data and
# log under target/kafka. A broker already listening there is left alone.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/kafka
listening() { (echo > /dev/tcp/127.0.0.1/9092) 2>/dev/null; }
if listening; then echo "Kafka already listening on 127.0.0.1:9092"; exit 0; fi
mkdir -p "$dir"
[ -s "$dir/classpath" ] || mvn -B -q -f scripts/kafka-pom.xml dependency:build-classpath -Dmdep.outputFile="$dir/classpath"
cp=$(cat "$dir/classpath")
cat > "$dir/server.properties" <<CONF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
inter.broker.listener.name=PLAINTEXT
log.dirs=$dir/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
CONF
if [ ! -f "$dir/data/meta.properties" ]; then
  java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" \
    -c "$dir/server.properties" > "$dir/format.log" 2>&1
fi
nohup java -Xmx1g -cp "$cp" kafka.Kafka "$dir/server.properties" > "$dir/kafka.log" 2>&1 &
for _ in $(seq 1 120); do
  if listening; then echo "Kafka listening on 127.0.0.1:9092 (log: $dir/kafka.log)"; exit 0; fi
  sleep 1
done
echo "Kafka did not start; see $dir/kafka.log" >&2
exit 1
