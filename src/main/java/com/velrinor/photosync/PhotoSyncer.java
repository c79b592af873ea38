/*
 * Backs up the local photo-a-day folder to a named Google Drive folder, or restores it from there
 * when a restore has been requested. performSync reads the backup and restore flags, makes sure
 * the local folder exists, finds or creates the remote folder, and hands both to FolderSyncer with
 * photofileFilter in the chosen direction. It then posts a result notification and records success
 * in GlobalPreferences. The Drive service is built lazily and cached per instance. The credential
 * lives in a static field that every call to the static getDriveService overwrites, so all
 * instances share it.
 */
package com.velrinor.photosync;

import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.velrinor.R;
import com.velrinor.activities.ActivityConstants;
import com.velrinor.activities.SelectTimeLapseActivity;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.ThumbnailPhoto;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.VelrinorLog;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class PhotoSyncer {

    public static final String AUTHORITY = "com.velrinor.photosync";
    private ContentProviderClient mProvider;
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String DRIVE_SCOPE_ALL = "oauth2:" + "https://www.googleapis.com/auth/drive"
            + " " + "https://www.googleapis.com/auth/drive.appdata";

    private static final String TAG = "PhotoSyncer";
    private String velriNorFolderName = null;
    private Context mContext;
    private Drive mService;
    private static GoogleAccountCredentialAndy mCredential;


    public PhotoSyncer(Context context, String remoteFolderName){
        this.mContext = context;
        this.velriNorFolderName = remoteFolderName;
    }

    public void performSync(){

        // A requested restore runs even when the fully-backed-up flag is set; only backed up with
        // no restore pending returns early.
        if ( GlobalPreferences.isFullyBackedUp(mContext) && GlobalPreferences.isRestoreRequested(mContext) == false) {
            // do nothing if we are already backed up
            return;
        }

        File localFolder =  new File(Environment.getExternalStorageDirectory() + "/" + PhotoSeries.getPhotoADayFolder());

        if ( localFolder.exists() == false ){
            localFolder.mkdir();
        }

        // Runs before the service check; it yields null both when no Drive service could be built
        // and when the list or create call throws, and the check below catches both.
        com.google.api.services.drive.model.File remoteFolder = getOrCreateFolder();

        if ( getDriveService() == null || remoteFolder == null ){
            VelrinorLog.e(TAG, "Could not connect to drive service");
            showNotification(mContext, mContext.getText(R.string.backup_restore_failed));
            return;
        }

        // getDriveService is not cached while it returns null, so each call here and above retries
        // building it; mCredential is whatever the latest static getDriveService set.
        FolderSyncer folderSyncer = new FolderSyncer( getDriveService(), mCredential, localFolder , remoteFolder, photofileFilter, mContext);

        boolean synced;
        // The restore flag picks the direction: false pushes local files to Drive, true pulls
        // Drive files to the local folder.
        if ( GlobalPreferences.isRestoreRequested(mContext) == false ) {
            synced = folderSyncer.performSync(FolderSyncer.PUSH_LOCAL_TO_REMOTE);
            showNotification(mContext, mContext.getText(synced ? R.string.backup_completed : R.string.backup_restore_failed));

        }else{
            synced = folderSyncer.performSync(FolderSyncer.PULL_REMOTE_TO_LOCAL);
            showNotification(mContext, mContext.getText(synced ? R.string.restore_completed : R.string.backup_restore_failed));

        }
        // A failed backup or restore leaves both the restore flag and the fully-backed-up flag
        // untouched.
        if (!synced) {
            return; // nothing is marked done: the next sync tries again
        }

        // Clearing the restore flag makes the next run a backup. With the fully-backed-up flag set
        // below, the first check in this method skips later runs while that flag holds.
        GlobalPreferences.setRestoreRequested(mContext, false);  // flag off immediately completed
        GlobalPreferences.setLastSuccessfulBackup(mContext, new Date() );
        GlobalPreferences.setFullyBackedUp(mContext);
    }




    private void showNotification(Context context, CharSequence text) {

        // The id is fixed, so each new backup or restore notification replaces the previous one
        // instead of stacking.
        int NOTIFICATION = R.string.photo_sync_completed_notification_id;

        NotificationManager mNM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);


        // Tapping the notification opens the time lapse selection screen
        Intent notifyIntent = new Intent(context, SelectTimeLapseActivity.class);
        // CLEAR_TOP brings an existing selection screen forward and drops activities above it;
        // SINGLE_TOP delivers the intent to it rather than creating a second instance.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is constant, so the same PendingIntent is reused and FLAG_UPDATE_CURRENT
        // refreshes its intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        // On Android 8 and later the notification shows only if a channel with this id has been
        // created.
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(text)
                .setContentIntent(contentIntent)
                .setChannelId("VELRINOR_DEFAULT_CHANNEL")
                .build();

        // Display this notification
        mNM.notify(NOTIFICATION, notification);
    }

    /**
     * Only fetches the file with id "appdata" and never issues a create. It returns null when no
     * service exists or the request throws.
     */
    private com.google.api.services.drive.model.File getOrCreateAppDataFolder(){
        com.google.api.services.drive.model.File result = null;

        try {
            Drive svc = getDriveService();
            if ( svc != null ) {

                result = svc.files().get("appdata").execute();

            }
        } catch (IOException e) {
            VelrinorLog.e(TAG,"Could not create velrinor folder" + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Returns the first non-trashed folder with the configured name, creating one with no parent
     * set if none matches; null when the service or a request fails.
     */
    private com.google.api.services.drive.model.File getOrCreateFolder(){
        com.google.api.services.drive.model.File result = null;

        try {
            if ( getDriveService() != null) {
                // escape the folder name for use inside a quoted query string
                String escapedName = velriNorFolderName == null ? null
                        : velriNorFolderName.replace("\\", "\\\\").replace("'", "\\'");
                // With the escaping above, a name such as Bob's becomes Bob\'s inside the quoted
                // query, so the quote does not end the string.
                Drive.Files.List req = getDriveService().files().list()
                        .setQ("mimeType = '" + FOLDER_MIME + "' and name = '" + escapedName + "' and trashed = false");

                FileList files = req.execute();

                // If several folders share the name, the first in the list response is used.
                if (files.getFiles().size() == 0) {

                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                    body.setName(velriNorFolderName);
                    // Original filename is set too because the file filters test it before the
                    // plain name.
                    body.setOriginalFilename(velriNorFolderName);
                    body.setMimeType(FOLDER_MIME);

                    result = getDriveService().files().create(body).execute();

                } else {

                    result = files.getFiles().get(0);

                }
            }

        } catch (IOException e) {
            VelrinorLog.e(TAG,"Could not create velrinor folder" + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Only a non-null service is cached, so a failed build is retried on the next call.
     */
    private Drive getDriveService(){
        if( mService == null)
            mService = getDriveService(mContext);

        return mService;
    }



    /**
     * Works in two phases. Any exception while setting up the account or fetching a token returns
     * null at once; a failure while building the client is logged and also yields null. The
     * account comes from the sync account name saved in preferences.
     */
    public static Drive getDriveService(Context cxt)  {



        Drive result = null;

        try {

            // initialise the credentials

            mCredential = GoogleAccountCredentialAndy.usingOAuth2(cxt,
                    "https://www.googleapis.com/auth/drive", "https://www.googleapis.com/auth/drive.appdata");


            GoogleAccountManager accountManager = new GoogleAccountManager(cxt);
            Account account = accountManager.getAccountByName( GlobalPreferences.getSyncAccount(cxt));
            mCredential.setSelectedAccount(account);

            VelrinorLog.i(TAG, "attepmting to get credentials for " + mCredential.getSelectedAccountName());
            // Fetching a token here means an authentication problem lands in the catch below,
            // instead of surfacing in the first Drive request.
            mCredential.getTokenWithNotification(new Bundle(),PhotoSyncer.AUTHORITY,new Bundle());

        }catch( Exception e ){
            VelrinorLog.e(TAG,e);
            return null;
        }

        try {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = new GsonFactory();

            result = new Drive.Builder(
                    transport, jsonFactory, mCredential)
                    .setApplicationName(cxt.getText(R.string.app_name).toString())
                    .setRootUrl(GlobalPreferences.getDriveRootUrl(cxt))
                    .build();
        }catch(Exception e){
            VelrinorLog.e(TAG,e);
        }

        return result;
    }


    /**
     * Used for the photo folder sync. It rejects videos (.3gp), .json files, files ending
     * _thumbnail.jpg and the internal thumbnail and settings folders. Example: day1.jpg passes,
     * day1_thumbnail.jpg and clip.3gp do not.
     */
    private FolderSyncer.FolderSyncerFileFilter photofileFilter = new FolderSyncer.FolderSyncerFileFilter(){

        // Both folder names are read once, when the PhotoSyncer that owns this filter is
        // constructed.
        String []internalFolderNames = { ThumbnailPhoto.getThumbnailFolderName(), PhotoSeries.getSettingsFolderName() };
        // Exact, case-sensitive match against each name; true on the first hit.
        private boolean nameMatchesAnyOf(String title, String []names){
            boolean result = false;

            for (String name : names) {
                if ( name.equals(title)) {
                    result = true;
                    break;
                }
            }

            return result;
        }

        @Override
        public boolean accept(File path) {

            // A null path is rejected; otherwise the name must pass the extension rules and must
            // not be an internal folder name.
            return path != null && accept(path.getName()) && ! nameMatchesAnyOf( path.getName(),internalFolderNames );
        }

        @Override
        public boolean accept(com.google.api.services.drive.model.File file) {

            boolean result = true;
            if (file == null) {
                result = false;
            } else if (file.getOriginalFilename() != null) {
                if (
                        accept(file.getOriginalFilename()) == false // this one not accepted
                                ||
                                nameMatchesAnyOf(file.getOriginalFilename(),internalFolderNames )// internal thumbnail or settings folder
                                ||
                                (file.getOriginalFilename().equals("Untitled") // filename Untitled is only acceptable for a folder
                                        && false == file.getMimeType().equals(PhotoSyncer.FOLDER_MIME))
                        ) {
                    result = false;

                }

            } else {
                if (
                        accept(file.getName()) == false
                                ||
                                nameMatchesAnyOf(file.getName(),internalFolderNames )
                                ||
                                (file.getName().equals("Untitled") // filename Untitled is only acceptable for a folder
                                        && false == file.getMimeType().equals(PhotoSyncer.FOLDER_MIME))
                        ) {
                    result = false;

                }


            }

            return result;
        }

        private boolean accept( String name ){
            // A null name is rejected. Checks are suffix-only and case-sensitive, so a name ending
            // .3GP passes.
            return name != null && !name.endsWith(".3gp") // do not store video
                    && !name.endsWith(".json")
                    && !name.endsWith("_thumbnail.jpg");
        }

    };

    /**
     * Keeps only names not ending in .jpg or .3gp. Example: settings.json passes, photo.jpg does
     * not.
     */
    private FolderSyncer.FolderSyncerFileFilter appdataFileFilter = new FolderSyncer.FolderSyncerFileFilter(){

        @Override
        public boolean accept(File path) {

            return accept(path.getName());
        }

        @Override
        public boolean accept(com.google.api.services.drive.model.File file) {

            // Same precedence as the photo filter: original filename first, Drive name as
            // fallback.
            return file.getOriginalFilename() != null ? accept(file.getOriginalFilename()) : accept(file.getName());
        }

        private boolean accept( String name ){
            return !name.endsWith("_thumbnail.jpg") // do not store thumbnails
                    && !name.endsWith(".3gp") // do not store video
                    && !name.endsWith(".jpg")
                    ;
        }

    };


    /**
     * Called in the UI thread to request access to drive in the foreground if access
     * has not yet been granted.
     * @param cxt
     * @param act
     * @param account
     */


    public static void requestDriveAccessForeground(Context cxt,  Activity act, Account account) {

        try {
            // The token value is discarded; the call is made for its exceptions. A Play Services
            // problem shows the error dialog, and a consent need starts the recovery activity,
            // whose answer arrives in the activity's onActivityResult with the authorization
            // request code.
            GoogleAuthUtil.getToken(cxt, account.name,DRIVE_SCOPE_ALL);
        }catch (GooglePlayServicesAvailabilityException playEx) {
            GooglePlayServicesUtil.getErrorDialog(
                    playEx.getConnectionStatusCode(),
                    act,
                    ActivityConstants.ACTIVITY_GOOGLE_PLAY_ERROR ).show();
        } catch (UserRecoverableAuthException recoverableException) {
            Intent recoveryIntent = recoverableException.getIntent();
            act.startActivityForResult(recoveryIntent,ActivityConstants.ACTIVITY_REQUEST_AUTHORIZATION );
        } catch (GoogleAuthException authEx) {
            // An unrecoverable auth error is only logged; the user is not prompted.
            VelrinorLog.e(TAG, "Unrecoverable authentication exception: " + authEx.getMessage(), authEx);
        } catch (IOException ioEx) {
            // I/O errors are logged as transient and not retried here.
            Log.i(TAG, "transient error encountered: " + ioEx.getMessage());
        }

    }

}
