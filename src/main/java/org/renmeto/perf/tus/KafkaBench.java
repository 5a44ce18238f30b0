package org.renmeto.perf.tus;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.HdrHistogram.Recorder;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.tinylog.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * Benchmark that sends messages at a target rate and measures end-to-end latency. Each message
 * carries its System.nanoTime() send stamp, which the consumer subtracts from its own nanoTime.
 * That difference is only meaningful because both sides run in this same JVM.
 */
public class KafkaBench implements AbstractBench {

  /**
   * Poll timeout in ms. A consumer stops after one poll returns nothing for this long, so it must
   * exceed fetch.max.wait.ms.
   */
  private long timeout = 5000;
  private double totalProducerThroughput = 0;
  private Lock totalProducerThroughputLock = new ReentrantLock();
  private double totalConsumerThroughput = 0;
  private Lock totalConsumerThroughputLock = new ReentrantLock();

  private KafkaConfig config;

  private Properties consumerProps;
  private Properties producerProps;

  public KafkaBench(String[] args) throws Exception {

    // Exactly one or two arguments: the YAML config and, optionally, a client properties file.
    if (args.length < 1 || args.length > 2) {
      System.err.println("USAGE: java " + getClass().getName() + " config [properties]");
      throw new Exception();
    }

    String configFile = args[0];

    // Configure YAML -> object parser

    Yaml yaml = new Yaml(new Constructor(KafkaConfig.class));
    try (FileInputStream inputStream = new FileInputStream(configFile)) {
      config = yaml.load(inputStream);
    }

    Logger.info(config.toString());

    consumerProps = new Properties();
    producerProps = new Properties();

    // If present, include arbitrary properties for consumer/producer. The properties set
    // below take precedence over them.
    if (args.length == 2) {
      // File properties are loaded once and copied to the producer, so both clients see them. The
      // setup calls below run afterwards and overwrite any overlapping keys.
      try (FileInputStream inputStream = new FileInputStream(args[1])) {
        consumerProps.load(inputStream);
        producerProps.putAll(consumerProps);
      }
    }

    setupConsumerProps(consumerProps);
    setupProducerProps(producerProps);
  }

  static void join(Thread t) {
    try { t.join(); } catch (InterruptedException e) {}
  }

  @Override
  public void warmup() {
    // Set up consumer (also for warmup)
    Logger.info("Warming up...");

    // Values up to Long.MAX_VALUE at 3 significant digits. This recorder is never read, so warmup
    // latencies are discarded.
    Recorder recorder = new Recorder(Long.MAX_VALUE, 3);

    ArrayList<Thread> SLAConsumerThreads = new ArrayList<>();

    for (int i = 1; i <= config.consumerThreadsNum; i++) {
      SLAConsumerThreads.add(
          new Thread(
          new SLAKafkaConsumer(consumerProps, recorder, timeout, config.topic, 60,
              config.iaKeepEach, config.iaWindowSize, config.iaLowerKeepRatio, config.iaUpperKeepRatio),
          "SLA Consumer_warmup_ " + i));
    }

    // Consumers start before producers, because with auto.offset.reset=latest a consumer only sees
    // records written after it joins.
    SLAConsumerThreads.forEach(t -> t.start());

    ArrayList<Thread> SLAProducerThreads = new ArrayList<>();

    for (int i = 1; i <= config.producerThreadsNum; i++) {
      SLAProducerThreads.add(new Thread(
          new SLAKafkaProducer(producerProps, config.topic, 120, config.messageLength, 2000),
          "SLA Producer_warmup_ " + i));
    }

    SLAProducerThreads.forEach(t -> t.start());

    // Producers are joined first. Consumers end only after a poll stays empty for the timeout,
    // which happens once producers have stopped.
    SLAProducerThreads.forEach(t -> join(t));
    SLAConsumerThreads.forEach(t -> join(t));

    Logger.info("...warmup ended");
  }

  @Override
  public double run(double targetRate, Recorder recorder, int time) {
    int messageRate = (int) targetRate;
    // Integer division drops the remainder. For example, 1000 msgs/s over 3 producers gives 333
    // each (999 total), and a rate below the thread count gives 0.
    int perProducerMessageRate = messageRate / config.producerThreadsNum;

    // Reset before every run, because each thread adds its share into these sums when it finishes.
    totalProducerThroughputLock.lock();
    try { totalProducerThroughput = 0; } finally { totalProducerThroughputLock.unlock(); }

    totalConsumerThroughputLock.lock();
    try { totalConsumerThroughput = 0; } finally { totalConsumerThroughputLock.unlock(); }

    ArrayList<Thread> SLAConsumerThreads = new ArrayList<>();

    for (int i = 1; i <= config.consumerThreadsNum; i++) {
      SLAConsumerThreads.add(new Thread(
      new SLAKafkaConsumer(consumerProps, recorder, timeout, config.topic, config.warmupTime,
      config.iaKeepEach, config.iaWindowSize, config.iaLowerKeepRatio, config.iaUpperKeepRatio),
      "SLA Consumer_" + messageRate + " " + i));
    }

    SLAConsumerThreads.forEach(t -> t.start());

    ArrayList<Thread> SLAProducerThreads = new ArrayList<>();

    for (int i = 1; i <= config.producerThreadsNum; i++) {
      // Producers run warmupTime extra seconds, matching the span the consumers exclude from the
      // recorder.
      SLAProducerThreads.add(new Thread(new SLAKafkaProducer(producerProps, config.topic,
          time + config.warmupTime, config.messageLength, perProducerMessageRate), "SLA Producer_" + messageRate + " " + i));
    }

    SLAProducerThreads.forEach(t -> t.start());

    SLAProducerThreads.forEach(t -> join(t));
    SLAConsumerThreads.forEach(t -> join(t));

    Logger.info("Reguested MR {} msgs/s, actual producer MR {} msgs/s, actual consumer MR {} msgs/s",
        messageRate, (int) totalProducerThroughput, (int) totalConsumerThroughput);
    
    // Counts only sends acknowledged without error, so failed sends lower the reported rate.
    return totalProducerThroughput;
  }

  @Override
  public TUSConfig getConfig() {
    return config;
  }

  void setupConsumerProps(Properties consumerProps) {
    consumerProps.put("bootstrap.servers", config.brokerList);
    // Computed once per bench instance, so every consumer thread across warmup and all runs joins
    // this one group and they split the partitions.
    consumerProps.put("group.id", "test-group-" + System.currentTimeMillis());
    consumerProps.put("enable.auto.commit", "true");
    consumerProps.put("auto.offset.reset", "latest");
    consumerProps.put("receive.buffer.bytes", "16777216");
    consumerProps.put("send.buffer.bytes", "16777216");
    consumerProps.put("key.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    consumerProps.put("value.deserializer",
        "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    // Broker answers fetches immediately instead of waiting to fill them, keeping delivery delay
    // out of the measured latency.
    consumerProps.put("fetch.max.wait.ms", "0");
  }

  void setupProducerProps(Properties producerProps) {
    producerProps.put("bootstrap.servers", config.brokerList);
    producerProps.put("linger.ms", "0");
    // A full send buffer makes send() block instead of failing.
    producerProps.put("max.block.ms", Long.MAX_VALUE);
    producerProps.put("acks", config.producerAcks.toString());
    // No retries: a failed send is simply not counted by the callback.
    producerProps.put("retries", "0");
    // -1 keeps the client's default batch.size.
    if (config.batchSize != -1) {
      producerProps.put("batch.size", config.batchSize);
    }
    producerProps.put("key.serializer",
        "org.apache.kafka.common.serialization.ByteArraySerializer");
    producerProps.put("value.serializer",
        "org.apache.kafka.common.serialization.ByteArraySerializer");
  }

  /**
   * Sends fixed-size messages at messageRate per second, paced in 10 ms chunks, for maxTime
   * seconds.
   */
  class SLAKafkaProducer implements Runnable {
    Properties producerProps;
    String topic;
    int maxTime;
    int messageLength;
    int messageRate;

    SLAKafkaProducer(Properties producerProps, String topic, int maxTime,
        int messageLength, int messageRate) {
      this.producerProps = producerProps;
      this.topic = topic;
      this.maxTime = maxTime;
      this.messageLength = messageLength;
      this.messageRate = messageRate;
    }

    @Override
    public void run() {
      KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(producerProps);
      AtomicInteger messageCount = new AtomicInteger(0);
      Callback callback = new Callback() {
        @Override
        public void onCompletion(RecordMetadata metadata, Exception e) {
          if (e == null) {
            messageCount.addAndGet(1);
          }
        }
      };

      // Padding of ASCII spaces (byte 32) after the decimal timestamp. The consumer trims it away
      // before parsing.
      byte[] spaceBytes = new byte[messageLength];
      Arrays.fill(spaceBytes, (byte) 32);

      double timeDiffS = 0;
      long maxTimeMS = maxTime * 1000L;
      long timeChunkSizeMS = 10; // ms
      long timeChunkSizeNano = timeChunkSizeMS * 1000 * 1000; // ms -> ns
      long timeChunkCurrentNano = 0; // ns
      // Messages per 10 ms chunk; e.g. 2000 msgs/s gives 2000 / (1000 / 10) = 20.
      double messageRateMS = (double) messageRate / ((double) 1000 / timeChunkSizeMS);

      double messagesSent = 0;
      boolean running = true;
      long startTimeMS = System.currentTimeMillis();
      long timeChunkStartNano = System.nanoTime();
      while (running) {
        // A fractional per-chunk rate accumulates. At 150 msgs/s (1.5 per chunk) the floors
        // alternate 1, 2, 1, 2, averaging the exact rate.
        int from = (int) Math.floor(messagesSent);
        int to = (int) Math.floor(messagesSent + messageRateMS);

        for (int i = from; i < to; i++) {
          Long begin = System.nanoTime();
          byte[] message =
              (begin.toString() + new String(spaceBytes)).getBytes(StandardCharsets.UTF_8);
          producer.send(new ProducerRecord(topic, message), callback);
        }

        messagesSent += messageRateMS;
        timeChunkCurrentNano = (System.nanoTime() - timeChunkStartNano);
        // If a chunk finished early, sleep out the rest and advance the start by one chunk so the
        // schedule does not drift. After an overrun the clock restarts instead, and the lag is not
        // caught up.
        if (timeChunkCurrentNano - timeChunkSizeNano < 0) {
          timeChunkStartNano += timeChunkSizeNano;
          try {
            TimeUnit.NANOSECONDS.sleep(timeChunkSizeNano - timeChunkCurrentNano);
          } catch (InterruptedException ie) {
            /* Ignored. */ }
        } else {
          timeChunkStartNano = System.nanoTime();
        }

        if (System.currentTimeMillis() - startTimeMS >= maxTimeMS) {
          running = false;
          // Flush so in-flight sends complete and their callbacks are counted before the rate is
          // computed.
          producer.flush();
          timeDiffS = (double) (System.currentTimeMillis() - startTimeMS) / 1000;
        }
      }

      totalProducerThroughputLock.lock();
      try { totalProducerThroughput += messageCount.get() / timeDiffS; } finally { totalProducerThroughputLock.unlock(); }

      producer.close();
    }
  }

  /**
   * Consumes the topic, records per-message latency after warmupTime seconds, and optionally logs
   * latencies against a moving average.
   */
  class SLAKafkaConsumer implements Runnable {
    Properties consumerProps;
    Recorder recorder;
    long timeout;
    String topic;
    int warmupTime;
    int iaKeepEach; 
    int iaWindowSize; 
    double iaLowerKeepRatio;
    double iaUpperKeepRatio;

    SLAKafkaConsumer(Properties consumerProps, Recorder recorder, long timeout, String topic,
        int warmupTime, int iaKeepEach, int iaWindowSize, double iaLowerKeepRatio, double iaUpperKeepRatio) {
      this.consumerProps = consumerProps;
      this.recorder = recorder;
      this.timeout = timeout;
      this.topic = topic;
      this.warmupTime = warmupTime;
      this.iaKeepEach = iaKeepEach;
      this.iaWindowSize = iaWindowSize;
      this.iaLowerKeepRatio = iaLowerKeepRatio;
      this.iaUpperKeepRatio = iaUpperKeepRatio;
    }

    @Override
    public void run() {
      KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerProps);
      consumer.subscribe(Collections.singletonList(topic));
      consumer.seekToEnd(Collections.emptyList());
      // One poll to make sure we actually subscribe.
      consumer.poll(Duration.ZERO);

      boolean done = false;

      double incrementalAverage = 0;
      int windowSize = iaWindowSize;

      long messageCount = 0;
      long eachCount = 0;
      Duration pollDuration = Duration.ofMillis(timeout); // Considered long enough
                                                          // to trigger shutdown,
                                                          // and needs to be longer
                                                          // than
                                                          // the requested in
                                                          // --fetch.max.wait.ms.
      long warmupTimeMS = warmupTime * 1000L;
      // Zero means "not started"; set once the first poll in the loop returns.
      long startTimeMS = 0;
      long endTimeMS = 0;

      boolean firstIter = true;
      boolean lastWasPeak = false;

      while (!done) {
        // Taken before each poll, so the final empty poll's wait is excluded from the throughput
        // window.
        endTimeMS = System.currentTimeMillis();
        Iterator<ConsumerRecord<byte[], byte[]>> recordIter = consumer.poll(pollDuration).iterator();
        if (startTimeMS == 0) {
          startTimeMS = System.currentTimeMillis();
        }
        if (!recordIter.hasNext()) {
          done = true;
        }

        long currTimeDiff = System.currentTimeMillis() - startTimeMS;
        // One receive time per poll batch, so later records in a batch are measured against the
        // same instant.
        long currentTimeNano = System.nanoTime();
        while (recordIter.hasNext()) {
          byte[] curr = recordIter.next().value();
          String read = new String(curr, StandardCharsets.UTF_8);
          // Record values must be this producer's format (digits then spaces). Anything else
          // throws NumberFormatException and ends the thread.
          Long msgStartTime = Long.valueOf(read.trim());

          long elapsed = currentTimeNano - msgStartTime;

          if (currTimeDiff > warmupTimeMS) {
            // The moving average is reset once, when warmup ends.
            if (firstIter) {
              firstIter = false;
              incrementalAverage = 0;
            }
            if (recorder != null) {
              recorder.recordValue(elapsed);
            }
          }

          messageCount += 1;

          // 0 turns the average and logging off entirely, and also keeps the modulo below from
          // dividing by zero.
          if (iaKeepEach != 0) { 
            // Moving average in ms: ((w - 1) * avg + x) / w. With w=500, avg=2 and x=7 this gives
            // (499 * 2 + 7) / 500 = 2.01.
            incrementalAverage = ((double) (windowSize - 1) * incrementalAverage + elapsed / 1E06) / windowSize;
            
            // At the first sample avg = x / w, so the ratio equals w (500 by default) and is
            // treated as a peak.
            double ratio = elapsed / 1E06 / incrementalAverage;
            if (ratio > iaLowerKeepRatio && ratio < iaUpperKeepRatio) {
              // eachCount cycles 0..iaKeepEach-1, so every iaKeepEach-th regular sample is logged.
              if (eachCount % iaKeepEach == 0) {
                Logger.info("{},{} [regular] [incrementalAverage={}]", currTimeDiff, elapsed / 1E06, incrementalAverage);
              }
              lastWasPeak = false;
            } else {
              // With iaKeepEach=1 every regular sample is logged and peaks are not.
              if (iaKeepEach != 1) {
                if (!lastWasPeak) { // Only log the first of consecutive peaks
                  Logger.info("{},{} [peak] [incrementalAverage={}]", currTimeDiff, elapsed / 1E06, incrementalAverage);
                }
              }
              lastWasPeak = true;
            }
            eachCount = (eachCount + 1) % iaKeepEach;
          }
        }
      }

      double timeDiffS = (double) (endTimeMS - startTimeMS) / 1000;

      totalConsumerThroughputLock.lock();
      try { totalConsumerThroughput += messageCount / timeDiffS; } finally { totalConsumerThroughputLock.unlock(); }

      consumer.close();
    }
  }
}
