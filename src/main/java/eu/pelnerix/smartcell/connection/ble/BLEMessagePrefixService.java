/*
 * Holds one fixed prefix set per message category, built from arrays when the single instance is
 * created, and answers membership questions against those sets. getMessageCategory tries battery,
 * factory, settings and calibration in that order and returns UTILS for everything else. The
 * public static calibChannelMap pairs the direction characters and some channel digits with the
 * brace and two-letter codes that BLEMessageMapperService writes into calibration prefixes.
 */
package eu.pelnerix.smartcell.connection.ble;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Classifies mapped cell text by the exact prefix before its last colon (calibration text before
 * its first, as its dates hold colons). Each category has its own fixed prefix set.
 */
public class BLEMessagePrefixService {

    private static BLEMessagePrefixService INSTANCE;
    private final String battery[] = {"@|BV",
                                     "@|BP",
                                     "@|CS"};

    /**
     * Lookups compare whole prefixes, so "@|BV1" does not match "@|BV".
     */
    private final HashSet<String> batterySet = new HashSet<>(Arrays.asList(battery));

    /**
     * "@|X1" and "@|X2" match only those exact prefixes, not longer ones such as "@|X1R", which
     * the mapper turns into "@<R0" before classification.
     */
    private final String factory[] = {"@|X1","@|X2", "@|Sn", "@|CN", "@|SM",
                                        "@<CT","@<U0","@<R0", "@<PG", "@<ZR",
                                        "@>CT","@>U0","@>R0", "@>PG", "@>ZR"
                                        };

    private final HashSet<String> factorySet = new HashSet<>(Arrays.asList(factory));

    private final String settings[] ={"@|N1","@|N2","@|SR",
                                        "@<Tr","@<RC","@>Tr","@>RC","@<Hi","@<Lo",
                                        "@<Al","@<YS","@<Sc","@<U1","@<Ta",
                                        "@>Hi","@>Lo","@>Al","@>YS",
                                        "@>Sc","@>U1","@>Ta",
                                        "@|TM","@|TO",
                                        "@|OT",
                                        "@|AS", "@|Sp", "@<Sp", "@>Sp", "@|AT", "@|ND"};

    private final HashSet<String> settingsSet = new HashSet<>(Arrays.asList(settings));

    private final String calibration[] = {"@{CM", "@{CV", "@{CU", "@{TC", "@{TA",
                                            "@{P0", "@{P1", "@{N0", "@{N1","@{M0", "@{MV", "@{MG",
                                            "@}CM", "@}CV", "@}CU", "@}TC", "@}TA",
                                            "@}P0", "@}P1", "@}N0", "@}N1", "@}M0",
                                            "@}MV", "@}MG"};
    public static Map<String,String> calibChannelMap = new HashMap<>();

    static {
        calibChannelMap.put("<", "{");
        calibChannelMap.put(">", "}");
        calibChannelMap.put("0","P0");
        calibChannelMap.put("1","P1");
        calibChannelMap.put("2","N0");
        calibChannelMap.put("3","N1");
        calibChannelMap.put("C","CU");
        calibChannelMap.put("N","CV");
    }

    private final HashSet<String> calibrationSet = new HashSet<>(Arrays.asList(calibration));

    private final String util[] = {"@!", "@!Rn", "@!Sp", "@!Of", "@", "*"};
    private final HashSet<String> utilSet = new HashSet<>(Arrays.asList(util));

    private BLEMessagePrefixService (){}

    /**
     * Created lazily on the first call; every caller shares the same sets.
     */
    public static BLEMessagePrefixService getInstance(){
        if(INSTANCE == null){
            INSTANCE = new BLEMessagePrefixService();
        }
        return INSTANCE;
    }

    /**
     * A message with no colon fails all four checks, so it is always UTILS. utilSet is not
     * consulted here, so UTILS also covers prefixes that appear in no set.
     */
    public BLEMessageCategory getMessageCategory(String message){
        if(isBatteryMessage(message)){
            return BLEMessageCategory.BATTERY;
        } else if(isFactoryMessage(message)){
            return BLEMessageCategory.FACTORY;
        } else if(isSettingsMessage(message)){
            return BLEMessageCategory.SETTINGS;
        } else if(isCalibrationMessage(message)){
            return BLEMessageCategory.CALIBRATION;
        } else {
            return BLEMessageCategory.UTILS;
        }
    }



    public boolean isBatteryMessage(String message){
        boolean result = false;
        if(message.contains(":")){
            // Because the cut is at the last colon, "@|BV:3700" yields "@|BV" and counts as
            // battery, while "@|BV:37:00" yields "@|BV:37" and matches nothing.
            String prefix = message.substring(0,message.lastIndexOf(":"));
            result = batterySet.contains(prefix);
        }
        return result;
    }

    public boolean isUtilMessage(String message){
        if(message.contains(":")){
            String prefix = message.substring(0,message.lastIndexOf(":"));
            return utilSet.contains(prefix);
        } else {
            // Without a colon the whole text is compared, so a bare "@" or "*" counts as a utility
            // message.
            return utilSet.contains(message);
        }
    }

    public boolean isFactoryMessage(String message){
        boolean result = false;
        if(message.contains(":")){
            String prefix = message.substring(0,message.lastIndexOf(":"));
            result = factorySet.contains(prefix);
        }
        return result;
    }

    public boolean isSettingsMessage(String message){
        boolean result = false;
        if(message.contains(":")){
            String prefix = message.substring(0,message.lastIndexOf(":"));
            result = settingsSet.contains(prefix);
        }
        return result;
    }

    public boolean isCalibrationMessage(String message){
        boolean result = false;
        if(message.contains(":")){
            // "@{CM:12:30" yields "@{CM" here, where a cut at the last colon would give "@{CM:12".
            String prefix = message.substring(0,message.indexOf(":"));
            result = calibrationSet.contains(prefix);
        }
        return result;
    }

}
