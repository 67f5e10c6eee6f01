package org.apache.cordova.dpncore;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

import app.diag.LocalStorage;
import app.diag.StorageResetClickListener;
import app.shell.R;
import compat.CompatUtils;

/**
 * Shows why local storage can't be used and offers to reset it.
 */
public class StorageResetActivity extends Activity {
    /** Number of resets run. */
    public static int b;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_reset);
        findViewById(R.id.reset).setOnClickListener(new StorageResetClickListener(this));
        showError(LocalStorage.errorCode);
    }

    /** Shows the error's message code, or the error text itself when it has none. */
    private void showError(String error) {
        String code;
        try {
            code = new JSONObject(error).optString("message", error);
        } catch (Exception e) {
            code = error;
        }
        ((TextView) findViewById(R.id.message)).setText(getString(R.string.storage_error, code));
    }

    /**
     * Resets local storage: marks the reset, prepares storage again and copies the data files. A
     * screen left over from before another screen's reset only closes.
     */
    public void a() {
        if (LocalStorage.isBlocked()) {
            finish();
            return;
        }
        b++;
        try {
            LocalStorage.getResetMarker(this).createNewFile();
        } catch (IOException e) {
            CompatUtils.log("DPNCore", "reset marker not written");
        }
        LocalStorage.errorCode = null;
        String error = LocalStorage.prepareStorage(this);
        if (error == null) {
            DPNCore.copyAssets(this);
            finish();
        } else {
            showError(error);
        }
    }
}
