/*
 * Holds one device's configuration as public fields and persists it in Android SharedPreferences,
 * in a file named after the device address with everything but ASCII letters and digits removed.
 * ReadStored, SaveSettings and ClearSettings each resolve that file through ConvertAddress and the
 * application context of MainActivity.Instance, so that instance must exist before any of them
 * runs. Every preference key comes from a string resource, not a literal. Two Channel objects are
 * kept in a list and persisted separately, each under the address field plus "-" and its index,
 * after the main settings are read or written.
 */
package eu.pelnerix.smartcell.utils;

import android.content.Context;
import android.content.SharedPreferences;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class CellSettings{

    /**
     * Only address, name, sendto_address and sendto_name are read unconditionally from storage;
     * the other strings here are loaded only when a non-empty stored address exists.
     */
    public String address, name,sendto_address,sendto_name, firmware, laird_version, design, serial;
    public int channelCount;
    public boolean displacementCell;
    public boolean isDisplayedDevice;
    public Integer maxRate;
    public Boolean ch2Selected;
    public String calDate, setDate;
    public Float dispRate;
    public String mode;
    public Float tmo, disp_lower, disp_upper;
    /**
     * Boxed Integer and Float fields are unboxed by putInt and putFloat in SaveSettings, so
     * setting any of them to null makes saving throw a NullPointerException.
     */
    private Integer bins;
    public Float length;
    public Integer offTime;
    private String eMail;
    public boolean autoSave, limitAlarm, sendTo;
    public int stopTriggerMode;
    public Float stopOn, stopOnTrigger, stopOnDisplacement;

    /**
     * Filled with two channels by the constructor and rebuilt by readChannels; after copyFrom this
     * list object is shared with the source settings.
     */
    public List<Channel> channels;

    /**
     * Defaults give a one-channel, non-displacement cell in "Continuous" mode with empty strings
     * and zero numbers, so a fresh instance can be saved without null checks.
     */
    public CellSettings() {
        address = "";
        name = "";
        sendto_address = "";
        sendto_name = "";
        firmware = "";
        laird_version = "";
        design = "";
        serial = "";
        channelCount = 1;
        displacementCell = false;
        isDisplayedDevice = false;
        maxRate = 0;
        ch2Selected = false;
        calDate = "";
        setDate = "";
        dispRate = 0f;
        mode = "Continuous";
        tmo = 0f;
        disp_lower = 0f;
        disp_upper = 0f;
        bins = 0;
        length = 0f;
        offTime = 0;
        eMail = "";
        autoSave = false;
        limitAlarm = false;
        sendTo = false;
        stopTriggerMode = 0;
        stopOn = 0f;
        stopOnTrigger = 0f;
        stopOnDisplacement = 0f;
        channels = new ArrayList<Channel>();
        // Exactly two channels (ids 0 and 1) are created whatever channelCount says, so
        // per-channel storage always has two entries.
        for (int i = 0; i < 2; i++)
        {
            channels.add(new Channel(i));
        }
    }

    /**
     * Copies every field, including the private ones, from another instance; strings and boxed
     * numbers are immutable, so only the channel list is aliased rather than duplicated.
     */
    public void copyFrom(CellSettings settings)
    {
        this.address = settings.address;
        this.name = settings.name;
        this.sendto_address = settings.sendto_address;
        this.sendto_name = settings.sendto_name;
        this.firmware = settings.firmware;
        this.laird_version = settings.laird_version;
        this.design = settings.design;
        this.serial = settings.serial;
        this.channelCount = settings.channelCount;
        this.displacementCell = settings.displacementCell;
        this.isDisplayedDevice = settings.isDisplayedDevice;
        this.maxRate = settings.maxRate;
        this.ch2Selected = settings.ch2Selected;
        this.calDate = settings.calDate;
        this.setDate = settings.setDate;
        this.dispRate = settings.dispRate;
        this.mode = settings.mode;
        this.tmo = settings.tmo;
        this.disp_lower = settings.disp_lower;
        this.disp_upper = settings.disp_upper;
        this.bins = settings.bins;
        this.length = settings.length;
        this.offTime = settings.offTime;
        this.eMail = settings.eMail;
        this.autoSave = settings.autoSave;
        this.limitAlarm = settings.limitAlarm;
        this.sendTo = settings.sendTo;
        this.stopTriggerMode = settings.stopTriggerMode;
        this.stopOn = settings.stopOn;
        this.stopOnTrigger = settings.stopOnTrigger;
        this.stopOnDisplacement = settings.stopOnDisplacement;
        // Assigns the same list reference, so adding, removing or editing channels through either
        // object affects both.
        channels = settings.channels;
    }

    /**
     * Returns true only when the preferences file for this address holds a non-empty stored
     * address; otherwise the four leading strings are overwritten with stored or empty values and
     * every other field keeps its previous value.
     */
    public boolean ReadStored(String address)
    {
        // The parameter selects the file, while the address field is then overwritten with
        // whatever address was stored inside it.
        String fileName = ConvertAddress(address);
        Context context = MainActivity.Instance.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                fileName, Context.MODE_PRIVATE);
        this.address = sharedPref.getString(context.getResources().getString(R.string.stored_address), "");
        this.name = sharedPref.getString(context.getResources().getString(R.string.stored_name), "");
        this.sendto_address = sharedPref.getString(context.getResources().getString(R.string.stored_sendto_address), "");
        this.sendto_name = sharedPref.getString(context.getResources().getString(R.string.stored_sendto_name), "");
        // A stored address acts as the marker that the file was saved before; an empty or missing
        // file yields "" and skips loading the rest.
        if (this.address.length() > 0)
        {

            this.firmware = sharedPref.getString(context.getResources().getString(R.string.stored_firmware), "");
            this.laird_version = sharedPref.getString(context.getResources().getString(R.string.stored_laird_version), "");
            this.design = sharedPref.getString(context.getResources().getString(R.string.stored_design), "");
            this.serial = sharedPref.getString(context.getResources().getString(R.string.stored_serial), "");
            this.channelCount = sharedPref.getInt(context.getResources().getString(R.string.stored_chanel), 1);
            this.displacementCell = sharedPref.getBoolean(context.getResources().getString(R.string.stored_displacementcell), false);
            this.isDisplayedDevice = sharedPref.getBoolean(context.getResources().getString(R.string.stored_isdisplayeddevice), false);
            this.maxRate = sharedPref.getInt(context.getResources().getString(R.string.stored_maxRate), 0);
            this.ch2Selected = sharedPref.getBoolean(context.getResources().getString(R.string.stored_ch2Selected), false);
            this.dispRate = sharedPref.getFloat(context.getResources().getString(R.string.stored_displayRate), 0f);
            this.calDate = sharedPref.getString(context.getResources().getString(R.string.stored_calibDate), "");
            this.setDate = sharedPref.getString(context.getResources().getString(R.string.stored_setDate), "");
            // A missing mode key reads back as an empty string, not the constructor default
            // "Continuous".
            this.mode = sharedPref.getString(context.getResources().getString(R.string.stored_mode), "");
            this.tmo = sharedPref.getFloat(context.getResources().getString(R.string.stored_tmo), 0f);
            this.disp_lower = sharedPref.getFloat(context.getResources().getString(R.string.stored_disp_lower), 0f);
            this.disp_upper = sharedPref.getFloat(context.getResources().getString(R.string.stored_disp_upper), 0f);
            this.bins = sharedPref.getInt(context.getResources().getString(R.string.stored_bins), 0);
            this.length = sharedPref.getFloat(context.getResources().getString(R.string.stored_length), 0f);
            this.offTime = sharedPref.getInt(context.getResources().getString(R.string.stored_offTime), 0);
            this.eMail = sharedPref.getString(context.getResources().getString(R.string.stored_mail), "");
            this.autoSave = sharedPref.getBoolean(context.getResources().getString(R.string.stored_autosave), false);
            this.limitAlarm = sharedPref.getBoolean(context.getResources().getString(R.string.stored_limit_alarm), false);
            this.sendTo = sharedPref.getBoolean(context.getResources().getString(R.string.stored_sendto), false);
            this.stopTriggerMode = sharedPref.getInt(context.getResources().getString(R.string.stored_stopTriggerMode), 0);
            this.stopOn = sharedPref.getFloat(context.getResources().getString(R.string.stored_stopOn), 0f);
            this.stopOnTrigger = sharedPref.getFloat(context.getResources().getString(R.string.stored_stopOnTrigger), 0f);
            this.stopOnDisplacement = sharedPref.getFloat(context.getResources().getString(R.string.stored_stopOnDisplacement), 0f);
            // Runs after this.address has been loaded, because the channel keys are built from
            // that field rather than from the method argument.
            readChannels();
            return true;
        }
        return false;
    }

    /**
     * Discards the current channel objects and loads two fresh ones, e.g. with address "AA:BB" it
     * reads channels stored under "AA:BB-0" and "AA:BB-1".
     */
    public void readChannels()
    {
        channels.clear();
        for (int i = 0; i < 2; i++)
        {
            Channel channel = new Channel(i);
            channel.ReadStored(address + "-" + i);
            channels.add(channel);
        }
    }

    /**
     * Writes all fields to the file derived from the argument, then stores the channels under keys
     * built from the address field, so the two should match for ReadStored to find both again.
     */
    public void SaveSettings(String address)
    {
        String fileName = ConvertAddress(address);
        Context context = MainActivity.Instance.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getResources().getString(R.string.stored_address), this.address);
        editor.putString(context.getResources().getString(R.string.stored_name), this.name);
        editor.putString(context.getResources().getString(R.string.stored_sendto_address), this.sendto_address);
        editor.putString(context.getResources().getString(R.string.stored_sendto_name), this.sendto_name);

        editor.putString(context.getResources().getString(R.string.stored_firmware), this.firmware );
        editor.putString(context.getResources().getString(R.string.stored_laird_version), this.laird_version );
        editor.putInt(context.getResources().getString(R.string.stored_maxRate), this.maxRate );
        editor.putString(context.getResources().getString(R.string.stored_design), this.design );
        editor.putString(context.getResources().getString(R.string.stored_serial), this.serial );
        editor.putInt(context.getResources().getString(R.string.stored_chanel), this.channelCount );
        editor.putBoolean(context.getResources().getString(R.string.stored_displacementcell), this.displacementCell );
        editor.putBoolean(context.getResources().getString(R.string.stored_isdisplayeddevice), this.isDisplayedDevice );
        editor.putBoolean(context.getResources().getString(R.string.stored_ch2Selected), this.ch2Selected );
        editor.putString(context.getResources().getString(R.string.stored_calibDate), this.calDate );
        editor.putString(context.getResources().getString(R.string.stored_setDate), this.setDate );
        editor.putFloat(context.getResources().getString(R.string.stored_displayRate), this.dispRate );
        editor.putString(context.getResources().getString(R.string.stored_mode), this.mode );
        editor.putFloat(context.getResources().getString(R.string.stored_tmo), this.tmo );
        editor.putFloat(context.getResources().getString(R.string.stored_disp_lower), this.disp_lower );
        editor.putFloat(context.getResources().getString(R.string.stored_disp_upper), this.disp_upper );
        editor.putInt(context.getResources().getString(R.string.stored_bins), this.bins );
        editor.putFloat(context.getResources().getString(R.string.stored_length), this.length );
        editor.putInt(context.getResources().getString(R.string.stored_offTime), this.offTime );
        editor.putString(context.getResources().getString(R.string.stored_mail), this.eMail );
        editor.putBoolean(context.getResources().getString(R.string.stored_autosave), this.autoSave );
        editor.putBoolean(context.getResources().getString(R.string.stored_limit_alarm), this.limitAlarm );
        editor.putBoolean(context.getResources().getString(R.string.stored_sendto), this.sendTo );
        editor.putInt(context.getResources().getString(R.string.stored_stopTriggerMode), this.stopTriggerMode );
        editor.putFloat(context.getResources().getString(R.string.stored_stopOn), this.stopOn );
        editor.putFloat(context.getResources().getString(R.string.stored_stopOnTrigger), this.stopOnTrigger );
        editor.putFloat(context.getResources().getString(R.string.stored_stopOnDisplacement), this.stopOnDisplacement );
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate ReadStored in the same process sees the new values.
        editor.apply();

        saveChannels();
    }

    /**
     * Saves each channel under the address field plus its own id, so the ids must stay unique to
     * avoid one channel overwriting another.
     */
    public void saveChannels()
    {
        for (Channel channel: channels) {
            channel.SaveSettings(address + "-" + channel.id);
        }
    }

    /**
     * Channel storage is cleared first, while this.address still holds the current value used to
     * build the channel keys.
     */
    public void ClearSettings(String address)
    {
        String fileName = ConvertAddress(address);
        Context context = MainActivity.Instance.getApplicationContext();

        clearChannels();

        SharedPreferences sharedPref = context.getSharedPreferences(
                fileName, Context.MODE_PRIVATE);
        sharedPref.edit().clear().apply();
        // Re-reading the now empty file returns false and resets only address, name,
        // sendto_address and sendto_name to empty strings; the other fields and the channel list
        // keep their values.
        ReadStored(address);
        sharedPref = context.getSharedPreferences(
                "SmartCellSettings", Context.MODE_PRIVATE);
        sharedPref.edit().clear().apply();
    }

    /**
     * Uses the address field, not an argument, so it must be called before that field is changed
     * or reset.
     */
    public void clearChannels()
    {
        for (Channel channel: channels) {
            channel.ClearSettings(address + "-" + channel.id);
        }
    }

    // Keeps only ASCII letters and digits so the address can serve as a preferences file name
    private String ConvertAddress(String address)
    {
        String fileName = "";
        for (char symbol : address.toCharArray())
        {
            // The character ranges are ASCII only, so letters with accents and any other non-ASCII
            // characters are dropped along with separators.
            if (('0' <= symbol && symbol <= '9') || ('A' <= symbol && symbol <= 'Z') || ('a' <= symbol && symbol <= 'z'))
            {
                // For "00:1A:7D:DA:71:13" this builds "001A7DDA7113"; addresses differing only in
                // punctuation map to the same file, and an address with no letters or digits maps
                // to an empty name.
                fileName += symbol;
            }
        }
        return fileName;
    }
}
