/*
 * Pairs an operation and scale with a score; the float argument is widened to double.
 */
package org.test.tools;

/**
* keep info about score
*/
class ScoreInfo {
    public String operation;
    public String scale;
    public double value;

    public ScoreInfo(String operation, String scale, float value) {
        this.operation = operation;
        this.scale = scale;
        this.value = value;
    }
}
