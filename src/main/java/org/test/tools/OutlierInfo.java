/*
 * Starts from an OutlierDef's name, value and latency, then adds a count and a running sum for
 * both value and latency, all starting at zero. toString renders
 * name,value=count/sum,latency=count/sum.
 */
package org.test.tools;

/**
* keep info about outlier with count and sum
*/
class OutlierInfo {
    public String name;
    public double value;
    public double latency;
    public int valueCount;
    public double valueSum;
    public int latencyCount;
    public double latencySum;

    public OutlierInfo(OutlierDef def) {
        this.name = def.name;
        this.value = def.value;
        this.latency = def.latency;
    }

    public String toString() {
        return name +','+ value +'='+ valueCount +'/'+ valueSum +','+ latency +'='+ latencyCount +'/'+ latencySum;
    }

}
