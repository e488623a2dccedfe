/*
 * A dialog-only activity. The settings button opens the usage access screen; the cancel button, or
 * cancelling by back or an outside touch, only closes the dialog. Every one of these paths
 * finishes the activity.
 */
package ro.brarelio.secured_core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import ro.brarelio.secured_core.R;

/**
 * Explains why the scanner needs usage access and opens the system's usage-access settings.
 */
public class ASDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this)
                .setTitle(R.string.usage_access_title)
                .setMessage(R.string.usage_access_message)
                .setPositiveButton(R.string.usage_access_settings, (dialog, which) -> {
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    // Finishing takes this otherwise empty activity off the back stack, so going
                    // back from settings does not land on it.
                    finish();
                })
                .setNegativeButton(R.string.usage_access_cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
