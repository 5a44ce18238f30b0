package org.test.tools;

/**
* keep info about outlier value
*/
class OutlierDef {
    public String name;
    public double value;
    public double latency;

    /**
     * Prints the fields joined by commas, for example "x,1.5,2.0".
     */
    public String toString() {
        return name +','+ value +','+ latency;
    }
}
