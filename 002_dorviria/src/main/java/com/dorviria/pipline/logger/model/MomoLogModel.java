package com.dorviria.pipline.logger.model;

/**
 * One log record: a fixed row of values, one slot per key of the subclass, and the push size it
 * was taken at.
 */
public class MomoLogModel {
    protected String[] parmeter = new String[0];
    protected int pushSize;

    public void setParameter(int key, String value) {
        if (key >= 0 && key < parmeter.length) {
            parmeter[key] = value;
        }
    }

    /**
     * The slots joined by commas, then the push size.
     */
    public String toLogString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parmeter.length; i++) {
            sb.append(parmeter[i]).append(',');
        }
        sb.append(pushSize);
        return sb.toString();
    }
}
