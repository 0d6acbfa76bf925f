/*
 * Shows a label and one editable field filled from the "itemValue" extra, opens the soft keyboard
 * and, on OK, returns "itemName" unchanged together with the field's text. itemiActivity and
 * itemtActivity reuse this screen and only change the field's input type after calling
 * super.onCreate. There is no cancel path here, so the only result this screen sets is RESULT_OK.
 */
package eu.pelnerix.smartcell.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.pelnerix.smartcell.R;

/**
 * Asks for a PIN and returns it as typed. The caller compares it.
 */
public class itemsActivity extends Activity {
    /**
     * Echoed back unchanged so the caller can tell which item the returned value belongs to.
     */
    private String _itemName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);

        Intent intent = getIntent();

        final TextView textViewIS1 = findViewById(R.id.textViewIS1);
        final EditText editTextIS1 = findViewById(R.id.editTextIS1);
        final Button buttonISok = findViewById(R.id.buttonISok);

        _itemName = intent.getStringExtra("itemName");
        textViewIS1.setText(_itemName);

        // A PIN starts empty (""); itemiActivity's callers pass an int (minutes) or a String
        // (the serial number).
        Bundle extras = intent.getExtras();
        // Reads the extra as an Object so any extra type fills the field. For example, an int 5
        // becomes "5". A missing extra leaves the field empty.
        Object itemValue = extras != null ? extras.get("itemValue") : null;
        editTextIS1.setText(itemValue != null ? String.valueOf(itemValue) : "");
        editTextIS1.requestFocus();

        // Posted with a 100 ms delay, so the keyboard request runs after onCreate, once the field
        // exists on screen and holds focus.
        editTextIS1.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editTextIS1, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        buttonISok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("itemName", _itemName);
                // Always returned as text. Even a signed number field can hold "" or "-", so the
                // caller has to parse it and handle those cases.
                intent.putExtra("itemValue", editTextIS1.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
