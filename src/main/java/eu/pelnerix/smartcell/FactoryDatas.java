/*
 * Holds a cell's factory data as plain fields: identity strings plus, for each of two channels,
 * unit, range, type, calibration mode, gain and a hold value starting at 0.05.
 */
package eu.pelnerix.smartcell;

class FactoryDatas {
    String cellName = "";
    String design = "";
    String serial = "";
    String maxRate = "";
    String chanelN = "";

    String ch1Unit = "";
    Float ch1Range = 0f;
    String ch1Type = "";
    int ch1CalMode = 0;
    String ch1Gain = "";
    Float ch1HoldZ = 0.05f;

    String ch2Unit = "";
    Float ch2Range = 0f;
    String ch2Type = "";
    int ch2CalMode = 0;
    String ch2Gain = "";
    Float ch2HoldZ = 0.05f;

    FactoryDatas() {
    }
}
