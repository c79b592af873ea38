/*
 * Copies one local directory and one Drive folder in one direction, then recurses into subfolders.
 * performSync lists local and remote files through the FolderSyncerFileFilter and pairs them by
 * name in pairLocalAndRemote. Each FilePair then downloads, uploads or does nothing, and the same
 * is done for folders, where each folder pair runs a child FolderSyncer with the same service,
 * credential, filter and context. Pairs that already have both sides get no content transfer.
 * mFailed, set by remote listings, uploads, folder creation and failed child syncs, makes
 * performSync return false.
 */
package com.velrinor.photosync;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.VelrinorLog;
import com.velrinor.util.Util;

import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FolderSyncer {

    private static final String TAG = "FolderSyncer";
    /**
     * Sync directions passed to performSync and on to every FilePair; any other value makes file
     * pairs do nothing and folder pairs log an error.
     */
    public static final int PUSH_LOCAL_TO_REMOTE = 1;
    public static final int PULL_REMOTE_TO_LOCAL = 2;
    /**
     * Drive's folder MIME type: the two remote listings split on it, and FilePair.performSync uses
     * it to tell folders from files.
     */
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    /**
     * May be null; the local listings then return empty arrays.
     */
    private java.io.File mLocalFolder;
    /**
     * When null, both remote listings return empty lists without making a request.
     */
    private File mRemoteFolder;
    private Drive mService;
    /**
     * Must be non-null whenever mRemoteFolder is set, because the remote listings call it
     * directly; the local listings accept null.
     */
    private FolderSyncerFileFilter mFilter;
    /**
     * Read only by downloadRemoteFile, to decide whether to retry.
     */
    private GoogleAccountCredential mCredential;
    /**
     * Used for the wifi check on subfolders and passed to child syncers.
     */
    private Context mContext;
    // set when a listing, an upload or a folder creation failed: the sync is incomplete
    private boolean mFailed = false;

    /**
     * Both overloads see folders as well as files, because the folder listings are filtered
     * through them too.
     */
    public interface FolderSyncerFileFilter {
        boolean accept(java.io.File localFile);
        boolean accept(File remoteFile);
    }

    /**
     * Only stores its arguments; no listing or request happens until performSync.
     */
    public FolderSyncer(Drive service, GoogleAccountCredential credential, java.io.File localFolder, File remoteFolder, FolderSyncerFileFilter filter, Context context) {
        mService = service;
        mLocalFolder = localFolder;
        mRemoteFolder = remoteFolder;
        mFilter = filter;
        mCredential = credential;
        mContext = context;
    }

    /**
     * @return false when part of the folder could not be synced
     */
    public boolean performSync(final int syncType) {
        // Get file list
        java.io.File[] localFiles = getLocalFilesInFolder();
        // Remote listing failures set mFailed instead of throwing; a local listing problem only
        // yields an empty array.
        List<File> remoteFiles = getRemoteFilesInFolder();
        if (mFailed) {
            return false; // with a partial listing the unlisted remote files would be uploaded again
        }

        // Match files up and sync them
        List<FilePair> filePairs = pairLocalAndRemote(localFiles, remoteFiles);
        // Files are synced before folders, so each folder's own files are done before any
        // subfolder is entered.
        for (FilePair pair: filePairs) {
            pair.performSync(syncType);
        }

        // Get folder lists
        java.io.File[] localFolders = getLocalFoldersInFolder();
        // mFailed may already be true after a failed upload in the file loop above, and that also
        // stops here before any subfolder is touched.
        List<File> remoteFolders = getRemoteFoldersInFolder();
        if (mFailed) {
            return false;
        }

        // Pair folders for sync
        List<FilePair> folderPairs = pairLocalAndRemote(localFolders, remoteFolders);
        for (FilePair pair: folderPairs) {
            // The check runs for each pair, so a connection change during the loop affects the
            // later folders. Files above were synced without it, and a skipped subfolder does not
            // set mFailed.
            if (!Util.isOnWifi(mContext) && GlobalPreferences.isSyncOverWifi(mContext)) {
                continue;
            }
            pair.performSync(syncType);
        }
        Log.i(TAG,"Synced:" + mLocalFolder.getAbsolutePath());
        // False if an upload, folder creation or child sync failed during the loops; download
        // failures do not set mFailed.
        return !mFailed;
    }

    /**
     * Each local entry yields one pair, matched to a remote entry by originalFilename when the
     * remote has one, otherwise by name; leftover remote entries become remote-only pairs.
     * Example: local a.jpg, b.jpg and remote a.jpg, c.jpg give (a.jpg, a.jpg), (b.jpg, null),
     * (null, c.jpg).
     */
    private List<FilePair> pairLocalAndRemote(java.io.File[] localFiles, List<File> remoteFiles) {
        List<FilePair> pairs = new ArrayList<>();

        List<File> unpairedRemoteFiles = new ArrayList<>();
        // A copy, so the removals below leave the caller's list intact.
        unpairedRemoteFiles.addAll(remoteFiles);

        for (java.io.File localFile: localFiles) {
            FilePair filePair = new FilePair(localFile, null);
            pairs.add(filePair);

            // Find a matching remote file and pair it
            for (File remoteFile: unpairedRemoteFiles) {

                // Use remote file's "original filename" if it exists
                if (remoteFile.getOriginalFilename() != null &&
                        localFile.getName().equals(remoteFile.getOriginalFilename()) ||
                        (remoteFile.getOriginalFilename() == null && localFile.getName().equals(remoteFile.getName()))) {
                    // The inner loop has no break, so when several remote entries share the name
                    // the last one wins, and the others each become a remote-only pair.
                    filePair.remote = remoteFile;
                }
            }

            if (filePair.remote != null) {
                // Removing after the inner loop avoids changing the list while iterating it, and
                // stops one remote entry from pairing with two local ones.
                unpairedRemoteFiles.remove(filePair.remote);
            }
        }

        for (File remoteFile: unpairedRemoteFiles) {
            FilePair filePair = new FilePair(null, remoteFile);
            pairs.add(filePair);
        }

        return pairs;
    }

    /**
     * Pages through the Drive children of mRemoteFolder that have the folder MIME type, keeping
     * those the filter accepts; unlike getRemoteFilesInFolder, it sets no fields mask.
     */
    private List<File> getRemoteFoldersInFolder() {
        List<File> result = new ArrayList<>();
        if (mRemoteFolder != null) {
            try {
                Drive.Files.List request = mService.files().list()
                        .setQ("'" + mRemoteFolder.getId() + "' in parents and mimeType = '" + FOLDER_MIME + "'");

                // Make the call, page through results
                do {
                    try {
                        // A failed page ends paging with whatever was collected so far and sets
                        // mFailed, so performSync stops before pairing.
                        FileList files = request.execute();

                        // Filter out remote files that don't match the selected type
                        for (File f : files.getFiles()) {
                            if (mFilter.accept(f)) {
                                result.add(f);
                            }
                        }
                        // A null or empty next-page token ends the loop below.
                        request.setPageToken(files.getNextPageToken());
                    } catch (IOException e) {
                        String message = e.getMessage();
                        if (message == null) {
                            message = "";
                        }
                        VelrinorLog.e(TAG, message, e);
                        // Clearing the token is what ends the do-while after an error; otherwise
                        // the same page would be requested again without end.
                        request.setPageToken(null);
                        mFailed = true;
                    }
                } while (request.getPageToken() != null &&
                        request.getPageToken().length() > 0);
            } catch (IOException e) {
                // This catch covers building the request; it logs without setting mFailed, so
                // performSync goes on with an empty list.
                VelrinorLog.e(TAG,e.getMessage(),e);
            }
        }
        return result;
    }

    private java.io.File[] getLocalFoldersInFolder() {
        java.io.File[] folders = mLocalFolder == null ? null : mLocalFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(java.io.File pathname) {
                // Directories only, and filtered only when a filter is set.
                return (pathname.isDirectory() && (mFilter == null || mFilter.accept(pathname)));
            }
        });
        // listFiles gives null for a missing or unreadable folder
        return folders == null ? new java.io.File[0] : folders;
    }

    private java.io.File[] getLocalFilesInFolder() {
        java.io.File[] files = mLocalFolder == null ? null : mLocalFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(java.io.File pathname) {
                // Anything that is not a directory counts as a file here.
                return (!pathname.isDirectory() && (mFilter == null || mFilter.accept(pathname)));
            }
        });
        // listFiles gives null for a missing or unreadable folder
        return files == null ? new java.io.File[0] : files;
    }

    /**
     * Same paging and error handling as getRemoteFoldersInFolder, but for non-folder children. The
     * fields mask requests originalFilename for pairing and webContentLink for downloadRemoteFile.
     */
    private List<File> getRemoteFilesInFolder() {
        List<File> result = new ArrayList<>();
        if (mRemoteFolder != null) {
            try {
                Drive.Files.List request = mService.files().list()
                        .setQ("'" + mRemoteFolder.getId() + "' in parents and mimeType != '" + FOLDER_MIME + "'")
                        .setFields("nextPageToken, files(id, name, mimeType, originalFilename, webContentLink)");

                // Make the call, page through results
                do {
                    try {
                        FileList files = request.execute();

                        // Filter out remote files that don't match the selected type
                        for (File f: files.getFiles()) {
                            if (mFilter.accept(f)) {
                                result.add(f);
                            }
                        }
                        request.setPageToken(files.getNextPageToken());
                    } catch (IOException e) {
                        String message = e.getMessage();
                        if (message == null) {
                            message = "";
                        }
                        VelrinorLog.e(TAG,message,e);
                        request.setPageToken(null);
                        mFailed = true;
                    }
                } while (request.getPageToken() != null &&
                        request.getPageToken().length() > 0);
            } catch (IOException e) {
                VelrinorLog.e(TAG,e.getMessage(),e);
            }
        }
        return result;
    }


    /**
     * Streams the file's webContentLink into the given local file; a missing or empty link means
     * no attempt is made. Failures are printed, never reported to the caller or to mFailed.
     */
    public void downloadRemoteFile(final File driveFile, java.io.File file) {
        // Download file from server to local filesystem
        boolean isDownloaded = false;
        int tryCount = 0;
        while (!isDownloaded && driveFile.getWebContentLink() != null &&
                driveFile.getWebContentLink().length() > 0) {
            try {
                GenericUrl downloadUrl = new GenericUrl(driveFile.getWebContentLink());
                HttpResponse resp =
                        mService.getRequestFactory().buildGetRequest(downloadUrl)
                                .execute();
                try {
                    // Copies in 8 KB chunks; the nested finally blocks close the output and then
                    // the input, even if a read or write fails.
                    byte[] buf = new byte[8192];
                    InputStream is = resp.getContent();
                    try {
                        OutputStream out =
                                new FileOutputStream(file.getAbsolutePath());
                        try
                        {
                            int c = 0;
                            while ((c = is.read(buf)) != -1)
                            {
                                out.write(buf, 0, c);
                            }
                        }
                        finally
                        {
                            out.close();
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    // Once the content transfer has started, no retry is made
                    isDownloaded = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // keep no partly written file: a later pull skips files that exist
                file.delete();

                // Retry once if a token is still available
                try {
                    // ++tryCount <= 1 allows a single retry: the first failure makes it 1 and
                    // continues, the second makes it 2 and breaks. A continue after the transfer
                    // started still leaves the loop, because isDownloaded is already true.
                    if (mCredential.getToken() != null && ++tryCount <= 1) {
                        continue;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (GoogleAuthException e1) {
                    e1.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Creates a new Drive file under mRemoteFolder with the local content, setting both name
     * fields so a later listing pairs it by originalFilename. Returns null for dot-named files
     * without setting a flag, and for failed requests, which set mFailed.
     */
    private File uploadRemoteFile(java.io.File localFile) {

        // Dont upload hidden files (starting with "dot")
        if (localFile.getName().startsWith(".")) {
            return null;
        }

        FileContent mediaContent = new FileContent(null, localFile);
        File remoteFile = new File();
        remoteFile.setOriginalFilename(localFile.getName());
        remoteFile.setName(localFile.getName());

        // Parent remote file under the current remote folder
        String parentFolderReference = mRemoteFolder.getId();
        ArrayList<String> parentList = new ArrayList<>();
        parentList.add(parentFolderReference);
        remoteFile.setParents(parentList);
        File file = null;
        try {

            file = mService.files().create(remoteFile, mediaContent)
                    .execute();
        } catch (IOException e) {
            VelrinorLog.e(TAG,e);
            mFailed = true;
        }

        return file;
    }

    /**
     * Replaces the content of an existing Drive file by id, sending remoteFile as its metadata; a
     * failure is logged and returns null without setting mFailed.
     */
    private File updateRemoteFile(java.io.File localFile, File remoteFile) {

        FileContent mediaContent = new FileContent(null, localFile);

        File file = null;
        try {
            file = mService.files().update(remoteFile.getId(), remoteFile, mediaContent)
                    .execute();
        } catch (IOException e) {
            VelrinorLog.e(TAG,e.getMessage(),e);
        }

        return file;
    }

    /**
     * One match from pairLocalAndRemote: either side may be null but never both, and a sync fills
     * in the missing side when it creates something.
     */
    private class FilePair {

        public java.io.File local;
        public File remote;

        public FilePair(java.io.File l, File r) {
            local = l;
            remote = r;
        }

        public void performSync(int syncType) {
            // A pair counts as a folder if either side is one.
            if ((local != null && local.isDirectory()) || (remote != null && remote.getMimeType().equals(FOLDER_MIME))) {
                performFolderSync(syncType);
            } else {
                performFileSync(syncType);
            }
        }

        private void performFileSync(int syncType) {
            if (syncType == PULL_REMOTE_TO_LOCAL) {
                if (local == null) {
                    // originalFilename is preferred, matching the order pairLocalAndRemote uses.
                    String filename = remote.getOriginalFilename() != null ? remote.getOriginalFilename() : remote.getName();
                    // resolveLocalChild returns null for names that resolve outside mLocalFolder,
                    // such as ../x, and those entries are skipped.
                    java.io.File newFile = resolveLocalChild(filename);
                    if (newFile != null) {
                        downloadRemoteFile(remote, newFile);
                    }
                }
            } else if (syncType == PUSH_LOCAL_TO_REMOTE) {
                if (remote == null) {
                    // A failed upload or a skipped dot file leaves remote null.
                    remote = uploadRemoteFile(local);
                }
            }
        }

        private void performFolderSync(int syncType) {
            if (syncType == PULL_REMOTE_TO_LOCAL) {
                // A local-only folder is left alone on a pull, and a remote-only folder on a push.
                if (remote == null) {
                    return;
                } else if (local == null) {
                    String filename = remote.getOriginalFilename() != null ? remote.getOriginalFilename() : remote.getName();
                    java.io.File newFile = resolveLocalChild(filename);
                    if (newFile == null) {
                        return;
                    }
                    newFile.mkdirs();
                    // The new folder becomes the child syncer's local root below.
                    local = newFile;
                }
            } else if (syncType == PUSH_LOCAL_TO_REMOTE) {
                if (local == null) {
                    return;
                } else if (remote == null) {
                    // createRemoteFolder sets mFailed itself when the request fails.
                    remote = createRemoteFolder(local);
                }
            } else {
                VelrinorLog.e(TAG,"Not a valid sync mode!");
                return;
            }

            // remote is null here only after a failed createRemoteFolder on a push, because a pull
            // without a remote returned above. Folders already paired on both sides are still
            // descended into.
            if (remote == null) {
                VelrinorLog.e(TAG,"Could not create remote folder");
            } else {
                // sync the folder's contents
                FolderSyncer childSyncer = new FolderSyncer(mService, mCredential, local, remote, mFilter, mContext);
                if (!childSyncer.performSync(syncType)) {
                    mFailed = true;
                }
            }
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links, so the prefix check rejects names whose
     * target is outside mLocalFolder or is the folder itself, such as ../x or a dot. The separator
     * suffix stops a sibling like /photos2 from passing for /photos.
     */
    private java.io.File resolveLocalChild(String name) {
        if (name == null) {
            return null;
        }
        java.io.File child = new java.io.File(mLocalFolder, name);
        try {
            // With no local folder, the base is the working directory, and the relative child
            // resolves against it too.
            java.io.File base = (mLocalFolder == null ? new java.io.File("") : mLocalFolder).getCanonicalFile();
            String childPath = child.getCanonicalPath();
            if (childPath.startsWith(base.getPath() + java.io.File.separator)) {
                return child;
            }
        } catch (IOException e) {
            VelrinorLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Creates an empty Drive folder under mRemoteFolder named after localFile; the MIME type is
     * what makes it a folder. Returns null and sets mFailed on failure.
     */
    public File createRemoteFolder(java.io.File localFile) {
        File remoteFile = new File();
        remoteFile.setName(localFile.getName());
        remoteFile.setOriginalFilename(localFile.getName());
        remoteFile.setMimeType(FOLDER_MIME);
        String parentFolderReference = mRemoteFolder.getId();
        ArrayList<String> parentList = new ArrayList<>();
        parentList.add(parentFolderReference);
        remoteFile.setParents(parentList);
        File file = null;
        try {
            file = mService.files().create(remoteFile)
                    .execute();

        } catch (IOException e) {
            String message = e.getMessage();
            if (message == null) {
                message = "";
            }
            VelrinorLog.e(TAG,message,e);
            mFailed = true;
        }

        return file;
    }
}
