package org.renmeto.perf.tus;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class KafkaConfig extends TUSConfig {
  /**
   * Comma-separated host:port list passed as bootstrap.servers.
   */
  public String brokerList                 = null;
  public String topic                      =  null;
  /**
   * Passed as the producer acks setting.
   */
  public String producerAcks               =  "1";
  public int messageLength                 =  1000;    // Bytes
  public int producerThreadsNum            =  1;
  public int consumerThreadsNum            =  1;
  /**
   * -1 keeps the Kafka client default.
   */
  public int batchSize                     =  -1;
  /**
   * 0 disables latency logging; N logs every N-th regular sample.
   */
  public int iaKeepEach                    =  0;
  public int iaWindowSize                  =  500;   // Steps per incremental average for reported latencies
  public double iaLowerKeepRatio           =  0.25;  // Don't report here if current is below avg * ratio
  public double iaUpperKeepRatio           =  2;     // Don't report here if current is above avg * ratio
}
