package eu.pelnerix.smartcell.activities;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import eu.pelnerix.smartcell.R;

/**
 * Edits a whole number and returns it as raw text, parsing left to the caller: the PIN editor with
 * a number field.
 */
public class itemiActivity extends itemsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EditText) findViewById(R.id.editTextIS1)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
}
