package eu.pelnerix.smartcell.activities;

import android.os.Bundle;
import android.widget.EditText;

import eu.pelnerix.smartcell.R;

/**
 * Edits a decimal number and returns it as raw text. Parsing is left to the caller: the number
 * editor, showing the float's own digits.
 */
public class itemfActivity extends itemcActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // itemcActivity titles itself "Measurement Setup"; this editor keeps the app's name.
        setTitle(getApplicationInfo().loadLabel(getPackageManager()));
        // Every caller passes a float (some as a boxed Float); a missing value shows as 0.
        // Going through Float.toString keeps the float's own digits: 0.1f shows as "0.1".
        formatter.setMaximumFractionDigits(20);
        float itemValue = getIntent().getFloatExtra("itemValue", 0);
        ((EditText) findViewById(R.id.editTextIC1)).setText(formatter.format(Double.parseDouble(Float.toString(itemValue))));
    }
}
