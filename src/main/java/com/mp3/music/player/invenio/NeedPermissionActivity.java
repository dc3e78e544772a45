/*
 * Base activity that registers itself with the application and handles runtime permissions and
 * shared progress and settings dialogs. It also restarts the app through LaunchActivity when no
 * data loader exists. Permission checks either return the current state or start a request under a
 * fixed request code. Results from onRequestPermissionsResult or onActivityResult are routed to
 * the grantPermission and deniedPermission hooks that subclasses override. The progress dialog is
 * held in one field, so only one is shown at a time.
 */
package com.mp3.music.player.invenio;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mp3.music.player.invenio.utils.Constants;
import com.mp3.music.player.invenio.utils.StorageHelper;
import com.mp3.music.player.invenio.utils.Utils;

public class NeedPermissionActivity extends HasAdvertisingActivity {

    protected final RingtoneApplication appInstance = RingtoneApplication.getApplicationInstance();
    /**
     * Holds the single progress dialog; showProgressDialog replaces it and onDestroy dismisses it.
     */
    protected ProgressDialog progressDialog;
    /**
     * Set when this activity restarts the app through LaunchActivity and finishes itself.
     */
    protected boolean terminateActivity = false;
    /**
     * Set instead of finishing for music player activities; what happens next is left to the
     * subclass.
     */
    protected boolean terminateMusicPlayerActivity = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The activity is unregistered and its dialog dismissed so the application keeps no
        // reference to a destroyed window.
        appInstance.removeCurrentActivity(this);
        dismissProgressDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on create and again in onResume, so the application tracks whichever activity
        // is in front.
        appInstance.setCurrentActivity(this);

        // With no data loader in the application, activities other than LaunchActivity and contact
        // activities do not carry on; they restart the app or set a flag instead.
        if (appInstance.getDataLoaderInstance() == null && !(this instanceof LaunchActivity)
                && !isContactActivity()) {

            // Music player activities are not finished here; they only get the flag, and onCreate
            // returns before the restart.
            if (isMusicPlayerActivity()) {
                terminateMusicPlayerActivity = true;
                return;
            }

            //Restart app
            Intent intent = new Intent(this, LaunchActivity.class);
            startActivity(intent);
            terminateActivity = true;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        appInstance.setCurrentActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logForDebug(LOG_TAG, ">>>>>>>  on activity result " + requestCode + "   " + resultCode);

        switch (requestCode) {
            // Result of the document tree picker opened through StorageHelper.
            case 3:

                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();

                    // Up to API 23 the picked tree must be the SD card root. Otherwise a dialog
                    // offers a retry, and "No" stores ACCESS_DENIED. The break skips
                    // persisting the wrong URI.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

                        if (!Utils.checkIsSDCardRoot(treeUri)) {
                            new AlertDialog.Builder(this)
                                    .setTitle(getCustomString(R.string.dialog_title_permission_require))
                                    .setMessage(getCustomString(R.string.dialog_msg_select_sdcard_root_folder))
                                    .setPositiveButton(getCustomString(R.string.dialog_btn_try_again), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            StorageHelper.getInstance().openDocumentTree(NeedPermissionActivity.this);
                                        }
                                    })
                                    .setNegativeButton(getCustomString(R.string.button_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            appPrefsInstance.setTreeUri(Constants.getInstance().ACCESS_DENIED);
                                        }
                                    })
                                    .show();
                            break;
                        }
                    }
                    appPrefsInstance.setTreeUri(treeUri.toString());
                    // Only the read and write grant bits of the returned intent are kept, which is
                    // the set persistable permissions accept.
                    int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Persistable Uri permissions are only supported from KITKAT on
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    }
                    // The overload with the tree URI receives the granted location.
                    grantPermission(3, treeUri);
                } else {
                    deniedPermission(3);
                }
                break;
            case 234:
                // Below API M the condition is false, so this case always reports denial there;
                // from M on it reflects the system write-settings state.
                if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Settings.System.canWrite(this)) == true) {
                    grantPermission(234);
                } else {
                    deniedPermission(234);
                }
                break;
            // Return from the app details screen opened by showAppDetailSettings; storage access
            // is checked again without prompting.
            case 2222:
                if (checkWriteStoragePermission(false)) {
                    grantPermission(2222);
                } else {
                    deniedPermission(requestCode);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Below API M this always returns true. Otherwise a missing grant returns false, and when
     * isRequire is set it also starts a request with code 22, answered later through
     * onRequestPermissionsResult.
     */
    public boolean checkWriteStoragePermission(boolean isRequire) {

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            if (isRequire) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        22);
            }

            return false;
        } else {

            // Permission has already been granted
            return true;
        }
    }

    /**
     * Returns the state before any request. From API M a missing grant opens the system
     * write-settings screen, answered in onActivityResult with code 234. Earlier versions ask at
     * runtime, answered in onRequestPermissionsResult.
     */
    public boolean checkWriteSettingsPermission() {

        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
            if (!canWrite) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 234);
            }

        } else {
            canWrite = (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_SETTINGS)
                    == PackageManager.PERMISSION_GRANTED);
            if (!canWrite) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_SETTINGS},
                        234);
            }
        }
        return canWrite;
    }

    /**
     * Both read and write contacts are required; below API M this returns true. A missing grant
     * with isRequire set starts a request with code 244.
     */
    public boolean checkWriteContactPermission(boolean isRequire) {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean writePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED;
            boolean readPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED;

            canWrite = (writePermission && readPermission);

            if (!canWrite && isRequire) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                        244);
            }
        }
        return canWrite;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result decides. For code 244, a granted write with a denied read still
        // counts as granted, and an empty array, as from a cancelled request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            grantPermission(requestCode);

        } else {

            deniedPermission(requestCode);

        }
    }

    /**
     * Both hooks are no-ops here; subclasses override them for the request codes they use.
     */
    protected void deniedPermission(int permission) { }

    protected boolean isContactActivity() {
        return false;
    }

    protected boolean isMusicPlayerActivity() {
        return false;
    }

    protected void grantPermission(int permission) { }

    protected void grantPermission(int permission, Uri treeUri) { }

    /**
     * The music notification is stopped before finishing; without a helper the activity still
     * finishes.
     */
    protected void forcedStop() {
        RingtoneApplication.MusicServiceHelper musicServiceHelper = appInstance.getMusicServiceHelper();
        if (musicServiceHelper != null) {
            musicServiceHelper.stopNotification();
        }
        this.finish();
    }

    public void getSdcardWrittableUri() {
        StorageHelper.getInstance().runCheckSdkRootIntent(this);
    }

    public void showProgressDialog() {
        showProgressDialog(getCustomString(R.string.progress_dialog_wait));
    }

    public void showProgressDialog(String title) {
        showProgressDialog(title, ProgressDialog.STYLE_SPINNER, null);
    }

    /**
     * Any previous dialog is dismissed first, and the new one cannot be cancelled by back or
     * outside taps. A cancel button is added only when a listener is given.
     */
    public void showProgressDialog(String title, int style,
                                   DialogInterface.OnClickListener cancelListener) {

        dismissProgressDialog();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);

        progressDialog.setProgressStyle(style);
        progressDialog.setCancelable(false);
        // Direction is applied on show, after the dialog window exists.
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (appPrefsInstance.isUseRTLFlag()) {
                    if (progressDialog != null
                            && progressDialog.getWindow() != null) {

                        progressDialog.getWindow().getDecorView().setLayoutDirection(appPrefsInstance.isRTL() ?
                                View.LAYOUT_DIRECTION_RTL
                                : View.LAYOUT_DIRECTION_LTR);
                    }
                }
            }
        });

        if (cancelListener != null) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getCustomString(R.string.button_cancel),
                    cancelListener);
        }

        progressDialog.show();
    }

    /**
     * Yes opens the app details settings, whose return is handled as request code 2222. No closes
     * the dialog and, when stopApp is set, also stops the app.
     */
    public void showAppDetailSettingsDialog(int msgRes, final boolean stopApp) {

        new AlertDialog.Builder(this)
                .setTitle(getCustomString(R.string.dialog_title_permission_require))
                .setMessage(getCustomString(msgRes))
                .setCancelable(false)
                .setPositiveButton(getCustomString(R.string.button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showAppDetailSettings();
                    }
                })
                .setNegativeButton(getCustomString(R.string.button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (stopApp) {
                            forcedStop();
                        }
                        dialog.dismiss();
                    }
                })
                .create().show();
    }


    /**
     * The field is cleared only when the dialog was showing; a hidden dialog stays referenced.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Does nothing when no dialog has been created.
     */
    public void setProgressDialogTitle(String title) {

        if (progressDialog != null) {
            progressDialog.setTitle(title);
        }
    }

    public void showAppDetailSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        // Request code 2222 makes onActivityResult re-check storage access on return.
        startActivityForResult(intent, 2222);
    }
}
