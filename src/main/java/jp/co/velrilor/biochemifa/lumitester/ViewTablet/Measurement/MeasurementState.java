/*
 * Mutable holder for one measurement's tester Result, an index, a count, a size and an enabled
 * flag, with plain getters and setters and no checks between the values.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class MeasurementState {
    private Result tester;
    private int index;
    private int count;
    private int size;
    /**
     * Starts disabled; the int fields start at 0 and tester at null until set.
     */
    private boolean enabled = false;


    public Result getTester() {
        return tester;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTester(Result tester) {
        this.tester = tester;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getIndex() {
        return index;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
