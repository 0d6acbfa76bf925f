/*
 * Stores one mode's name, the measured series for two channels and four maxima, and is
 * Serializable. Add and Add2 append a value. Once ModeManager.Instance.DataCnt exceeds 5000, each
 * append also drops the oldest value, so the list no longer grows while that count stays above
 * 5000.
 */
package eu.pelnerix.smartcell;

import java.io.Serializable;
import java.util.LinkedList;

class ModeData implements Serializable {
    LinkedList<Float> MeasuredData;
    LinkedList<Float> MeasuredData2;
    String ModeName;
    float max1;
    float max2;
    float max1_2;
    float max2_2;


    ModeData(String modeName) {
        ModeName = modeName;
        MeasuredData = new LinkedList<>();
        MeasuredData2 = new LinkedList<>();
    }

    /**
     * Add new measurement
     *
     * @param dataItem calculated items
     */
    void Add(float dataItem) {
        MeasuredData.add(dataItem);
        if (ModeManager.Instance.DataCnt > 5000) MeasuredData.removeFirst();
    }

    void Add2(float dataItem) {
        MeasuredData2.add(dataItem);
        if (ModeManager.Instance.DataCnt > 5000) MeasuredData2.removeFirst();
    }

}
