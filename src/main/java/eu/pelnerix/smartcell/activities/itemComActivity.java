/*
 * Edits a comment text received as the itemName/itemValue extras, with two checkboxes seeded from
 * MainActivity.saveComment_f and autoIndexing_f. Auto-indexing can be ticked only while saving is
 * ticked: unticking save also unticks and disables auto-indexing, both at start and on each click.
 * OK returns the name, the edited text and both checkbox states without writing the static flags.
 * Changing the text, or clicking auto-indexing, resets MainActivity.indexing to indexingInitValue.
 */
package eu.pelnerix.smartcell.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import eu.pelnerix.smartcell.R;

public class itemComActivity extends Activity {
    private String _itemName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        Intent intent = getIntent();

        setTitle("Comment");
        final TextView textViewCom1 = findViewById(R.id.textViewCom1);
        final EditText editTextCom1 = findViewById(R.id.editTextCom1);
        final Button buttonComOk = findViewById(R.id.buttonComOk);
        final CheckBox checkBoxComCheck = findViewById(R.id.checkBoxComCheck);
        final CheckBox checkBoxComAutoI = findViewById(R.id.checkBoxComAutoI);

        checkBoxComCheck.setChecked(MainActivity.saveComment_f);
        checkBoxComAutoI.setChecked(MainActivity.autoIndexing_f);

        if (!checkBoxComCheck.isChecked()) {
            checkBoxComAutoI.setEnabled(false);
            checkBoxComAutoI.setChecked(false);

        } else {
            checkBoxComAutoI.setEnabled(true);
        }

        _itemName = intent.getStringExtra("itemName");
        textViewCom1.setText(_itemName);

        final String sVal = intent.getStringExtra("itemValue");
        editTextCom1.setText(sVal);
        editTextCom1.requestFocus();

        // Posted 100 ms later so the keyboard request runs after the field is laid out and
        // focused; a request made at once can be ignored.
        editTextCom1.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editTextCom1, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        buttonComOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String sAct = editTextCom1.getText().toString();

                // Any change to the text restarts indexing; with no itemValue extra, sVal is null,
                // so OK always resets it, even for empty text.
                if(!sAct.equals(sVal)){
                    MainActivity.indexing = MainActivity.indexingInitValue;
                }

                Intent intent = new Intent();
                intent.putExtra("itemName", _itemName);
                intent.putExtra("itemValue", sAct);
                intent.putExtra("itemSave", checkBoxComCheck.isChecked());
                intent.putExtra("itemAutoI", checkBoxComAutoI.isChecked());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Applies on every click the same save/auto-indexing rule used at start.
        checkBoxComCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!checkBoxComCheck.isChecked()) {
                    checkBoxComAutoI.setEnabled(false);
                    checkBoxComAutoI.setChecked(false);

                } else {
                    checkBoxComAutoI.setEnabled(true);
                }
            }
        });

        checkBoxComAutoI.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any click, ticking or unticking, restarts indexing.
                MainActivity.indexing = MainActivity.indexingInitValue;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
