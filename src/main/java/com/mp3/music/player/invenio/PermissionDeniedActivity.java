/*
 * Screen shown after storage access is denied: it sends the user to the app's system settings and
 * reports back to the caller with its own result codes. Back reports PERMISSION_DENIED. Returning
 * from settings with write-storage access granted reports PERMISSION_SUCCESS and finishes;
 * otherwise the screen stays open.
 */
package com.mp3.music.player.invenio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class PermissionDeniedActivity extends CustomStringActivity implements View.OnClickListener {

    public static final int REQUEST_CODE_OPEN_APP_SETTINGS = 1;
    /**
     * Custom result codes, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), which the caller
     * compares against.
     */
    public static final int PERMISSION_DENIED = -10;
    public static final int PERMISSION_SUCCESS = -11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Theme and window feature are set before super.onCreate and setContentView so they apply
        // to this window.
        setTheme(RingtoneApplication.getApplicationInstance().getThemeNoActionBar_());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_permission_denied);

        TextView msg = (TextView) findViewById(R.id.message);
        msg.setText(getCustomString(R.string.in_order_to_have_full_user_experience));

        Button button = (Button) findViewById(R.id.openAppSettings);
        button.setText(getCustomString(R.string.btn_label_open_application_settings));
        button.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(PERMISSION_DENIED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CODE_OPEN_APP_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_OPEN_APP_SETTINGS) {
            // Without the grant nothing is set and the screen stays, letting the user try settings
            // again.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setResult(PERMISSION_SUCCESS);
                this.finish();
            }
        }
    }
}
