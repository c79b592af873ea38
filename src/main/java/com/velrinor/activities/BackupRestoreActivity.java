/*
 * Lets the user turn photo backup on or off, limit sync to Wi-Fi, pick the Google account, and ask
 * for an immediate backup or a restore. Turning the switch on checks Google Play services, then
 * pickAccount either takes the device's single Google account or launches an account chooser whose
 * answer returns through onActivityResult; both paths reach requestDriveAccess, which makes the
 * account sync the "com.velrinor.photosync" authority every hour and then asks for Drive access on
 * a background thread. The settings live in GlobalPreferences, and a listener on the
 * "com.velrinor" preferences redraws the restore button when the "Restore requested" key changes.
 * photoSyncAccountManager is created only once GET_ACCOUNTS is granted, and cancelSyncs does
 * nothing while it is null.
 */
package com.velrinor.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.velrinor.R;
import com.velrinor.photosync.PhotoSyncAccountManager;
import com.velrinor.photosync.PhotoSyncer;
import com.velrinor.photosync.SyncJobService;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.VelrinorLog;

import java.text.DateFormat;
import java.util.Date;

public class BackupRestoreActivity extends AppCompatActivity {

    /**
     * Permission request code; its answer arrives in onRequestPermissionsResult, not
     * onActivityResult, so it may equal an activity request code without clashing.
     */
    private static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 1;
    private static final String TAG = "BackupRestoreActivity";
    private Button backupButton;
    private Button restoreButton;
    private CompoundButton backupEnabledButton;
    private CompoundButton syncOverWifiButton;
    private TextView lastSuccessfulBackupTestView;
    /**
     * Stays null until GET_ACCOUNTS is granted, either already at onCreate or later in
     * onRequestPermissionsResult.
     */
    private PhotoSyncAccountManager photoSyncAccountManager;
    SharedPreferences prefs;
    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to its listeners;
     * a listener held only in a local variable could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_restore);

        backupButton = (Button) findViewById(R.id.backup_restore_backup_button);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestBackup();
            }
        });

        backupButton.setEnabled(GlobalPreferences.isSyncEnabled(this));

        backupEnabledButton = (CompoundButton) findViewById(R.id.backup_restore_backup_enabled_switch);
        // The switch state is set before its listener is attached, so restoring the saved state
        // does not start the Play services check or the account flow.
        backupEnabledButton.setChecked(GlobalPreferences.isSyncEnabled(this));
        backupEnabledButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    // Anything other than SUCCESS means backup cannot run; the error dialog uses
                    // ACTIVITY_GOOGLE_PLAY_ERROR so that a successful repair comes back to
                    // onActivityResult, which checks the switch again.
                    int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(BackupRestoreActivity.this);
                    if (res != ConnectionResult.SUCCESS) {
                        GlobalPreferences.setSyncEnabled(BackupRestoreActivity.this, false);
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(res, BackupRestoreActivity.this, ActivityConstants.ACTIVITY_GOOGLE_PLAY_ERROR);
                        dialog.show();
                        // Unchecking here re-enters this listener with checked false, which also
                        // cancels syncs and disables the controls before this call carries on.
                        backupEnabledButton.setChecked(false);
                        GlobalPreferences.setSyncEnabled(BackupRestoreActivity.this, false);
                    } else {
                        GlobalPreferences.setSyncEnabled(BackupRestoreActivity.this, true);
                        // The flag is stored before an account is chosen; the account itself is
                        // saved later by requestDriveAccess.
                        pickAccount();
                    }
                } else {
                    GlobalPreferences.setSyncEnabled(BackupRestoreActivity.this, false);
                    cancelSyncs();
                }

                // Reads the switch rather than checked because the failure branch above may
                // already have flipped it back to off.
                setupBackupControls(backupEnabledButton.isChecked());
            }
        });

        syncOverWifiButton = (CompoundButton) findViewById(R.id.backup_restore_backup_sync_over_wifi_switch);
        syncOverWifiButton.setChecked(GlobalPreferences.isSyncOverWifi(this));
        syncOverWifiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Turning Wi-Fi-only off needs confirmation: the stored value changes only from
                // the Yes button, while No checks the switch again, which re-enters this listener
                // and stores true.
                if (!checked) {
                    AlertDialog dialog = new AlertDialog.Builder(BackupRestoreActivity.this, R.style.VelriNorDialogTheme)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.backup_restore_sync_over_wifi_warning_title)
                            .setMessage(R.string.backup_restore_sync_over_wifi_warning)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GlobalPreferences.setSyncOverWifi(BackupRestoreActivity.this, false);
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
                    GlobalPreferences.setSyncOverWifi(BackupRestoreActivity.this, true);
                }
            }
        });

        restoreButton = (Button) findViewById(R.id.backup_restore_restore_button);

        lastSuccessfulBackupTestView = (TextView) findViewById(R.id.backup_restore_last_successful_value);
        Date lastSuccessfulBackup = GlobalPreferences.getLastSuccessfulBackup(this);
        // Null means no backup has been recorded, and the text view keeps whatever the layout
        // gives it.
        if (lastSuccessfulBackup != null) {
            // Formats the date alone, without the time, in the device locale's short date style.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
            lastSuccessfulBackupTestView.setText(dateFormat.format(lastSuccessfulBackup));
        }

        // The dependent controls follow the saved setting; the backup switch itself stays usable
        // so backup can always be turned back on.
        setupBackupControls(GlobalPreferences.isSyncEnabled(this));

        setupRestoreButton();

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, no request is made and
            // photoSyncAccountManager stays null.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);

            }
        } else {
            photoSyncAccountManager = new PhotoSyncAccountManager(this);
        }

        prefs = this.getSharedPreferences("com.velrinor", Context.MODE_PRIVATE);

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only the restore flag redraws the button; changes to every other key are
                // ignored.
                if ("Restore requested".equals(key)) {
                    setupRestoreButton();
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(listener);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The mask limits the change to the home-as-up flag, so the other display options keep
        // their values.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setTitle(R.string.backup_restore_title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denial leaves the manager null, which makes cancelSyncs do nothing.
                    photoSyncAccountManager = new PhotoSyncAccountManager(this);
                }
                return;
            }
        }
    }

    /**
     * Only the Wi-Fi switch and the two buttons change; the backup switch is never disabled here.
     */
    protected void setupBackupControls(boolean checked) {
        syncOverWifiButton.setEnabled(checked);
        backupButton.setEnabled(checked);
        restoreButton.setEnabled(checked);
    }

    /**
     * The button has two states driven by the stored restore flag: request a restore, or cancel
     * one with the spinner showing. Each click writes the flag and then rebuilds the button from
     * it, and the preference listener rebuilds it as well when the flag changes.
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

    private boolean restoreInProgress() {
        // Restore counts as in progress whenever the request flag is set; nothing else is checked.
        return GlobalPreferences.isRestoreRequested(this);
    }

    /**
     * Counts accounts of type "com.google": exactly one is used directly, while zero or several
     * open the chooser. With two Google accounts the count is 2, so the chooser opens and the
     * account kept by the loop is not used.
     */
    protected void pickAccount() {
        GoogleAccountManager accountManager = new GoogleAccountManager(BackupRestoreActivity.this);
        Account[] accounts = accountManager.getAccounts();
        Account account = null;
        int countGoogleAccounts=0;

        for (Account myAccount : accounts) {
            if (myAccount.type.equals("com.google")) {
                countGoogleAccounts++;
                account = myAccount;
            }
        }

        if (countGoogleAccounts != 1) {
            // The chooser lists only Google accounts, and its result returns under
            // ACTIVITY_SELECT_ACCOUNT_REQUEST_CODE.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, false, null, null, null,
                    null);
            startActivityForResult(intent, ActivityConstants.ACTIVITY_SELECT_ACCOUNT_REQUEST_CODE);
        } else {
            requestDriveAccess(account.name);
        }
    }


    /**
     * Runs PhotoSyncer.requestDriveAccessForeground on an AsyncTask background thread and discards
     * the task's result.
     */
    void getAndUseAuthTokenInAsyncTask(final Account account) {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                PhotoSyncer.requestDriveAccessForeground(BackupRestoreActivity.this, BackupRestoreActivity.this, account);
                return null;
            }
        };
        // The single null argument is ignored by doInBackground.
        task.execute((Void)null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        GoogleAccountManager accountManager = new GoogleAccountManager(this);
        // Only a confirmed choice goes on; a cancelled chooser changes nothing here.
        if (requestCode == ActivityConstants.ACTIVITY_SELECT_ACCOUNT_REQUEST_CODE && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            GlobalPreferences.setSyncAccount(this, accountName);
            requestDriveAccess(accountName);
        } else if (requestCode == ActivityConstants.ACTIVITY_GOOGLE_PLAY_ERROR && resultCode == RESULT_OK) {
            // Play services were fixed: its result names no account, so turn backup on again
            backupEnabledButton.setChecked(true);
        } else if (requestCode == ActivityConstants.ACTIVITY_REQUEST_AUTHORIZATION) {
            // An authorization result is only logged, whatever its result code.
            Log.d ("BackupRestoreActivity", "Authorization finished " + resultCode);
        }
    }

    /**
     * Saves the name, then reads it back to look up the Account object that ContentResolver needs.
     */
    private void requestDriveAccess(String accountName) {
        GlobalPreferences.setSyncAccount(this, accountName);
        GoogleAccountManager accountManager = new GoogleAccountManager(this);
        Account account = accountManager.getAccountByName(GlobalPreferences.getSyncAccount(this));
        // Marks the account as syncable for this authority; a value of 1 means syncable.
        ContentResolver.setIsSyncable(account, "com.velrinor.photosync", 1);
        try {
            ContentResolver.setSyncAutomatically(account, "com.velrinor.photosync", true);
            // 60 * 60 asks for a sync every 3600 seconds, once an hour, with an empty extras
            // Bundle.
            ContentResolver.addPeriodicSync(account, "com.velrinor.photosync", new Bundle(1), 60 * 60);
        } catch (NullPointerException e) {
            VelrinorLog.e("BackupRestoreActivity", "Could not set up periodic sync: Null pointer exception");
        }

        getAndUseAuthTokenInAsyncTask(account);
    }

    private void requestBackup() {

        // The stored backup is invalidated first, even when no account is set and nothing gets
        // scheduled.
        GlobalPreferences.invalidateBackup(BackupRestoreActivity.this);
        String accountName = GlobalPreferences.getSyncAccount(this);

        // A null or empty account name skips both the sync and the toast.
        if (accountName != null && accountName.length() > 0) {
            SyncJobService.syncNow(this);
            Toast toast = Toast.makeText(this, R.string.backup_restore_requested, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * A restore is the restore flag plus an ordinary backup request, so it also needs a saved
     * account to schedule anything.
     */
    private void requestRestore() {
        GlobalPreferences.setRestoreRequested(this, true);
        requestBackup();
    }

    private void cancelRestore() {
        GlobalPreferences.setRestoreRequested(this, false);
    }


    /**
     * Cancels only when the manager exists and the saved name still resolves to an account on the
     * device.
     */
    private void cancelSyncs() {

        if (photoSyncAccountManager != null) {
            GoogleAccountManager accountManager = new GoogleAccountManager(BackupRestoreActivity.this);
            String accountName = GlobalPreferences.getSyncAccount(BackupRestoreActivity.this);

            if (accountName != null) {
                Account account = accountManager.getAccountByName(accountName);
                if (account != null) {
                    ContentResolver.cancelSync(account, "com.velrinor.photosync");
                }
            }
        }
    }

}
