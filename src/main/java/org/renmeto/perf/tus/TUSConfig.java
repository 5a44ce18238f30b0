/*
 * Holds benchmark settings with their defaults, loaded from YAML in TUSBenchRunner; Lombok @Data
 * supplies the getters the runner calls. toString writes every field, with each SLA entry as its
 * percentile followed by its latency and window truncated to long.
 */
package org.renmeto.perf.tus;

import java.util.ArrayList;

import lombok.Data;

@Data
public class TUSConfig {
    public int time = 5;
    /**
     * A value of 0 makes the high-bound search fall back to time.
     */
    public int highBoundTime = 0;
    public int warmupTime = 5;
    /**
     * A value of 0 makes run search for the high bound instead of using this one.
     */
    public int highBound = 0;
    public int startingRatePercent = 50;
    public int ratePercentStep = 1;
    public int startingHighBound = 0;
    /**
     * A run counts as saturated when the requested rate is at least this factor times the achieved
     * rate.
     */
    public double targetFactor = 1.01;
    public double rangeStartTime = 0;
    public String histogramsDir = "./histograms";

    /**
     * Each entry holds a percentile, a maximum latency in ms and a window length in ms.
     */
    public ArrayList<double[]> slaConfig = new ArrayList<double[]>();

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("time=").append(time)
            .append(", highBoundTime=").append(highBoundTime)
            .append(", warmupTime=").append(warmupTime)
            .append(", highBound=").append(highBound)
            .append(", startingRatePercent=").append(startingRatePercent)
            .append(", ratePercentStep=").append(ratePercentStep)
            .append(", startingHighBound=").append(startingHighBound)
            .append(", targetFactor=").append(targetFactor)
            .append(", rangeStartTime=").append(rangeStartTime)
            .append(", histogramsDir=").append(histogramsDir)
            .append(", slaConfig=[");
        for (int i = 0; i < slaConfig.size(); i++) {
            double[] d = slaConfig.get(i);
            if (i > 0) {
                sb.append(",");
            }
            sb.append("[");
            sb.append(d[0]);
            sb.append(",");
            // Truncation here matches the long casts applied when checking SLAs.
            sb.append((long) d[1]);
            sb.append(",");
            sb.append((long) d[2]);
            sb.append("]");
        }
        sb.append("]");
        return sb.toString();
    }
}
