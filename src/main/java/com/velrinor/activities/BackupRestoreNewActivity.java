/*
 * Shows the backup and restore screen but enables backup through Google Sign-In with a Drive
 * scope. Checking the backup switch only starts sign-in; a successful sign-in leads to
 * PhotoSyncer.requestDriveAccessForeground, and sync is switched on, with the signed-in account's
 * name saved, only when a result with ACTIVITY_REQUEST_AUTHORIZATION and RESULT_OK arrives. A
 * failed sign-in unchecks the switch, whose listener then stores sync as off and disables the
 * dependent controls. The sync, Wi-Fi and restore settings are all kept in GlobalPreferences.
 */
package com.velrinor.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.Task;
import com.velrinor.R;
import com.velrinor.photosync.PhotoSyncer;
import com.velrinor.photosync.SyncJobService;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.VelrinorLog;

import java.text.DateFormat;
import java.util.Date;

public class BackupRestoreNewActivity extends AppCompatActivity {
    private static final String TAG = BackupRestoreActivity.class.getName();

    /**
     * Local request codes; REQUEST_CODE_SIGN_IN shares the onActivityResult switch with
     * ActivityConstants.ACTIVITY_REQUEST_AUTHORIZATION, whose value 16 keeps the two cases apart.
     */
    private static final int REQUEST_CODE_SIGN_IN = 0;
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    private static final int REQUEST_CODE_CREATOR = 2;

    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;

    private Button backupButton;
    private Button restoreButton;
    private CompoundButton backupEnabledButton;
    private CompoundButton syncOverWifiButton;
    private TextView lastSuccessfulBackupTestView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_restore);

        // All view lookups and listeners are set here, after the content view exists.
        uiSetup();
    }

    private void uiSetup() {
        backupButton = (Button) findViewById(R.id.backup_restore_backup_button);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestBackup();
            }
        });

        backupButton.setEnabled(GlobalPreferences.isSyncEnabled(this));

        backupEnabledButton = (CompoundButton) findViewById(R.id.backup_restore_backup_enabled_switch);
        // Set before the listener is attached so that restoring the saved state does not start
        // sign-in.
        backupEnabledButton.setChecked(GlobalPreferences.isSyncEnabled(this));
        backupEnabledButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    // The preference is not written yet; sync is turned on only after
                    // authorization succeeds in onActivityResult.
                    signIn();
                } else {
                    // This branch also runs when a failed sign-in unchecks the switch from code.
                    GlobalPreferences.setSyncEnabled(BackupRestoreNewActivity.this, false);
                    cancelSyncs();
                    setupBackupControls(false);
                }
            }
        });

        syncOverWifiButton = (CompoundButton) findViewById(R.id.backup_restore_backup_sync_over_wifi_switch);
        syncOverWifiButton.setChecked(GlobalPreferences.isSyncOverWifi(this));
        syncOverWifiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The stored value changes only from Yes; No checks the switch again, which
                // re-enters this listener and stores true.
                if (!checked) {
                    AlertDialog dialog = new AlertDialog.Builder(BackupRestoreNewActivity.this, R.style.VelriNorDialogTheme)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.backup_restore_sync_over_wifi_warning_title)
                            .setMessage(R.string.backup_restore_sync_over_wifi_warning)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GlobalPreferences.setSyncOverWifi(BackupRestoreNewActivity.this, false);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Revert the switch to keep syncing over Wi-Fi only.
                                    syncOverWifiButton.setChecked(true);
                                }
                            })
                            .create();
                    dialog.show();
                } else {
                    GlobalPreferences.setSyncOverWifi(BackupRestoreNewActivity.this, true);
                }
            }
        });

        restoreButton = (Button) findViewById(R.id.backup_restore_restore_button);

        lastSuccessfulBackupTestView = (TextView) findViewById(R.id.backup_restore_last_successful_value);
        Date lastSuccessfulBackup = GlobalPreferences.getLastSuccessfulBackup(this);
        // Null means no backup has been recorded; otherwise the date is shown in the locale's
        // short style without the time.
        if (lastSuccessfulBackup != null) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
            lastSuccessfulBackupTestView.setText(dateFormat.format(lastSuccessfulBackup));
        }

        // The backup switch itself is left enabled so sign-in can always be started.
        setupBackupControls(GlobalPreferences.isSyncEnabled(this));

        setupRestoreButton();
    }

    protected void setupBackupControls(boolean checked) {
        syncOverWifiButton.setEnabled(checked);
        backupButton.setEnabled(checked);
        restoreButton.setEnabled(checked);
    }

    /**
     * Rebuilds the button from the stored restore flag after each click writes it; this screen
     * registers no preference listener, so a flag changed elsewhere shows only when the button is
     * next rebuilt.
     */
    private void setupRestoreButton () {
        ProgressBar restoreSpinner = (ProgressBar) findViewById(R.id.backup_restore_restore_in_progress_spinner);

        if (!restoreInProgress()) {
            restoreButton.setText(R.string.backup_restore_restore_button);
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestRestore();
                    setupRestoreButton();
                }
            });
            restoreSpinner.setVisibility(View.INVISIBLE);
        } else {
            restoreButton.setText(R.string.backup_restore_restore_in_progress_button);
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelRestore();
                    setupRestoreButton();
                }
            });
            restoreSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A restore is the restore flag plus an immediate sync request.
     */
    private void requestRestore() {
        GlobalPreferences.setRestoreRequested(this, true);
        requestBackup();
    }

    private boolean restoreInProgress() {
        // Only the flag decides whether a restore counts as in progress.
        return GlobalPreferences.isRestoreRequested(this);
    }

    private void cancelRestore() {
        GlobalPreferences.setRestoreRequested(this, false);
    }

   /**
     * Start sign in activity.
     */
    private void signIn() {
        VelrinorLog.i(TAG, "Start sign in");
        GoogleSignInClient googleSignInClient = buildGoogleSignInClient();
        // The sign-in result returns with REQUEST_CODE_SIGN_IN.
        startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Build a Google SignIn client.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        // Requests the full Drive scope together with the default profile and the email address.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }


    private void cancelSyncs() {

    }

    private void enableSync() {
        // Requires a signed-in account, since getLastSignedInAccount returns null when no one has
        // signed in; the enabled flag is stored before the account name.
        GlobalPreferences.setSyncEnabled(this, true);
        GlobalPreferences.setSyncAccount(this, GoogleSignIn.getLastSignedInAccount(this).getAccount().name);
    }


    private void requestBackup() {
        // Schedules an immediate sync through SyncJobService, with no account check and no
        // confirmation toast.
        SyncJobService.syncNow(this);
    }

    /**
     * Placeholder for creating a Drive file; always returns null.
     */
    private Task<Void> createFileIntentSender(DriveContents driveContents, Bitmap contents) {
        return null;
    }

    /**
     * Handles results for the sign-in and authorization requests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base call lets AppCompatActivity dispatch any fragment results before this switch
        // runs.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                VelrinorLog.i(TAG, "Sign in request code");
                if (resultCode == RESULT_OK) {
                    VelrinorLog.i(TAG, "Signed in successfully.");
                    // Called directly from this callback with the account just signed in; enabling
                    // sync waits for the authorization result below.
                    PhotoSyncer.requestDriveAccessForeground(this, this, GoogleSignIn.getLastSignedInAccount(this).getAccount());
                } else {
                    // Unchecking re-enters the switch listener, which stores sync as off and
                    // disables the controls.
                    backupEnabledButton.setChecked(false);
                }
                break;
            case ActivityConstants.ACTIVITY_REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    // Only a successful authorization stores sync as enabled, saves the account
                    // name and enables the controls.
                    enableSync();
                    setupBackupControls(true);
                }
                break;
            default:
                // Other request codes, including REQUEST_CODE_CAPTURE_IMAGE and
                // REQUEST_CODE_CREATOR, are ignored.
                break;
        }
    }

}
