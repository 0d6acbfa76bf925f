package eu.pelnerix.smartcell.activities;

import android.os.Bundle;

/**
 * Edits a decimal number and returns it as raw text. Parsing is left to the caller: the number
 * editor under the app's name.
 */
public class itemfActivity extends itemcActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // itemcActivity titles itself "Measurement Setup"; this editor keeps the app's name.
        setTitle(getApplicationInfo().loadLabel(getPackageManager()));
    }
}
