/*
 * Shows the app version and, when MainActivity reports a connection, the firmware and module
 * versions read from settings stored under the last used address. onCreate prepares a fresh
 * CellSettings and the private preferences file, and onResume fills the labels and wires the
 * buttons each time the screen comes back. The help button copies the bundled PDF manual from the
 * assets to the external storage root on first use. It then hands the manual to a PDF viewer
 * through a FileProvider content Uri.
 */
package eu.pelnerix.smartcell.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.utils.CellSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AboutActivity extends AppCompatActivity {
    public String _lastAddress;
    /**
     * Asset name of the manual, also used for the copy in the external storage root, so the same
     * name links the asset, the copy and the viewer request.
     */
    String filename = "manual_SLC_v1.3.pdf";

    /**
     * Filled from stored settings in onResume; getMainSettings returns null until onCreate has
     * run.
     */
    CellSettings _mainSettings = null;
    private SharedPreferences _sp = null;

    public CellSettings getMainSettings() {
        return _mainSettings;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        _mainSettings = new CellSettings();
        _sp = getSharedPreferences(getString(R.string.file_setup), Context.MODE_PRIVATE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView textViewAB11 = findViewById(R.id.textViewAB11);
        TextView textViewAB13 = findViewById(R.id.textViewAB13);
        TextView textViewAB14 = findViewById(R.id.textViewAB14);



        textViewAB11.setText(MainActivity.VERSION);

        // current firmware
        if (MainActivity.Instance._isConnected) {
            textViewAB13.setVisibility(View.VISIBLE);
            textViewAB14.setVisibility(View.VISIBLE);
            // An empty stored address means no device was saved, so both firmware labels are shown
            // but keep their layout text.
            _lastAddress = _sp.getString(getResources().getString(R.string.settings_last_addr), "");
            if (_lastAddress.length() > 0) {
                _mainSettings.ReadStored(_lastAddress); // setting firmware variable here as well
                textViewAB13.setText(_mainSettings.firmware);
                textViewAB14.setText(_mainSettings.laird_version);
            }

        } else {
            // Only the text of the first label changes here; its visibility stays whatever the
            // layout or an earlier resume left.
            textViewAB13.setText(getResources().getString(R.string.msg_not_con));
            textViewAB14.setVisibility(View.INVISIBLE);
        }
        // BUTTONS AND LABELS
        Button buttonBack = findViewById(R.id.buttonABback);
        Button buttonHelp = findViewById(R.id.buttonABhelp);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Existence is the only check, so a copy left from an earlier run is opened as it
                // is, without comparing it to the asset.
                File pdfCopy = new File(Environment.getExternalStorageDirectory() + "/" + filename);
                if (!pdfCopy.exists()) {
                    CopyAssetsbrochure();
                }
                File file = new File(Environment.getExternalStorageDirectory() + "/" + filename);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The viewer gets a content Uri with read permission: a file Uri is refused when
                // it leaves the app.
                intent.setDataAndType(FileProvider.getUriForFile(AboutActivity.this, getPackageName() + ".fileprovider", file), "application/pdf");
                // setFlags replaces any earlier flags before addFlags adds to them; NEW_TASK is
                // needed because the viewer is started from the application context rather than
                // from this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // ActivityNotFoundException is thrown when no installed app handles
                    // ACTION_VIEW for application/pdf.
                    getApplicationContext().startActivity(intent);
                }
                catch(ActivityNotFoundException e) {
                    showNoPdfViewerToast();
                }
                }


        });
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();

    }

    void showNoPdfViewerToast () {
        Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();

    }

    private void CopyAssetsbrochure() {
        // list("") returns the names at the top level of the assets; if it throws, files stays the
        // empty array and the loop copies nothing.
        AssetManager assetManager = getAssets();
        String[] files = new String[0];
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
        if (files != null) {
            for (String file : files) {
                // Asset names are matched ignoring case. The loop breaks only after a successful
                // copy, so a failed open or write moves on to the remaining entries. A failed copy
                // closes its streams and removes the partial file, so the next tap copies again.
                if (file.equalsIgnoreCase(filename)) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = assetManager.open(file);
                        out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + file);
                        copyFile(in, out);
                        in.close();
                        out.flush();
                        out.close();
                        break;
                    } catch (Exception e) {
                        Log.e("tag", e.getMessage());
                        try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException ignored) { }
                        new File(Environment.getExternalStorageDirectory() + "/" + file).delete();
                    }

                }
            }
        }
    }
    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the count read each time so a
     * short last chunk adds no stale bytes; closing the streams is left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


}
