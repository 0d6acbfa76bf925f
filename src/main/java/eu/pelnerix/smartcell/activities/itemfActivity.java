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

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Edits a decimal number and returns it as raw text. Parsing is left to the caller.
 */
public class itemfActivity extends Activity {
    private String _itemName;

    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemf);

        Intent intent = getIntent();

        final TextView textViewIF1 = (TextView) findViewById(R.id.textViewIF1);
        final EditText editTextIF1 = (EditText) findViewById(R.id.editTextIF1);
        final TextView textViewIFU = (TextView) findViewById(R.id.textViewIFU);
        final Button buttonIFok = (Button) findViewById(R.id.buttonIFok);

        _itemName = intent.getStringExtra("itemName");
        textViewIF1.setText(_itemName);
        textViewIFU.setText(intent.getStringExtra("itemUnit"));

        // Every caller passes a float (some as a boxed Float); a missing value shows as 0.
        // No grouping, so the caller's Float.parseFloat reads an unchanged value back. Going
        // through Float.toString keeps the float's own digits: 0.1f shows as "0.1".
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(20);
        float itemValue = intent.getFloatExtra("itemValue", 0);
        editTextIF1.setText(formatter.format(Double.parseDouble(Float.toString(itemValue))));
        editTextIF1.requestFocus();

        editTextIF1.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editTextIF1, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        buttonIFok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("itemName", _itemName);
                // Returned unparsed, an empty text included: the caller checks it.
                intent.putExtra("itemValue", editTextIF1.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
