package com.jalnerex.ut99;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;

/**
 * Installs the 469 patch into the game folder, showing its progress.
 */
public class GameActivity extends Activity {

    private static final String TAG = "GameActivity";

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        // The download takes minutes, so it runs off the UI thread. Nothing retries it here: a
        // later launch tries again and resumes from the kept part file.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UT99Patch469.ensureInstalled(getExternalFilesDir(null),
                            new UT99Patch469.Progress() {
                                @Override
                                public void onProgress(String message, int percent) {
                                    show(percent < 0 ? message : message + " (" + percent + "%)");
                                }
                            });
                    show("OldUnreal " + UT99Patch469.RELEASE_TAG + " is installed");
                } catch (IOException e) {
                    Log.e(TAG, "Installing the 469 patch failed", e);
                    show(e.getMessage());
                }
            }
        }, "UT99Patch469").start();
    }

    private void show(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status.setText(text);
            }
        });
    }
}
