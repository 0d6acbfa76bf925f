/*
 * Edits one numeric setting: it shows the name, unit and float value from the extras and, on OK,
 * returns the name with the field's text. Nothing is parsed or range-checked here. finish runs in
 * finally, so the screen closes even if building the result throws, and the result then stays at
 * the default RESULT_CANCELED.
 */
package eu.pelnerix.smartcell.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.pelnerix.smartcell.R;

import java.text.NumberFormat;
import java.util.Locale;

public class itemcActivity extends Activity {
    private String _itemName;

    /**
     * Locale.US gives a dot decimal separator; grouping and fraction digits are set in onCreate
     * before use.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemc);

        Intent intent = getIntent();

        setTitle("Measurement Setup");
        final TextView textViewIC1 = findViewById(R.id.textViewIC1);
        final EditText editTextIC1 = findViewById(R.id.editTextIC1);
        final TextView textViewICU = findViewById(R.id.textViewICU);
        final Button buttonICok = findViewById(R.id.buttonICok);

        _itemName = intent.getStringExtra("itemName");
        textViewIC1.setText(_itemName);
        textViewICU.setText(intent.getStringExtra("itemUnit"));

        // A missing value shows as 0. US formatting uses a dot, no grouping and the float's own
        // digits, so the caller's Float.parseFloat reads it back, e.g. 1234.567 appears as
        // "1234.567" and 12.3456 as "12.3456".
        Float itemValue = intent.getFloatExtra("itemValue", 0);
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(20);
        // Going through Float.toString avoids widening noise: 0.1f widened to double is
        // 0.10000000149011612, but the string "0.1" parses to 0.1, so the field shows 0.1.
        editTextIC1.setText(formatter.format(Double.parseDouble(Float.toString(itemValue))));
        editTextIC1.requestFocus();

        // Delayed 100 ms so the keyboard request runs once the field is laid out and focused.
        editTextIC1.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editTextIC1, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        buttonICok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String sAct = editTextIC1.getText().toString();
                    Intent intent = new Intent();
                    intent.putExtra("itemName", _itemName);
                    // Returned unparsed; the caller parses it.
                    intent.putExtra("itemValue", sAct);
                    setResult(RESULT_OK, intent);
                } catch (Exception e) {
                    Log.e("itemcActivity", "onClick: " + e.toString());
                } finally {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
