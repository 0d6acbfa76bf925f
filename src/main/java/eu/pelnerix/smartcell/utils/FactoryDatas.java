/*
 * Carries a cell's factory identification and its settings for up to two channels as public
 * fields, with no behaviour beyond construction. The no-argument constructor gives empty strings,
 * zero ranges and modes, one channel and a hold threshold of 0.05 on both channels. The full
 * constructor stores each argument unchanged.
 */
package eu.pelnerix.smartcell.utils;

public class FactoryDatas {

    public String cellName;
    public String design;
    public String serial;
    public String maxRate;
    public int channelCount;
    public String ch1Unit;
    public Float ch1Range;
    public String ch1Type;
    public int ch1CalMode;
    public String ch2Unit;
    public Float ch2Range;
    public String ch2Type;
    public int ch2CalMode;
    public String ch1Gain;
    public String ch2Gain;
    public Float ch1HoldZ;
    public Float ch2HoldZ;

    public FactoryDatas() {
        cellName = "";
        design = "";
        serial = "";
        maxRate = "";
        channelCount = 1;
        ch1Unit = "";
        ch1Range = 0.0F;
        ch1Type = "";
        ch1CalMode = 0;
        ch2Unit = "";
        ch2Range = 0.0F;
        ch2Type = "";
        ch2CalMode = 0;
        ch1Gain = "";
        ch2Gain = "";
        // The chained assignment gives both hold thresholds the same 0.05 value.
        ch2HoldZ = ch1HoldZ = 0.05F;
    }

    /**
     * No checks are made: nulls are kept, and channelCount is not compared with which ch2 fields
     * are filled.
     */
    public FactoryDatas(String cell_name, String design, String serial, String max_SPS, int channels, String ch1_unit, Float ch1_range, String ch1_type, int ch1_mode, String ch2_unit, Float ch2_range, String ch2_type, int ch2_mode, String ch1_gain, String ch2_gain, Float hold1, Float hold2) {

        this.cellName = cell_name;
        this.design = design;
        this.serial = serial;
        this.maxRate = max_SPS;
        this.channelCount = channels;
        this.ch1Unit = ch1_unit;
        this.ch1Range = ch1_range;
        this.ch1Type = ch1_type;
        this.ch1CalMode = ch1_mode;
        this.ch2Unit = ch2_unit;
        this.ch2Range = ch2_range;
        this.ch2Type = ch2_type;
        this.ch2CalMode = ch2_mode;
        this.ch1Gain = ch1_gain;
        this.ch2Gain = ch2_gain;
        this.ch1HoldZ = hold1;
        this.ch2HoldZ = hold2;
    }
}
