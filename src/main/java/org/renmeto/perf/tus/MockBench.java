package org.renmeto.perf.tus;

import java.io.FileInputStream;

import org.HdrHistogram.Recorder;
import org.tinylog.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class MockBench implements AbstractBench {

  protected MockConfig config;

  public MockBench(String[] args) throws Exception {

    // Only a lower bound is checked; extra arguments are ignored.
    if (args.length < 1) {
      System.err.println("USAGE: java " + getClass().getName() + " config [properties]");
      throw new Exception();
    }

    String configFile = args[0];

    // Configure YAML -> object parser

    Yaml yaml = new Yaml(new Constructor(MockConfig.class));
    try (FileInputStream inputStream = new FileInputStream(configFile)) {
      config = yaml.load(inputStream);
    }
  }

  @Override
  public TUSConfig getConfig() {
    return config;
  }

  /**
   * Milliseconds taken by one Calc.pi(1) call; calls shorter than 1 ms record as 0.
   */
  public long w() {
    long start = System.currentTimeMillis();
    Calc.pi(1);
    return System.currentTimeMillis() - start;
  }

  /**
   * Repeats w() for ms milliseconds, recording each duration when a recorder is given.
   */
  void work(long ms, Recorder recorder, int time) {
    long start = System.currentTimeMillis();
    long finish = System.currentTimeMillis() + ms;

    long count = 0;
    while (System.currentTimeMillis() < finish) {
      long duration = w();
      if (recorder != null) {
        recorder.recordValue(duration);
      }
      ++count;
    }
    Logger.info("[MockBench] work: {} for {} ms", count, (System.currentTimeMillis() - start));
  }

  // Do the experiment on a small time range
  @Override
  public void warmup() {
    Logger.info("[MockBench] Warming up...");
    // 100 ms with no recorder, so nothing from warmup reaches a histogram.
    work(100, null, 1000);
    Logger.info("[MockBench] ...warmup ended");
  }

  // Do the experiment and return the actual throughput
  @Override
  public double run(double targetRate, Recorder recorder, int time) {
    Logger.info("[MockBench] targetRate = {}", targetRate);
    // Fixed 200 ms of work regardless of the target rate.
    work(200, recorder, time);

    return (targetRate < 1000) ? targetRate : 1000; // Mock actual throughput, capped at 1000
  }
}
