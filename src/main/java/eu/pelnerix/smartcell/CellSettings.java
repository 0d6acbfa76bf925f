/*
 * Holds the stored configuration of one measuring cell with up to two channels, kept per cell
 * address, and derives each channel's unit-converted ranges. ReadStored loads the fields from a
 * SharedPreferences file named after the address stripped to letters and digits, then runs the six
 * convert methods. Each convert method finds the channel's units by position in a resource string
 * array chosen by the channel's type letter, and takes a factor from the matching table.
 * SaveSettings writes the stored fields back to the same file, and ClearSettings empties it along
 * with a general settings file. Every method that touches storage or resources goes through
 * MainActivity.Instance, so it must be set before these calls.
 */
package eu.pelnerix.smartcell;

import android.content.Context;
import android.content.SharedPreferences;

public class CellSettings {
	
	/**
	 * Factors for type "F". Entry [i][j] multiplies a value in the unit at position i of the force
	 * string array to give the value in the unit at position j, so the diagonal is 1 and [1][0] is
	 * roughly the reciprocal of [0][1]. With 4x4 entries, a unit found past position 3 gets no
	 * factor and the conversion stays 1.
	 */
	private Float[][] convF = {{1.f, (float) 0.10197, (float) 0.2248, (float) 1.0197e-4},
						       {9.806806f, 1.f, (float) 2.2046, (float) 0.001},
						       {(float)4.4483986,     (float) 0.45359704, 1.f, (float) 0.00045359702},
						       {9806.806f, 1000.f, (float) 2204.6, 1.f} };
	
	/**
	 * Factors for type "M", laid out like convF but 6x6 and indexed by positions in the torque
	 * string array; for example, a range of 10 with native position 0 and target position 1
	 * becomes 10 * 10 = 100.
	 */
	private Float[][] convM = {{1.f, 10.f, 100.f, 10.1972f, (float) 8.850749, (float) 0.7375624},
						       {0.1f, 1.f, 10.f, 1.0197f, (float) 0.8850749, (float) 0.07375624},
						       {0.01f, 0.1f, 1.f, 0.1020f, (float) 0.08850749, (float) 0.007375624},
						       {0.098066136f, 0.98066133f, 9.806614f, 1.f, (float) 0.86795884, (float) 0.072329890},
						       {0.11298479f, 1.1298479f, 11.298479f, 1.1521f, 1.f, (float) 0.083333336},
						       {1.3558174f, 13.558174f, 135.58174f, 13.8255f, 12.f, 1.f}
							   };

	/**
	 * Single entry for type "P". Only native and target position 0 pass the bounds test in the
	 * convert methods, and that entry is 1, so pressure values always convert by a factor of 1.
	 */
	private Float[][] convP = {{1.f}};
	
	/**
	 * Factors for type "H" over the first two entries of the displacement string array; for
	 * example, 100 at position 0 becomes 3.937008 at position 1, and 1 at position 1 becomes 25.4
	 * at position 0.
	 */
	private Float[][] convH = {{1.0f, (float) 0.03937008 }, {25.4f, 1.0f}};

	/**
	 * Address stored inside the file. ReadStored treats an empty value as "nothing saved" and then
	 * loads only the four fields from here to sendto_name.
	 */
	public String address;
	public String name;
	public String sendto_address;
	public String sendto_name;
	String firmware;
	String laird_version;
	String cellType;
	String cellType2;
	private String design;
	private String serial;
	String chanel;
	/**
	 * Persisted flag with a false default; nothing in this class reads it besides load, save and
	 * copy.
	 */
	boolean displacementCell;

	Integer maxRate;
	String natUnit;
	/**
	 * Channel 1 range in its native unit natUnit; this is the source that convertRange and
	 * convertCheck scale.
	 */
	Float natRange;
	/**
	 * Derived from natRange and the display unit by convertRange and never written by
	 * SaveSettings, so it is rebuilt on every ReadStored.
	 */
	Float dispRange;
	Float dispScale;
	Integer direction;

	/**
	 * Raw readings for channel 1 kept as longs; setFloats mirrors them into the fVal fields.
	 */
	Long rawNZero;
	Long rawNFull;
	Long rawZero;
	Long rawFull;
	Float tareZero;

	String calUnit;
	Float calNominal;
	String dispUnit;

	/**
	 * Channel 2 fields mirror the channel 1 group above and feed the "2" variants of the convert
	 * methods, which switch on cellType2.
	 */
	String natUnit2;
	Float natRange2;
	Float dispRange2;
	Float dispScale2;
	Integer direction2;
	Long rawNZero2;
	Long rawNFull2;
	Long rawZero2;
	Long rawFull2;
	Long raw0mv1;
	Float maxmv1;
	Float grad1;
	Long raw0mv2;
	Float maxmv2;
	Float grad2;
	Float tareZero2;
	String calUnit2;
	Float calNominal2;
	String dispUnit2;
	Boolean ch2Selected;

	String calDate;
	String setDate;
	Float dispRate;
	String mode;
	Float tmo;
	Float trigger;
	Float lower;
	Float upper;
	Float trigger2;
	Float lower2;
	Float upper2;
	Float disp_lower;
	Float disp_upper;
	private Integer bins;
	public Float length;
	Integer offTime; // Early switch off timer
	Float holdZ1;
	Float holdZ2;
	Float volt1;
	Float volt2;
	private String eMail;
	boolean autoSave;
	boolean limitAlarm;
	
	/**
	 * ReadStored copies calUnit into this field, so after a load the check conversion uses the
	 * calibration unit.
	 */
	String chkUnit;  // Check unit for converting check range
	Float checkRange;
	String chkUnit2; // Check unit2 for converting check range
	Float checkRange2;		
	
	/**
	 * Factors last applied by the convert methods; 1 means the units were not both found or the
	 * table had no entry for them.
	 */
	Float dispConv;
	Float calConv;
	private Float chkConv;
	Float dispConv2;
	Float calConv2;
	private Float chkConv2;
	
	boolean sendTo;
	int stopTriggerMode;
	Float stopOn;
	Float stopOnTrigger;
	Float stopOnDisplacement;
	
	/**
	 * Float copies of the raw longs and the nominal value, filled only by setFloats; they are
	 * neither stored nor loaded.
	 */
	Float fValA;
	Float fValB;
	Float fValNA;
	Float fValNB;
	Float fValC;

	Float fValA2;
	Float fValB2;
	Float fValNA2;
	Float fValNB2;
	Float fValC2;
	
	/**
	 * Starts every field at an empty or zero value. The conversion factors start at 1 so that
	 * unconverted values pass through unchanged, and mode starts as "Continuous".
	 */
	public CellSettings() {			
		address = "";
		name = "";
		sendto_address = "";
		sendto_name = "";
		firmware = "";
		laird_version = "";
		cellType = ""; 
		cellType2 = ""; 
		design = "";
		serial = "";
		chanel = "";	
		displacementCell = false;
		maxRate = 0;
		natUnit = "";
		natRange = 0.0f;
		dispRange = 0.0f;
		dispScale = 0.0f;
		direction = 0;
		rawNZero = 0L;
		rawNFull = 0L;
		rawZero = 0L;
		rawFull = 0L;
		tareZero = 0.0f;
		calUnit = "";
		calNominal = 0.0f;
		dispUnit = "";
		natUnit2 = "";
		natRange2 = 0.0f;
		dispRange2 = 0.0f;
		dispScale2 = 0.0f;
		direction2 = 0;
		rawNZero2 = 0L;
		rawNFull2 = 0L;
		rawZero2 = 0L;
		rawFull2 = 0L;
		raw0mv1 = 0L;
		maxmv1 = 0.0f;
		grad1 = 0.0f;
		raw0mv2 = 0L;
		maxmv2 = 0.0f;
		grad2 = 0.0f;
		tareZero2 = 0.0f;
		calUnit2 = "";
		calNominal2 = 0.0f;
		dispUnit2 = "";
		ch2Selected = false;
		calDate = "";
		setDate = "";
		dispRate = 0.0f;
		// Only the constructor uses this default; ReadStored falls back to an empty string when
		// the stored mode is missing.
		mode = "Continuous";
		tmo = 0.0f;
		trigger = 0.0f;
		lower = 0.0f;
		upper = 0.0f;	
		trigger2 = 0.0f;
		lower2 = 0.0f;
		upper2 = 0.0f;
		disp_lower = 0.0f;
		disp_upper = 0.0f;
		bins = 0;
		length = 0.0f;
		offTime = 0;
		holdZ1 = 0f;
		holdZ2 = 0f;
		volt1 = 0f;
		volt2 = 0f;
		eMail = "";
		autoSave = false;	
		limitAlarm = false;
		
		chkUnit = ""; 
		checkRange = 0.0f;
		chkUnit2 = "";
		checkRange2 = 0f;
		
		dispConv = 1.0f;
		calConv = 1.0f;
		chkConv = 1.0f;
		
		dispConv2 = 1.0f;
		calConv2 = 1.0f;
		chkConv2 = 1.0f;
		
		sendTo = false;	
		stopTriggerMode = 0;
		stopOn = 0.f;
		stopOnTrigger = 0.f;
		stopOnDisplacement = 0.f;
		
		fValA = 0.0f;
		fValB = 0.0f;
		fValNA = 0.0f;
		fValNB = 0.0f;
		fValC = 0.0f;
		
		fValA2 = 0.0f;
		fValB2 = 0.0f;
		fValNA2 = 0.0f;
		fValNB2 = 0.0f;
		fValC2 = 0.0f;
	}
	
	/**
	 * Copies every field from ins, including the derived ranges and factors, so no convert call is
	 * needed afterwards. String and Float are immutable, so sharing their references is harmless;
	 * the conversion tables are not copied because every instance builds the same tables.
	 */
	void copyFrom(CellSettings ins) {
		address = ins.address;
		name = ins.name;
		sendto_address = ins.sendto_address;
		sendto_name = ins.sendto_name;
		firmware = ins.firmware;
		laird_version = ins.laird_version;
		cellType = ins.cellType; 
		cellType2 = ins.cellType2; 
		design = ins.design;
		serial = ins.serial;
		chanel = ins.chanel;
		displacementCell = ins.displacementCell;
		maxRate = ins.maxRate;
		natUnit = ins.natUnit;
		natRange = ins.natRange;
		dispRange = ins.dispRange;
		dispScale = ins.dispScale;
		direction = ins.direction;
		rawNZero = ins.rawNZero;
		rawNFull = ins.rawNFull;
		rawZero = ins.rawZero;
		rawFull = ins.rawFull;
		tareZero = ins.tareZero;
		calUnit = ins.calUnit;
		calNominal = ins.calNominal;
		dispUnit = ins.dispUnit;
		natUnit2 = ins.natUnit2;
		natRange2 = ins.natRange2;
		dispRange2 = ins.dispRange2;
		dispScale2 = ins.dispScale2;
		direction2 = ins.direction2;
		rawNZero2 = ins.rawNZero2;
		rawNFull2 = ins.rawNFull2;
		rawZero2 = ins.rawZero2;
		rawFull2 = ins.rawFull2;
		raw0mv1 = ins.raw0mv1;
		maxmv1 = ins.maxmv1;
		grad1 = ins.grad1;
		raw0mv2 = ins.raw0mv2;
		maxmv2 = ins.maxmv2;
		grad2 = ins.grad2;
		tareZero2 = ins.tareZero2;
		calUnit2 = ins.calUnit2;
		calNominal2 = ins.calNominal2;
		dispUnit2 = ins.dispUnit2;
		ch2Selected = ins.ch2Selected;
		calDate = ins.calDate;
		setDate = ins.setDate;
		dispRate = ins.dispRate;
		mode = ins.mode;
		tmo = ins.tmo;
		trigger = ins.trigger;
		lower = ins.lower;
		upper = ins.upper;	
		trigger2 = ins.trigger2;
		lower2 = ins.lower2;
		upper2 = ins.upper2;
		disp_lower = ins.disp_lower;
		disp_upper = ins.disp_upper;
		bins = ins.bins;	
		length = ins.length;
		offTime = ins.offTime;		
		holdZ1 = ins.holdZ1;
		holdZ2 = ins.holdZ2;
		volt1 = ins.volt1;
		volt2 = ins.volt2;
		eMail = ins.eMail;
		autoSave = ins.autoSave;		
		limitAlarm = ins.limitAlarm;		
		
		chkUnit = ins.chkUnit; 
		checkRange = ins.checkRange;
		chkUnit2 = ins.chkUnit2; 
		checkRange2 = ins.checkRange2;
		
		dispConv = ins.dispConv;
		calConv = ins.calConv;
		chkConv = ins.chkConv;
		dispConv2 = ins.dispConv2;
		calConv2 = ins.calConv2;
		chkConv2 = ins.chkConv2;
		
		sendTo = ins.sendTo;
		stopTriggerMode = ins.stopTriggerMode;
		stopOn = ins.stopOn;
		stopOnTrigger = ins.stopOnTrigger;
		stopOnDisplacement = ins.stopOnDisplacement;
		
		fValA = ins.fValA;
		fValB = ins.fValB;
		fValNA = ins.fValNA;
		fValNB = ins.fValNB;
		fValC = ins.fValC;

		fValA2 = ins.fValA2;
		fValB2 = ins.fValB2;
		fValNA2 = ins.fValNA2;
		fValNB2 = ins.fValNB2;
		fValC2 = ins.fValC2;
	}
	
	/**
	 * Must run after the raw values are loaded or set, because nothing else updates the fVal
	 * fields. Converting long to float keeps only 24 bits of precision, so 16777217 becomes
	 * 16777216.0.
	 */
	void setFloats() {
		fValA = rawZero * 1.f;
		fValB = rawFull * 1.f;
		fValNA = rawNZero * 1.f;
		fValNB = rawNFull * 1.f;
		// Shares the same Float object as calNominal rather than computing anything.
		fValC = calNominal;
	
		fValA2 = rawZero2 * 1.f;
		fValB2 = rawFull2 * 1.f;
		fValNA2 = rawNZero2 * 1.f;
		fValNB2 = rawNFull2 * 1.f;
		fValC2 = calNominal2;		
	}
	
	/**
	 * Returns true only when the stored file holds a non-empty address. In that case every
	 * persisted field is loaded and the derived ranges and factors are recomputed. If the address
	 * is empty, only address, name and the two sendto fields are overwritten, and all other fields
	 * keep their previous values.
	 */
	boolean ReadStored(String addr) {
		boolean result = false;	
		String fname = ConvertAddress(addr);
 
		Context context = MainActivity.Instance.getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(fname, Context.MODE_PRIVATE);
		
		address = settings.getString(context.getResources().getString(R.string.stored_address), "");				
		name = settings.getString(context.getResources().getString(R.string.stored_name), "");
		sendto_address = settings.getString(context.getResources().getString(R.string.stored_sendto_address), "");
		sendto_name = settings.getString(context.getResources().getString(R.string.stored_sendto_name), "");
		// Any field whose key is missing takes the given default, such as "" or 0, instead of
		// failing.
		if(address.length() > 0) {
			firmware = settings.getString(context.getResources().getString(R.string.stored_firmware), "");
			laird_version = settings.getString(context.getResources().getString(R.string.stored_laird_version), "");
			cellType = settings.getString(context.getResources().getString(R.string.stored_type), "");
			cellType2 = settings.getString(context.getResources().getString(R.string.stored_type2), "");
			design = settings.getString(context.getResources().getString(R.string.stored_design), "");
			serial = settings.getString(context.getResources().getString(R.string.stored_serial), "");
			chanel = settings.getString(context.getResources().getString(R.string.stored_chanel), "");
			displacementCell = settings.getBoolean(context.getResources().getString(R.string.stored_displacementcell), false);
			maxRate = settings.getInt(context.getResources().getString(R.string.stored_maxRate), 0);
			natUnit = settings.getString(context.getResources().getString(R.string.stored_nativeUnit), "");			
			natRange = settings.getFloat(context.getResources().getString(R.string.stored_range), 0.0f);
			// Reset here only so it has a value until convertRange below recalculates it from
			// natRange.
			dispRange = 0.f;
			dispScale = settings.getFloat(context.getResources().getString(R.string.stored_yScale), 0.0f);
			direction = settings.getInt(context.getResources().getString(R.string.stored_direction), 0);
			rawNZero = settings.getLong(context.getResources().getString(R.string.stored_rawNZero), 0l);
			rawNFull = settings.getLong(context.getResources().getString(R.string.stored_rawNFull), 0l);
			rawZero = settings.getLong(context.getResources().getString(R.string.stored_rawZero), 0l);
			rawFull = settings.getLong(context.getResources().getString(R.string.stored_rawFull), 0l);
			tareZero = settings.getFloat(context.getResources().getString(R.string.stored_tareZero), 0f);
			calUnit = settings.getString(context.getResources().getString(R.string.stored_calibUnit), "");
			calNominal = settings.getFloat(context.getResources().getString(R.string.stored_calibNominal), 0f);
			dispUnit = settings.getString(context.getResources().getString(R.string.stored_displayUnit), "");
			
			natUnit2 = settings.getString(context.getResources().getString(R.string.stored_nativeUnit2), "");			
			natRange2 = settings.getFloat(context.getResources().getString(R.string.stored_range2), 0.0f);
			dispRange2 = 0.f;
			dispScale2 = settings.getFloat(context.getResources().getString(R.string.stored_yScale2), 0.0f);
			direction2 = settings.getInt(context.getResources().getString(R.string.stored_direction2), 0);
			rawNZero2 = settings.getLong(context.getResources().getString(R.string.stored_rawNZero2), 0l);
			rawNFull2 = settings.getLong(context.getResources().getString(R.string.stored_rawNFull2), 0l);
			raw0mv1 = settings.getLong(context.getResources().getString(R.string.stored_raw0mv1), 0l);
			maxmv1 = settings.getFloat(context.getResources().getString(R.string.stored_maxmv1), 0f);
			grad1 = settings.getFloat(context.getResources().getString(R.string.stored_grad1), 0f);
			raw0mv2 = settings.getLong(context.getResources().getString(R.string.stored_raw0mv2), 0l);
			maxmv2 = settings.getFloat(context.getResources().getString(R.string.stored_maxmv2), 0f);
			grad2 = settings.getFloat(context.getResources().getString(R.string.stored_grad2), 0f);
			rawZero2 = settings.getLong(context.getResources().getString(R.string.stored_rawZero2), 0l);
			rawFull2 = settings.getLong(context.getResources().getString(R.string.stored_rawFull2), 0l);
			tareZero2 = settings.getFloat(context.getResources().getString(R.string.stored_tareZero2), 0f);
			calUnit2 = settings.getString(context.getResources().getString(R.string.stored_calibUnit2), "");
			calNominal2 = settings.getFloat(context.getResources().getString(R.string.stored_calibNominal2), 0f);
			dispUnit2 = settings.getString(context.getResources().getString(R.string.stored_displayUnit2), "");
			ch2Selected = settings.getBoolean(context.getResources().getString(R.string.stored_ch2Selected), false);
						
			dispRate = settings.getFloat(context.getResources().getString(R.string.stored_displayRate), 0f);
			calDate = settings.getString(context.getResources().getString(R.string.stored_calibDate), "");
			setDate = settings.getString(context.getResources().getString(R.string.stored_setDate), "");
			mode = settings.getString(context.getResources().getString(R.string.stored_mode), "");
			tmo = settings.getFloat(context.getResources().getString(R.string.stored_tmo), 0f);	
			trigger = settings.getFloat(context.getResources().getString(R.string.stored_trigger), 0f);	
			lower = settings.getFloat(context.getResources().getString(R.string.stored_lower), 0f);	
			upper = settings.getFloat(context.getResources().getString(R.string.stored_upper), 0f);	
			trigger2 = settings.getFloat(context.getResources().getString(R.string.stored_trigger2), 0f);	
			lower2 = settings.getFloat(context.getResources().getString(R.string.stored_lower2), 0f);	
			upper2 = settings.getFloat(context.getResources().getString(R.string.stored_upper2), 0f);	
			disp_lower = settings.getFloat(context.getResources().getString(R.string.stored_disp_lower), 0f);	
			disp_upper = settings.getFloat(context.getResources().getString(R.string.stored_disp_upper), 0f);	
			bins = settings.getInt(context.getResources().getString(R.string.stored_bins), 0);	
			length = settings.getFloat(context.getResources().getString(R.string.stored_length), 0f);
			offTime = settings.getInt(context.getResources().getString(R.string.stored_offTime), 0);			
			holdZ1 = settings.getFloat(context.getResources().getString(R.string.stored_hold_Z1), 0f);
			holdZ2 = settings.getFloat(context.getResources().getString(R.string.stored_hold_Z2), 0f);
			volt1 = settings.getFloat(context.getResources().getString(R.string.stored_volt1), 0f);
			volt2 = settings.getFloat(context.getResources().getString(R.string.stored_volt2), 0f);
			eMail = settings.getString(context.getResources().getString(R.string.stored_mail), "");
			
			autoSave = settings.getBoolean(context.getResources().getString(R.string.stored_autosave), false);
			
			limitAlarm = settings.getBoolean(context.getResources().getString(R.string.stored_limit_alarm), false);
			
			// The check units are not persisted; they are set to the calibration units so that
			// convertCheck and convertCheck2 have a target unit.
			chkUnit = calUnit;
			chkUnit2 = calUnit2;
			
			sendTo = settings.getBoolean(context.getResources().getString(R.string.stored_sendto), false);
			stopTriggerMode = settings.getInt(context.getResources().getString(R.string.stored_stopTriggerMode), 0);
			stopOn = settings.getFloat(context.getResources().getString(R.string.stored_stopOn), 0f);
			stopOnTrigger = settings.getFloat(context.getResources().getString(R.string.stored_stopOnTrigger), 0f);
			stopOnDisplacement = settings.getFloat(context.getResources().getString(R.string.stored_stopOnDisplacement), 0f);
			
			// This call has to come after cellType, natUnit, natRange, dispUnit, calUnit and
			// chkUnit are loaded, because the conversions read all of them. The channel 2 calls
			// below likewise need cellType2 and its matching fields.
			convertRange();
			convertCalib();
			convertCheck();
			
			convertRange2();
			convertCalib2();
			convertCheck2();
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Writes every persisted field under the file derived from addr. The derived ranges,
	 * conversion factors, check units and fVal values are left out because ReadStored recomputes
	 * or sets them on load.
	 */
	public void SaveSettings(String addr) {
		String fname = ConvertAddress(addr);
		
		Context context = MainActivity.Instance.getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(fname, Context.MODE_PRIVATE);
		// Write the settings
	    SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getResources().getString(R.string.stored_address), address);
		editor.putString(context.getResources().getString(R.string.stored_name), name);
		editor.putString(context.getResources().getString(R.string.stored_sendto_address), sendto_address);
		editor.putString(context.getResources().getString(R.string.stored_sendto_name), sendto_name);
		editor.putString(context.getResources().getString(R.string.stored_firmware), firmware);
		editor.putString(context.getResources().getString(R.string.stored_laird_version), laird_version);
		editor.putInt(context.getResources().getString(R.string.stored_maxRate), maxRate);
		editor.putString(context.getResources().getString(R.string.stored_type), cellType);
		editor.putString(context.getResources().getString(R.string.stored_design), design);
		editor.putString(context.getResources().getString(R.string.stored_serial), serial);
		editor.putString(context.getResources().getString(R.string.stored_chanel), chanel);
		editor.putBoolean(context.getResources().getString(R.string.stored_displacementcell), displacementCell);
		editor.putString(context.getResources().getString(R.string.stored_nativeUnit), natUnit);
		editor.putFloat(context.getResources().getString(R.string.stored_range), natRange);
		editor.putFloat(context.getResources().getString(R.string.stored_yScale), dispScale);
		editor.putInt(context.getResources().getString(R.string.stored_direction), direction);
		editor.putLong(context.getResources().getString(R.string.stored_rawZero), rawZero);
		editor.putLong(context.getResources().getString(R.string.stored_rawFull), rawFull);
		editor.putLong(context.getResources().getString(R.string.stored_rawNZero), rawNZero);
		editor.putLong(context.getResources().getString(R.string.stored_rawNFull), rawNFull);
		editor.putFloat(context.getResources().getString(R.string.stored_tareZero), tareZero);
		editor.putString(context.getResources().getString(R.string.stored_calibUnit), calUnit);
		editor.putFloat(context.getResources().getString(R.string.stored_calibNominal), calNominal);
		editor.putString(context.getResources().getString(R.string.stored_displayUnit), dispUnit);

		editor.putString(context.getResources().getString(R.string.stored_type2), cellType2);
		editor.putString(context.getResources().getString(R.string.stored_nativeUnit2), natUnit2);
		editor.putFloat(context.getResources().getString(R.string.stored_range2), natRange2);
		editor.putFloat(context.getResources().getString(R.string.stored_yScale2), dispScale2);
		editor.putInt(context.getResources().getString(R.string.stored_direction2), direction2);
		editor.putLong(context.getResources().getString(R.string.stored_rawZero2), rawZero2);
		editor.putLong(context.getResources().getString(R.string.stored_rawFull2), rawFull2);
		editor.putLong(context.getResources().getString(R.string.stored_rawNZero2), rawNZero2);
		editor.putLong(context.getResources().getString(R.string.stored_rawNFull2), rawNFull2);
		editor.putLong(context.getResources().getString(R.string.stored_raw0mv1), raw0mv1);
		editor.putFloat(context.getResources().getString(R.string.stored_maxmv1), maxmv1);
		editor.putFloat(context.getResources().getString(R.string.stored_grad1), grad1);
		editor.putLong(context.getResources().getString(R.string.stored_raw0mv2), raw0mv2);
		editor.putFloat(context.getResources().getString(R.string.stored_maxmv2), maxmv2);
		editor.putFloat(context.getResources().getString(R.string.stored_grad2), grad2);
		editor.putFloat(context.getResources().getString(R.string.stored_tareZero2), tareZero2);
		editor.putString(context.getResources().getString(R.string.stored_calibUnit2), calUnit2);
		editor.putFloat(context.getResources().getString(R.string.stored_calibNominal2), calNominal2);
		editor.putString(context.getResources().getString(R.string.stored_displayUnit2), dispUnit2);
		editor.putBoolean(context.getResources().getString(R.string.stored_ch2Selected), ch2Selected);
		editor.putString(context.getResources().getString(R.string.stored_calibDate), calDate);	
		editor.putString(context.getResources().getString(R.string.stored_setDate), setDate);	
		editor.putFloat(context.getResources().getString(R.string.stored_displayRate), dispRate);
		editor.putString(context.getResources().getString(R.string.stored_mode), mode);
		editor.putFloat(context.getResources().getString(R.string.stored_tmo), tmo);
		editor.putFloat(context.getResources().getString(R.string.stored_trigger), trigger);
		editor.putFloat(context.getResources().getString(R.string.stored_lower), lower);
		editor.putFloat(context.getResources().getString(R.string.stored_upper), upper);		
		editor.putFloat(context.getResources().getString(R.string.stored_trigger2), trigger2);
		editor.putFloat(context.getResources().getString(R.string.stored_lower2), lower2);
		editor.putFloat(context.getResources().getString(R.string.stored_upper2), upper2);
		editor.putFloat(context.getResources().getString(R.string.stored_disp_lower), disp_lower);
		editor.putFloat(context.getResources().getString(R.string.stored_disp_upper), disp_upper);
		editor.putInt(context.getResources().getString(R.string.stored_bins), bins);
		editor.putFloat(context.getResources().getString(R.string.stored_length), length);
		editor.putInt(context.getResources().getString(R.string.stored_offTime), offTime);
		editor.putFloat(context.getResources().getString(R.string.stored_hold_Z1), holdZ1);
		editor.putFloat(context.getResources().getString(R.string.stored_hold_Z2), holdZ2);
		editor.putFloat(context.getResources().getString(R.string.stored_volt1), volt1);
		editor.putFloat(context.getResources().getString(R.string.stored_volt2), volt2);
		editor.putString(context.getResources().getString(R.string.stored_mail), eMail);
		editor.putBoolean(context.getResources().getString(R.string.stored_autosave), autoSave);
		editor.putBoolean(context.getResources().getString(R.string.stored_limit_alarm), limitAlarm);

		editor.putBoolean(context.getResources().getString(R.string.stored_sendto), sendTo);
		editor.putInt(context.getResources().getString(R.string.stored_stopTriggerMode), stopTriggerMode);
		editor.putFloat(context.getResources().getString(R.string.stored_stopOn), stopOn);
		editor.putFloat(context.getResources().getString(R.string.stored_stopOnTrigger), stopOnTrigger);
		editor.putFloat(context.getResources().getString(R.string.stored_stopOnDisplacement), stopOnDisplacement);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a following ReadStored in the same process sees the new values.
		editor.apply();
	}

	/**
	 * Empties this cell's stored file, reloads from it, and then empties the general
	 * "SmartCellSettings" file as well.
	 */
	void ClearSettings(String addr) {
		String fname = ConvertAddress(addr);
		Context context = MainActivity.Instance.getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(fname, Context.MODE_PRIVATE);
		// Clear the stored cell settings
	    settings.edit().clear().apply();
	    
	    ReadStored(addr);
	    
		// A fixed file name shared by all cells, so clearing any single cell also wipes these
		// general settings.
		settings = context.getSharedPreferences("SmartCellSettings", Context.MODE_PRIVATE);
		// Clear the general settings
	    settings.edit().clear().apply();	    
	} 
	
	/**
	 * Sets dispRange to natRange multiplied by the factor from natUnit to dispUnit, and saves that
	 * factor in dispConv. For example, with type "F", natUnit at array position 0, dispUnit at
	 * position 2 and natRange 100, the factor is 0.2248 and dispRange becomes 22.48. If anything
	 * fails to match, dispRange equals natRange and dispConv is 1.
	 */
	void convertRange() {
		Float[][] curTab = null;
		String[] sTab = null;
		int idxi = -1;
		int idxo = -1;
		Float result = 1.f;
		Context context = MainActivity.Instance.getApplicationContext();
		
		// Assigned before the lookup so that every exit leaves dispRange at least equal to the
		// native range.
		dispRange = natRange;
		
		// Type letters not listed here leave sTab and curTab null, so the method falls through
		// with a factor of 1.
		switch(cellType) {
			case "P":
				sTab = context.getResources().getStringArray(R.array.pressure_array);
				curTab = convP;
				break;
			case "F":
				sTab = context.getResources().getStringArray(R.array.force_array);
				curTab = convF;
				break;
			case "M":
				sTab = context.getResources().getStringArray(R.array.torque_array);
				curTab = convM;
				break;
			case "H":
				sTab = context.getResources().getStringArray(R.array.displacement_array);
				curTab = convH;
				break;
		}
		
		if(sTab != null) {
			int l = sTab.length;
			
			if(l > 0) {
				for(int i = 0; i < l; i++) {
					// Takes the first matching entry; unit strings are compared exactly, including
					// case.
					if(natUnit.equals(sTab[i])) {
						idxi = i;
						break;
					}
				}				
				for(int i = 0; i < l; i++) {
					if(dispUnit.equals(sTab[i])) {
						idxo = i;
						break;
					}
				}			
				
				// Both units must appear in the string array; a value of -1 means one was not
				// found.
				if(idxi >= 0 && idxi < l && idxo >= 0 && idxo < l) {
					// Keeps the lookup inside the table, since the string array can hold more
					// entries than the table has rows or columns. Units found past the table's
					// size leave the factor at 1.
					if(curTab != null && idxi < curTab.length && idxo < curTab[idxi].length) {
						result = curTab[idxi][idxo];
						dispRange *= result;						
					}
				}
			}
		}
		// Written on every call, including the no-match case, so a stale factor from a previous
		// cell type never survives.
		dispConv = result;
	}

	/**
	 * Uses the same lookup as convertRange but targets calUnit. It only records the factor in
	 * calConv and changes no range or nominal value.
	 */
	void convertCalib() {
		Float[][] curTab = null;
		String[] sTab = null;
		int idxi = -1;
		int idxo = -1;
		Float result = 1.f;
		Context context = MainActivity.Instance.getApplicationContext();
		
		switch(cellType) {
			case "P":
				sTab = context.getResources().getStringArray(R.array.pressure_array);
				curTab = convP;
				break;
			case "F":
				sTab = context.getResources().getStringArray(R.array.force_array);
				curTab = convF;
				break;
			case "M":
				sTab = context.getResources().getStringArray(R.array.torque_array);
				curTab = convM;
				break;
			case "H":
				sTab = context.getResources().getStringArray(R.array.displacement_array);
				curTab = convH;
				break;
		}
		
		if(sTab != null) {
			int l = sTab.length;
			
			if(l > 0) {
				for(int i = 0; i < l; i++) {
					if(natUnit.equals(sTab[i])) {
						idxi = i;
						break;
					}
				}				
				for(int i = 0; i < l; i++) {
					if(calUnit.equals(sTab[i])) {
						idxo = i;
						break;
					}
				}			
				
				if(idxi >= 0 && idxi < l && idxo >= 0 && idxo < l) {
					if(curTab != null && idxi < curTab.length && idxo < curTab[idxi].length) {
						result = curTab[idxi][idxo];		
					}
				}
			}
		}
		calConv = result;
	}
	
	/**
	 * Sets checkRange to natRange scaled from natUnit to chkUnit and saves the factor in chkConv.
	 * If chkUnit is empty or not listed, checkRange equals natRange and the factor is 1.
	 */
	void convertCheck() {
		Float[][] curTab = null;
		String[] sTab = null;
		int idxi = -1;
		int idxo = -1;
		Float result = 1.f;
		Context context = MainActivity.Instance.getApplicationContext();
		
		// Always overwritten from natRange, so a checkRange set earlier by other means does not
		// survive this call.
		checkRange = natRange;
		
		switch(cellType) {
			case "P":
				sTab = context.getResources().getStringArray(R.array.pressure_array);
				curTab = convP;
				break;
			case "F":
				sTab = context.getResources().getStringArray(R.array.force_array);
				curTab = convF;
				break;
			case "M":
				sTab = context.getResources().getStringArray(R.array.torque_array);
				curTab = convM;
				break;
			case "H":
				sTab = context.getResources().getStringArray(R.array.displacement_array);
				curTab = convH;
				break;
		}
		
		if(sTab != null) {
			int l = sTab.length;
			
			if(l > 0) {
				for(int i = 0; i < l; i++) {
					if(natUnit.equals(sTab[i])) {
						idxi = i;
						break;
					}
				}				
				for(int i = 0; i < l; i++) {
					if(chkUnit.equals(sTab[i])) {
						idxo = i;
						break;
					}
				}			
				
				if(idxi >= 0 && idxi < l && idxo >= 0 && idxo < l) {
					if(curTab != null && idxi < curTab.length && idxo < curTab[idxi].length) {
						result = curTab[idxi][idxo];
						checkRange *= result;						
					}
				}
			}
		}
		chkConv = result;
	}
	
	/**
	 * The channel 2 counterpart of convertRange: it uses cellType2, natUnit2, dispUnit2 and
	 * natRange2, and writes dispRange2 and dispConv2 without affecting any channel 1 field.
	 */
	void convertRange2() {
		Float[][] curTab = null;
		String[] sTab = null;
		int idxi = -1;
		int idxo = -1;
		Float result = 1.f;
		Context context = MainActivity.Instance.getApplicationContext();
		
		dispRange2 = natRange2;
		
		// The type letter for channel 2 chooses its own string array and table, so the two
		// channels can measure different quantities.
		switch(cellType2) {
			case "P":
				sTab = context.getResources().getStringArray(R.array.pressure_array);
				curTab = convP;
				break;
			case "F":
				sTab = context.getResources().getStringArray(R.array.force_array);
				curTab = convF;
				break;
			case "M":
				sTab = context.getResources().getStringArray(R.array.torque_array);
				curTab = convM;
				break;
			case "H":
				sTab = context.getResources().getStringArray(R.array.displacement_array);
				curTab = convH;
				break;
		}
		
		if(sTab != null) {
			int l = sTab.length;
			
			if(l > 0) {
				for(int i = 0; i < l; i++) {
					if(natUnit2.equals(sTab[i])) {
						idxi = i;
						break;
					}
				}				
				for(int i = 0; i < l; i++) {
					if(dispUnit2.equals(sTab[i])) {
						idxo = i;
						break;
					}
				}			
				
				if(idxi >= 0 && idxi < l && idxo >= 0 && idxo < l) {
					if(curTab != null && idxi < curTab.length && idxo < curTab[idxi].length) {
						result = curTab[idxi][idxo];		
						dispRange2 *= result;		
					}
				}
			}
		}
		dispConv2 = result;		
	}

	/**
	 * The channel 2 counterpart of convertCalib, giving the factor from natUnit2 to calUnit2 in
	 * calConv2 with 1 as the fallback.
	 */
	void convertCalib2() {
		Float[][] curTab = null;
		String[] sTab = null;
		int idxi = -1;
		int idxo = -1;
		Float result = 1.f;
		Context context = MainActivity.Instance.getApplicationContext();
		
		switch(cellType2) {
			case "P":
				sTab = context.getResources().getStringArray(R.array.pressure_array);
				curTab = convP;
				break;
			case "F":
				sTab = context.getResources().getStringArray(R.array.force_array);
				curTab = convF;
				break;
			case "M":
				sTab = context.getResources().getStringArray(R.array.torque_array);
				curTab = convM;
				break;
			case "H":
				sTab = context.getResources().getStringArray(R.array.displacement_array);
				curTab = convH;
				break;
		}
		
		if(sTab != null) {
			int l = sTab.length;
			
			if(l > 0) {
				for(int i = 0; i < l; i++) {
					if(natUnit2.equals(sTab[i])) {
						idxi = i;
						break;
					}
				}				
				for(int i = 0; i < l; i++) {
					if(calUnit2.equals(sTab[i])) {
						idxo = i;
						break;
					}
				}			
				
				if(idxi >= 0 && idxi < l && idxo >= 0 && idxo < l) {
					if(curTab != null && idxi < curTab.length && idxo < curTab[idxi].length) {
						result = curTab[idxi][idxo];
					}
				}
			}
		}
		calConv2 = result;
	}

	/**
	 * The channel 2 counterpart of convertCheck, scaling natRange2 into checkRange2 by the factor
	 * from natUnit2 to chkUnit2 and storing that factor in chkConv2.
	 */
	void convertCheck2() {
		Float[][] curTab = null;
		String[] sTab = null;
		int idxi = -1;
		int idxo = -1;
		Float result = 1.f;
		Context context = MainActivity.Instance.getApplicationContext();
		
		checkRange2 = natRange2;
		
		switch(cellType2) {
			case "P":
				sTab = context.getResources().getStringArray(R.array.pressure_array);
				curTab = convP;
				break;
			case "F":
				sTab = context.getResources().getStringArray(R.array.force_array);
				curTab = convF;
				break;
			case "M":
				sTab = context.getResources().getStringArray(R.array.torque_array);
				curTab = convM;
				break;
			case "H":
				sTab = context.getResources().getStringArray(R.array.displacement_array);
				curTab = convH;
				break;
		}
		
		if(sTab != null) {
			int l = sTab.length;
			
			if(l > 0) {
				for(int i = 0; i < l; i++) {
					if(natUnit2.equals(sTab[i])) {
						idxi = i;
						break;
					}
				}				
				for(int i = 0; i < l; i++) {
					if(chkUnit2.equals(sTab[i])) {
						idxo = i;
						break;
					}
				}			
				
				if(idxi >= 0 && idxi < l && idxo >= 0 && idxo < l) {
					if(curTab != null && idxi < curTab.length && idxo < curTab[idxi].length) {
						result = curTab[idxi][idxo];
						checkRange2 *= result;						
					}
				}
			}
		}
		chkConv2 = result;
	}
	
	/**
	 * Builds the preferences file name by keeping only ASCII letters and digits, so "a:b-1"
	 * becomes "ab1". Different inputs that differ only in the removed characters map to the same
	 * file. A null addr throws at toCharArray.
	 */
	private String ConvertAddress(String addr) {
		String result = "";
		char[] chfn = addr.toCharArray();
		
		for(char ch : chfn) {
			// The character ranges are plain ASCII comparisons, so accented or other non-ASCII
			// letters are dropped as well.
			if(('0' <= ch && ch <= '9') || ('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z'))
				result += ch;
		}		
		return result;
	}
}
