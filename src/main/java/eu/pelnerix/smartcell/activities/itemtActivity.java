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
 * Edits a text and returns it as typed.
 */
public class itemtActivity extends Activity {
    private String _itemName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemt);

        Intent intent = getIntent();

        final TextView textViewIT1 = (TextView) findViewById(R.id.textViewIT1);
        final EditText editTextIT1 = (EditText) findViewById(R.id.editTextIT1);
        final Button buttonITok = (Button) findViewById(R.id.buttonITok);

        _itemName = intent.getStringExtra("itemName");
        textViewIT1.setText(_itemName);

        // The callers pass a String.
        editTextIT1.setText(intent.getStringExtra("itemValue"));
        editTextIT1.requestFocus();

        editTextIT1.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editTextIT1, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        buttonITok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("itemName", _itemName);
                intent.putExtra("itemValue", editTextIT1.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
