package eu.pelnerix.smartcell.modemanager;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Stores the measured data of the current mode as linked list of floats.
 */
public class ModeData implements Serializable {

    /**
     * List with measured data of current mode
     */
    private LinkedList<Float> MeasuredData;

    /**
     * Name of the mode
     */
    private String ModeName;
    /**
     * Both maxima are 0 until set.
     */
    private float max1;
    private float max2;

    ModeData(String Modename) {
        ModeName = Modename;
        MeasuredData = new LinkedList<>();
    }

    /**
     * Grows without bound until the counter i passes Integer.MAX_VALUE - 1. From then on, each add
     * drops the oldest point, so the size stays fixed.
     */
    void add(float dataPoint, long i) {
        MeasuredData.add(dataPoint);
        //drop the oldest point once the counter exceeds Integer.MAX_VALUE - 1
        if (i > Integer.MAX_VALUE-1) {
            MeasuredData.removeFirst();
        }
    }

    public String getModeName() {
        return ModeName;
    }

    /**
     * Returns the stored list itself, so changes made by callers change this data.
     */
    public LinkedList<Float> getMeasuredData() {
        return MeasuredData;
    }

    public float getMax1() {
        return max1;
    }

    public float getMax2() {
        return max2;
    }

    public void setMax1(float max1) {
        this.max1 = max1;
    }

    public void setMax2(float max2) {
        this.max2 = max2;
    }
}
