/*
 * Rewrites raw text from the cell into the prefix scheme that BLEMessagePrefixService classifies.
 * getBLEMessage splits the message at its first colon and sends the prefix through mapPrefix,
 * which picks a family-specific mapper by the leading characters. It then rejoins the mapped
 * prefix with the untouched payload. Prefixes that match no rule pass through as they are, and the
 * single instance holds no state, so calls may come in any order.
 */
package eu.pelnerix.smartcell.connection.ble;

public class BLEMessageMapperService {

    private static BLEMessageMapperService INSTANCE;

    private BLEMessageMapperService(){};

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static BLEMessageMapperService getInstance(){
        if(INSTANCE==null){
            INSTANCE = new BLEMessageMapperService();
        }
        return INSTANCE;
    }

    public String getBLEMessage (String rawCellMessage){
        String message;
        String prefix;
        // Only the first colon splits, so colons inside the payload survive: "@<0:12:30" gives
        // prefix "@<0", which maps to "@{P0", and the result is "@{P0:12:30".
        if(rawCellMessage.contains(":")){
            prefix = rawCellMessage.substring(0,rawCellMessage.indexOf(':'));
            message = rawCellMessage.substring(rawCellMessage.indexOf(':')+1);
            prefix = mapPrefix(prefix);
            return prefix +":"+ message;
        } else {
            // A message with no colon is returned unchanged, except the bare "@|O", which becomes
            // the complete message "@!Of:1".
            return rawCellMessage.equals("@|O") ? "@!Of:1" : rawCellMessage;
        }
    }

    private String mapPrefix(String prefix){
        String result = prefix;

        // "@|X" must be tested before the wider "@|" test, or factory prefixes would go to
        // mapSettingsPrefix.
        if(prefix.startsWith("@|X")){
            result = mapFactoryPrefix(prefix);
        } else if (prefix.startsWith("@|")){
            result = mapSettingsPrefix(prefix);
        } else if (prefix.startsWith("@#|M")){
            result = "@|TM";
        } else if (prefix.startsWith("@<") || prefix.startsWith("@>")){
            result = mapCalibPrefix(prefix);
        } else if (prefix.startsWith("#<") || prefix.startsWith("#>")){
            result = mapOther(prefix);
        } else if(prefix.equals("@T")){
            result = "@!Rn";
        } else if (prefix.equals("@P")){
            result = "@!Sp";
        }

        return result;
    }

    private String mapCalibPrefix(String prefix){
        // Only "@<" and "@>" prefixes arrive here, so anything not starting with "@<" is the ">"
        // direction. The characters after the first two pick the channel code, and an unlisted
        // rest is appended unchanged, so "@>9" becomes "@}9".
        String mappedPrefix = prefix.startsWith("@<") ? "@{" :"@}";

        switch (prefix.substring(2)){
            case "0":
                mappedPrefix += "P0";
                break;
            case "1":
                mappedPrefix += "P1";
                break;
            case "2":
                mappedPrefix += "N0";
                break;
            case "3":
                mappedPrefix += "N1";
                break;
            case "6":
                mappedPrefix += "MG";
                break;
            case "5":
                mappedPrefix += "MV";
                break;
            case "4":
                mappedPrefix += "M0";
                break;
            case "N":
                mappedPrefix += "CV";
            break;
            case "C":
                mappedPrefix += "CU";
                break;
            default:
                mappedPrefix +=  prefix.substring(2);
        }
        return mappedPrefix;
    }

    private String mapSettingsPrefix(String prefix){
        String mappedPrefix = prefix;

        // Only the exact prefixes "@|S" and "@|F" are renamed; longer ones such as "@|Sn" pass
        // through.
        switch (prefix){
            case "@|S":
                mappedPrefix = "@|OT";
                break;
            case "@|F":
                mappedPrefix = "@|SR";
                break;
        }
        return mappedPrefix;
    }

    private String mapFactoryPrefix(String prefix){
        String mappedPrefix = prefix;

        // Exact matches only. An unlisted "@|X" prefix such as "@|X1" is returned unchanged, and
        // BLEMessagePrefixService still files it as factory.
        switch (prefix){
            case "@|X1R":
                mappedPrefix = "@<R0";
                break;
            case "@|X2R":
                mappedPrefix = "@>R0";
                break;
            case "@|X1L":
                mappedPrefix = "@<ZR";
                break;
            case "@|X2L":
                mappedPrefix = "@>ZR";
                break;
            case "@|X1G":
                mappedPrefix = "@<PG";
                break;
            case "@|X2G":
                mappedPrefix = "@>PG";
                break;
            case "@|X1U":
                mappedPrefix = "@<U0";
                break;
            case "@|X2U":
                mappedPrefix = "@>U0";
                break;
            case "@|X1T":
                mappedPrefix = "@<CT";
                break;
            case "@|X2T":
                mappedPrefix = "@>CT";
                break;
            case "@|X1C":
                mappedPrefix = "@{CM";
                break;
            case "@|X2C":
                mappedPrefix = "@}CM";
                break;
            case "@|X0C":
                mappedPrefix = "@|CN";
                break;
            case "@|X0M":
                mappedPrefix = "@|SM";
                break;
            case "@|X0N":
                mappedPrefix = "@|N0";
            break;
        }

        return mappedPrefix;
    }

    private String mapOther(String prefix){
        String mappedPrefix = prefix;
        // Only a rest of exactly "E" is rewritten: the leading '#' is swapped for '@', so "#<E"
        // becomes "@<Ta" and "#>E" becomes "@>Ta".
        switch (prefix.substring(2)){
            case "E":
                char[] chars = prefix.toCharArray();
                chars[0] = '@';
                mappedPrefix = new String(chars);
                mappedPrefix = mappedPrefix.substring(0,2) + "Ta";
                break;
            default:
                // Rejoining both halves yields the prefix unchanged.
                mappedPrefix = prefix.substring(0,2) + prefix.substring(2);
        }
        return mappedPrefix;
    }
}
