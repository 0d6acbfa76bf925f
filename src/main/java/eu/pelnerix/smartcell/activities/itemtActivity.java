package eu.pelnerix.smartcell.activities;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import eu.pelnerix.smartcell.R;

/**
 * Edits a text (name, design, serial) and returns it as typed: the PIN editor with a plain text
 * field.
 */
public class itemtActivity extends itemsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EditText) findViewById(R.id.editTextIS1)).setInputType(InputType.TYPE_CLASS_TEXT);
    }
}
