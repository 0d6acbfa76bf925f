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
 * Edits a whole number and returns it as raw text. Parsing is left to the caller.
 */
public class itemiActivity extends Activity {
    private String _itemName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemi);

        Intent intent = getIntent();

        final TextView textViewII1 = (TextView) findViewById(R.id.textViewII1);
        final EditText editTextII1 = (EditText) findViewById(R.id.editTextII1);
        final Button buttonIIok = (Button) findViewById(R.id.buttonIIok);

        _itemName = intent.getStringExtra("itemName");
        textViewII1.setText(_itemName);

        // SetupActivity passes an int (minutes), FactoryActivity the serial number as a String.
        Bundle extras = intent.getExtras();
        Object itemValue = extras != null ? extras.get("itemValue") : null;
        editTextII1.setText(itemValue != null ? String.valueOf(itemValue) : "");
        editTextII1.requestFocus();

        editTextII1.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editTextII1, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        buttonIIok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("itemName", _itemName);
                // Returned unparsed, an empty or too large value included: the caller checks it.
                intent.putExtra("itemValue", editTextII1.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
