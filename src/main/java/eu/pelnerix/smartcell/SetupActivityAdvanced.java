/*
 * Lets the user edit stop-trigger and forwarding settings that arrive as intent extras, and
 * returns the edited copy as the activity result when OK is pressed. readIntent copies the extras
 * into fields, showTmpSettings renders those fields, and the click handlers, spinner listener and
 * onActivityResult change the fields and then render again. Stop values are held raw and
 * multiplied by a conversion factor for display; a value typed in itemfActivity is divided by the
 * same factor before it is stored. Choosing a forwarding target cancels and restarts a second
 * Bluetooth connection through MainActivity.Instance, so that instance must exist while this
 * screen is open.
 */
package eu.pelnerix.smartcell;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class SetupActivityAdvanced extends AppCompatActivity implements AdapterView.OnItemSelectedListener
{
    Bundle intentExtras;

    /**
     * Boxed value set only by readIntent from "sendto"; tvSendto toggles it, and it is returned
     * only when OK is pressed.
     */
    private Boolean sendTo;
    private String sendto_address;
    private String sendto_name;
    /**
     * 0..3, matching the spinner strings as_same, as_diff, as_timout and as_displacement; selects
     * which stop value is shown and edited.
     */
    private int stopTriggerMode;
    private Float stopOn;
    private Float stopOnTrigger;
    /**
     * The displacement fields keep these defaults unless the extras mark a displacement cell.
     */
    private Float stopOnDisplacement = (float)0;
    private Float displacementDispConv = (float)0;
    private Float dispConv;
    private String dispUnit, displacementUnit = "mm";
    private Float trigger;

    private String mode;
    private boolean displacementCell;

    /**
     * Text of the last spinner item handled; starting empty means the first real selection is
     * always processed.
     */
    private String _lastMode = "";
    /**
     * Gate for onItemSelected; while false, the next callback is swallowed and re-arms the gate.
     */
    private boolean bSpinEnabAV01 = false;
    private Spinner _spinnerAV01;

    /**
     * Becomes true once a target name or address has been shown; while false, textViewAV00 is
     * forced to val_none.
     */
    private boolean dpld2 = false;
    private boolean connectedToAnotherDev_f = false;

    /**
     * US locale keeps '.' as the decimal separator in displayed stop values.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setupadvanced);

        // Adapter and listener are attached before the extras are read; showTmpSettings later
        // replaces this adapter.
        bSpinEnabAV01 = false;
        _spinnerAV01 = (Spinner) findViewById(R.id.spinnerAV01);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.stopTrigger_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerAV01.setAdapter(adapter);
        _spinnerAV01.setOnItemSelectedListener(this);
        bSpinEnabAV01 = true;

        // Kept so that Clear can restore the values this screen was opened with.
        intentExtras = getIntent().getExtras();
        readIntent(intentExtras);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        final TextView tv00v = (TextView)findViewById(R.id.textViewAV00);
        final TextView tvSendto = (TextView)findViewById(R.id.tvSendto);
        final TextView tv02v = (TextView)findViewById(R.id.textViewAV02);
        final Button btOk = (Button) findViewById(R.id.buttonAOK);
        final Button btClr = (Button) findViewById(R.id.buttonAClr);

        // Listeners are attached again on every resume, replacing the earlier ones.
        tvSendto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the field and its icon change here; the caller sees the new value only
                // through OK.
                if (sendTo)
                {
                    sendTo = false;
                    tvSendto.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                }
                else
                {
                    sendTo = true;
                    tvSendto.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward_on, 0);
                }
            }
        });


        tv00v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = null;
                if (bluetoothManager != null)
                    mBluetoothAdapter = bluetoothManager.getAdapter();

                // With Bluetooth absent or off, the user is asked to enable it under request code
                // 1, which onActivityResult has no case for, so that result is ignored.
                if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled()))
                {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                }
                else // Bluetooth is enabled
                {
                    // The second connection is cancelled before a new device is picked; code 21
                    // goes both as an extra and as the request code handled in onActivityResult.
                    MainActivity.Instance.cancelConnection2();                    // Kill any existing 'connection 2'.
                    Intent intConnect = new Intent(SetupActivityAdvanced.this, ConnectActivity.class);
                    int requestCode = 21;
                    intConnect.putExtra("requestCode", requestCode);
                    startActivityForResult(intConnect, requestCode);
                }
            }
        });

        tv02v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stop-on value pressed, start itemf Intent to select the desired value.
                if (intentExtras != null)
                {
                    // itemfActivity receives the displayed value and unit for the current mode,
                    // and its answer comes back under request code 4.
                    Intent intSetup = new Intent(SetupActivityAdvanced.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_stopOn));
                    intSetup.putExtra("itemValue", itemValue());
                    intSetup.putExtra("itemUnit", itemUnit());
                    startActivityForResult(intSetup, 4);
                }
            }
        });

        // Send values back to the caller on OK & finish.
        btOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Returns the same keys readIntent reads, except mode, displacementcell,
                    // displacementdispconv and displacementunit.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("address", sendto_address);
                    returnIntent.putExtra("name", sendto_name);
                    returnIntent.putExtra("sendto", sendTo);
                    returnIntent.putExtra("triggermode", stopTriggerMode);
                    returnIntent.putExtra("stopon", stopOn);
                    returnIntent.putExtra("stopontrigger", stopOnTrigger);
                    returnIntent.putExtra("stopondisplacement", stopOnDisplacement);
                    returnIntent.putExtra("dispconv", dispConv);
                    returnIntent.putExtra("unit", dispUnit);
                    returnIntent.putExtra("trigger", trigger);
                    setResult(RESULT_OK, returnIntent);

                } catch (Exception ex)
                {
                    Log.e("SetupActivityAdvanced", "onClick: " + ex.toString());
                }
                finally
                {
                    // Finishing in finally closes the screen even if building the result throws,
                    // in which case no OK result is set.
                    finish();
                }
            }
        });

        btClr.setOnClickListener(new View.OnClickListener()
        {
             @Override
             public void onClick(View v)
             {
                 // Re-reading the unchanged start-up extras discards every edit made on this
                 // screen.
                 readIntent(intentExtras);
                 showTmpSettings(); // Show changes made.
            }
        });

        // Only when settings were passed in.
        if (intentExtras != null)
        {
            // Without extras the fields stay unset, so nothing is rendered and the controls keep
            // their layout state.
            showTmpSettings();
            enableSettings();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Tells ctTh through passBack that this screen is closing, guarded because either
        // reference may be null.
        if (MainActivity.Instance != null)
            if (MainActivity.Instance.ctTh != null)
                MainActivity.Instance.ctTh.passBack();

        finish();
    }


    // Clear the connecting flag on a back keypress.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && connectedToAnotherDev_f)
            connectedToAnotherDev_f = false;

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
    {
        Button btOk = (Button) findViewById(R.id.buttonAOK);

        if (parent.equals(_spinnerAV01))
        {
            if (bSpinEnabAV01)
            {
                String sVal = parent.getItemAtPosition(position).toString();
                // Ignoring the same text stops a loop: showTmpSettings calls setSelection, which
                // fires this listener again with the text just handled.
                if (!sVal.equals(_lastMode))
                {
                    _lastMode = sVal;
                    if (intentExtras != null)
                    {
                        // Matching is by resource string, so it follows the app's language; any
                        // text not matched falls back to mode 0.
                        if (sVal.equals(getResources().getString(R.string.as_same)))
                            stopTriggerMode = 0;
                        else if (sVal.equals(getResources().getString(R.string.as_diff)))
                            stopTriggerMode = 1;
                        else if (sVal.equals(getResources().getString(R.string.as_timout)))
                            stopTriggerMode = 2;
                        else if (sVal.equals(getResources().getString(R.string.as_displacement)))
                            stopTriggerMode = 3;
                        else
                            stopTriggerMode = 0; // Default catch.
                    }
                    // Without extras there is nothing to show, as in onResume.
                    if (intentExtras != null)
                        showTmpSettings();
                }
                // Focus moves to OK after every handled selection, whether or not the mode
                // changed.
                btOk.requestFocus();
            }
            else
                bSpinEnabAV01 = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }



    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = null;
        if (bluetoothManager != null)
            btAdapter = bluetoothManager.getAdapter();
        TextView tv00 = (TextView) findViewById(R.id.textViewAV00);
        switch (requestCode)
        {
            // "result" carries the chosen device address and "name" its name; an empty or missing
            // address clears the target.
            case 21:
                if (RESULT_OK == resultCode)
                {
                    String newAddress = data.getStringExtra("result");
                    String newDevName = data.getStringExtra("name");
                    if (newAddress != null && newAddress.length() > 0)
                    {
                        BluetoothDevice btDev = null;
                        if (btAdapter != null)
                            btDev = btAdapter.getRemoteDevice(newAddress);
                        // The second connection starts first; the target is stored only when a
                        // device object was obtained and settings were passed in.
                        if (btDev != null)
                        {
                            // Start the second connection to the device picked in ConnectActivity.
                            MainActivity.Instance.goConnected2(btDev, MainActivity.Instance.handlr); // Throw our handler at it.
                            if (intentExtras != null)
                            {
                                sendto_name = newDevName;
                                sendto_address = newAddress;
                            }
                        }
                    }
                    else
                    {
                        sendto_name = "";
                        sendto_address = "";
                        tv00.setText(getResources().getString(R.string.val_none));
                    }
                }
                break;

            case 4:
                if (RESULT_OK == resultCode)
                {
                    try
                    {
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");
                        if (intentExtras != null)
                        {
                            if (itemName.equals(getResources().getString(R.string.setup_stopOn)))
                            {
                                // parseFloat throws on unusable text, which the catch ignores.
                                // Example: mode 1, dispConv 2, entry "10" stores stopOnTrigger 5,
                                // later shown as 5*2 = 10. Mode 0 also takes this last branch.
                                Float fVal = Float.parseFloat(itemValue);
                                if (stopTriggerMode==2)
                                    stopOn = fVal;
                                else if(stopTriggerMode==3)
                                    stopOnDisplacement=fVal/displacementDispConv;
                                else
                                    stopOnTrigger = fVal / dispConv;
                            }
                            showTmpSettings();
                        }
                    }
                    catch (Exception ex) {
                        dummyCatch();      // Ignore unusable results.
                    }
                }
                break;

        }
    }

    private void dummyCatch()
    {
    }

    /**
     * Unlocks the controls once settings exist; the stop value stays disabled in mode 0, where it
     * only shows the trigger.
     */
    private void enableSettings()
    {
        Spinner sp = (Spinner) findViewById(R.id.spinnerAV01);
        sp.setEnabled(true);
        TextView tv = (TextView) findViewById(R.id.textViewAV00);
        tv.setEnabled(true);
        tv = (TextView) findViewById(R.id.textViewAV02);
        tv.setEnabled(stopTriggerMode != 0);
        tv = (TextView) findViewById(R.id.tvSendto);
        tv.setEnabled(true);

        Button bu = (Button) findViewById(R.id.buttonAOK);
        bu.setEnabled(true);
        bu = (Button) findViewById(R.id.buttonAClr);
        bu.setEnabled(true);
    }

    /**
     * Renders the held fields onto the views without changing any of them.
     */
    private void showTmpSettings()
    {
        TextView tv = (TextView) findViewById(R.id.tvSendto);
        if(sendTo)
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward_on, 0);
        else
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);

        tv = (TextView) findViewById(R.id.textViewAV00);
        if (intentExtras != null)
        {
            // A known name is preferred; the address is the fallback; with neither, val_none is
            // shown.
            if (sendto_address != null && sendto_address.length() > 0)
            {
                if (sendto_name != null && sendto_name.length() > 0)
                {
                    tv.setText(sendto_name);
                    dpld2 = true;
                }
                else                                                                            // Even if we don't know the name, should at least have the address
                {                                                                               // if one assigned.
                    tv.setText(sendto_address);
                    dpld2 = true;
                }
            }
            else
                tv.setText(getResources().getString(R.string.val_none));
        }

        if (dpld2 == false)
            tv.setText(getResources().getString(R.string.val_none));

        // A new adapter is built on every render so that its isEnabled sees the current mode and
        // displacementCell values.
        Spinner sp = (Spinner) findViewById(R.id.spinnerAV01);
        String[] listItems = getResources().getStringArray(R.array.stopTrigger_array);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                this,
                android.R.layout.simple_spinner_item,
                listItems) // greys out stop modes that are not available
        {
            @Override
            public boolean isEnabled(int position)
            {
                return itemEnabled(position);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                // Disabled entries are greyed because isEnabled alone does not change their look.
                if (!itemEnabled(position))
                    mTextView.setTextColor(Color.GRAY);
                else
                    mTextView.setTextColor(Color.BLACK);

                return mView;
            }

        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);

        // Spinner position equals the mode number; setting it fires onItemSelected, which
        // _lastMode then filters.
        switch(stopTriggerMode)
        {
            case 1:
                sp.setSelection(1);
                break;
            case 2:
                sp.setSelection(2);
                break;
            case 3:
                sp.setSelection(3);
                break;
            case 0:
            default:
                sp.setSelection(0);
                break;
        }

        // Unit label follows the mode: seconds for mode 2, displacementUnit for mode 3, otherwise
        // dispUnit.
        tv = (TextView) findViewById(R.id.textViewAU02);
        if(stopTriggerMode==2)
            tv.setText(getResources().getString(R.string.setup_sec));
        else if (stopTriggerMode==3)
            tv.setText(displacementUnit);
        else
            tv.setText(dispUnit);

        tv = (TextView) findViewById(R.id.textViewAV02);
        tv.setEnabled(true);
        // Mode 0 shows the trigger level scaled to display units as a read-only value; the other
        // modes show their editable stop value.
        if (stopTriggerMode==0)
        {
            Float fv = trigger*dispConv;
            tv.setText(formatter.format(fv));
            tv.setEnabled(false);
        }
        else if(stopTriggerMode==1)
        {
            Float fv = stopOnTrigger*dispConv;
            tv.setText(formatter.format(fv));
        }
        else if (stopTriggerMode==2)
        {
            Float fv = stopOn;
            tv.setText(formatter.format(fv));
        }
        else
        {
            Float fv = stopOnDisplacement*displacementDispConv;
            tv.setText(formatter.format(fv));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    /**
     * Spinner position 2 is offered only when mode is "Continuous", position 3 only for a
     * displacement cell, and every other position always.
     */
    boolean itemEnabled(int pos)
    {
        if(pos==2)
        {
            //continuous mode
            if(mode.equals("Continuous"))
                return true;
            else
                return false;
        }
        else if(pos==3)
        {
            //displacement cell
            if(displacementCell)
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Missing keys leave Bundle defaults (0 for numbers, false for booleans); the displacement
     * fields are overwritten only when displacementcell is true, so otherwise they keep their
     * earlier values.
     */
    void readIntent(Bundle intentExtras)
    {
        if(intentExtras != null){
            sendto_address = intentExtras.getString("address");
            sendto_name = intentExtras.getString("name");
            sendTo = intentExtras.getBoolean("sendto");
            mode = intentExtras.getString("mode");

            stopTriggerMode = intentExtras.getInt("triggermode");
            stopOn = intentExtras.getFloat("stopon");
            stopOnTrigger = intentExtras.getFloat("stopontrigger");
            displacementCell = intentExtras.getBoolean("displacementcell");
            if(displacementCell)
            {
                stopOnDisplacement = intentExtras.getFloat("stopondisplacement");
                displacementDispConv = intentExtras.getFloat("displacementdispconv");
                displacementUnit = intentExtras.getString("displacementunit");
            }
            dispConv = intentExtras.getFloat("dispconv");
            dispUnit = intentExtras.getString("unit");
            trigger = intentExtras.getFloat("trigger");
        }

    }

    /**
     * Scales the raw value the same way showTmpSettings does; modes 0 and 1 both return
     * stopOnTrigger times dispConv.
     */
    float itemValue()
    {
        if(stopTriggerMode==2)
            return stopOn;
        else if(stopTriggerMode==3)
            return stopOnDisplacement*displacementDispConv;
        else
            return stopOnTrigger*dispConv;
    }

    String itemUnit()
    {
        if(stopTriggerMode==2)
            return getResources().getString(R.string.setup_sec);
        else if (stopTriggerMode==3)
            return displacementUnit;
        else
            return dispUnit;
    }
}
