/*
 * Runs backup and restore end to end against a LocalDriveServer whose root URL is stored in
 * GlobalPreferences, so the app's Drive calls and the test's listings reach the same server. setUp
 * registers one account and lays out a series folder with photos, a hidden file, a thumbnail and
 * settings. Tests press the BackupRestoreActivity buttons, then run the work as Android would:
 * runScheduledSync starts the job service from the alarm's saved intent, and frameworkSync binds
 * the sync adapter and starts a sync as the system. Outcomes are read from remoteNames and the
 * last notification's title. Other tests drive FolderSyncer and the credential directly with mock
 * transports that fail.
 */
package com.velrinor.photosync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.velrinor.R;
import com.velrinor.activities.ActivityConstants;
import com.velrinor.activities.BackupRestoreActivity;
import com.velrinor.model.PhotoSeries;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.services.PhotoSyncService;
import com.velrinor.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import localdrive.LocalDriveServer;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The single account on the device; with only it present, enabling backup is expected to
	 * choose it without a picker.
	 */
	private final Account account = new Account("me@example.com", "com.google");
	private LocalDriveServer drive;
	/**
	 * The Garden series folder under the app's photo folder, rebuilt in every setUp.
	 */
	private File series;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(AccountManager.get(ctx)).addAccount(account);
		drive = new LocalDriveServer(0);
		// Each test gets a fresh server, and the app is pointed at it before any screen is built.
		GlobalPreferences.setDriveRootUrl(ctx, drive.getRootUrl());

		// a series as the app keeps it: photos, a hidden file, thumbnails and settings
		series = new File(Environment.getExternalStorageDirectory(), PhotoSeries.getPhotoADayFolder() + "/Garden");
		new File(series, "thumbnails").mkdirs();
		new File(series, "settings").mkdirs();
		write(new File(series, "1700000000000.jpg"), "photo one");
		write(new File(series, "1700086400000.jpg"), "photo two");
		// The hidden file, thumbnail and settings file are there so the expected remote listings
		// can show that they are not uploaded.
		write(new File(series, ".nomedia"), "");
		write(new File(series, "thumbnails/1700000000000_thumbnail.jpg"), "thumb");
		write(new File(series, "settings/settings.json"), "{}");
	}

	@After
	public void tearDown() {
		// Stopped after every test, since setUp starts a new server each time.
		drive.stop();
	}

	@Test
	public void backupThenRestoreFromTheBackupScreen() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		activity.findViewById(R.id.backup_restore_backup_enabled_switch).performClick();
		// The switch's work is posted to the main thread, so the looper is idled before the
		// preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(account.name, GlobalPreferences.getSyncAccount(ctx));
		assertTrue(ContentResolver.getSyncAutomatically(account, PhotoSyncer.AUTHORITY));

		activity.findViewById(R.id.backup_restore_backup_button).performClick();
		// The button only schedules a job; runScheduledSync runs it and waits for it to end.
		runScheduledSync();
		// The sorted remote names: the two photos plus Garden and VelriNor; no thumbnail, settings
		// or hidden file.
		List<String> backedUp = Arrays.asList("1700000000000.jpg", "1700086400000.jpg", "Garden", "VelriNor");
		assertEquals(backedUp, remoteNames());
		assertEquals("Backup completed", lastNotificationTitle());
		// A second screen is built so the check covers what a reopened screen shows, in the
		// device's date format for today.
		TextView last = (TextView) Robolectric.buildActivity(BackupRestoreActivity.class).setup().get()
				.findViewById(R.id.backup_restore_last_successful_value);
		assertEquals(android.text.format.DateFormat.getDateFormat(ctx).format(new Date()), last.getText().toString());

		// nothing new: nothing uploaded again
		activity.findViewById(R.id.backup_restore_backup_button).performClick();
		runScheduledSync();
		// The listing isn't deduplicated, so a photo uploaded twice would show as an extra name.
		assertEquals(backedUp, remoteNames());

		// a photo taken since (kept as the preview screen keeps it): Android's periodic sync uploads it
		write(new File(series, "1700172800000.jpg"), "photo three");
		GlobalPreferences.invalidateBackup(ctx);
		frameworkSync();
		// Here the upload comes through the sync adapter path, not the scheduled job.
		assertTrue(remoteNames().contains("1700172800000.jpg"));

		byte[] photo = Files.readAllBytes(new File(series, "1700000000000.jpg").toPath());
		// The parent folder is deleted too, so the restore must recreate the folders as well as
		// the files.
		Util.deleteDir(series.getParentFile());
		activity.findViewById(R.id.backup_restore_restore_button).performClick();
		runScheduledSync();
		// Restored bytes are compared with those read before the delete.
		assertArrayEquals(photo, Files.readAllBytes(new File(series, "1700000000000.jpg").toPath()));
		assertTrue(new File(series, "1700086400000.jpg").exists());
		assertEquals("Restore completed", lastNotificationTitle());
	}

	@Test
	public void wifiOnlySendsNothingOverMobileData() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		activity.findViewById(R.id.backup_restore_backup_enabled_switch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.backup_restore_backup_button).performClick();
		runScheduledSync();
		// Neither the scheduled job nor a framework sync may upload on mobile data, so the listing
		// stays empty.
		frameworkSync();
		assertEquals(Collections.emptyList(), remoteNames());

		// the periodic sync on Wi-Fi backs up
		network(ConnectivityManager.TYPE_WIFI);
		frameworkSync();
		// Four names, the same two photos and two folder names as in the first test.
		assertEquals(4, remoteNames().size());
	}

	@Test
	public void withTwoAccountsThePickedOneIsUsed() {
		Account other = new Account("other@example.com", "com.google");
		// With two accounts, enabling backup starts an account picker instead of choosing one.
		shadowOf(AccountManager.get(ctx)).addAccount(other);
		BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		activity.findViewById(R.id.backup_restore_backup_enabled_switch).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The picker's answer is faked with the other account's name in KEY_ACCOUNT_NAME.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, other.name));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(other.name, GlobalPreferences.getSyncAccount(ctx));
		assertTrue(ContentResolver.getSyncAutomatically(other, PhotoSyncer.AUTHORITY));
	}

	@Test
	public void aRefusedTokenEndsTheRequestInsteadOfRetryingForever() throws Exception {
		GoogleAccountCredentialAndy credential = GoogleAccountCredentialAndy.usingOAuth2(ctx, "https://www.googleapis.com/auth/drive");
		credential.setSelectedAccount(new Account("gone@example.com", "com.google")); // no longer on the device
		// The token request runs on its own daemon thread with a 10 second limit: a request that
		// keeps retrying ends in a TimeoutException, and the stuck thread can't keep the JVM
		// alive.
		FutureTask<String> token = new FutureTask<>(() -> credential.getTokenWithNotification(new Bundle(), PhotoSyncer.AUTHORITY, new Bundle()));
		Thread thread = new Thread(token);
		thread.setDaemon(true);
		thread.start();
		try {
			token.get(10, TimeUnit.SECONDS);
			// Getting a token at all also fails the test; fail's AssertionError isn't caught
			// below.
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof GoogleAuthException);
		}
	}

	@Test
	public void aDroppedConnectionUploadsNoDuplicateAndKeepsNoCutFile() throws Exception {
		// the listing fails: no local file is taken for new and uploaded again
		List<String> sent = new ArrayList<>();
		// Records the method of every request before failing it, so the test can see whether any
		// upload was tried.
		MockHttpTransport down = new MockHttpTransport() {
			@Override public LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
				sent.add(method);
				throw new IOException("network is unreachable");
			}
		};
		com.google.api.services.drive.model.File remote = new com.google.api.services.drive.model.File().setId("1");
		// The remaining arguments can be null because no request ever succeeds.
		assertFalse(new FolderSyncer(new Drive.Builder(down, new GsonFactory(), null).build(), null, series, remote, null, ctx).performSync(FolderSyncer.PUSH_LOCAL_TO_REMOTE));
		// Only the listing GET was sent: after a failed listing, no local file is treated as new
		// and uploaded.
		assertEquals(Arrays.asList("GET"), sent);

		// a series folder that can't be made locally is pulled as empty
		Drive empty = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null).setRootUrl(drive.getRootUrl()).build();
		// The local target lies under a regular file, so it can't be made a folder; pulling an
		// empty remote folder into it must still report success.
		assertTrue(new FolderSyncer(empty, null, new File(series, "1700000000000.jpg/x"), remote, null, ctx).performSync(FolderSyncer.PULL_REMOTE_TO_LOCAL));

		// the connection drops in the middle of a photo's download
		MockHttpTransport cut = new MockHttpTransport.Builder().setLowLevelHttpResponse(new MockLowLevelHttpResponse().setContent(new InputStream() {
			private int sentBytes;
			@Override public int read() throws IOException {
				if (sentBytes++ < 100) return 'x';
				throw new IOException("connection reset");
			}
		})).build();
		GoogleAccountCredentialAndy credential = GoogleAccountCredentialAndy.usingOAuth2(ctx, "https://www.googleapis.com/auth/drive");
		credential.setSelectedAccount(account);
		// setUp doesn't create this file, so any file found afterwards comes from the broken
		// download.
		File photo = new File(series, "1700172800000.jpg");
		new FolderSyncer(new Drive.Builder(cut, new GsonFactory(), null).build(), credential, series, remote, null, ctx)
				.downloadRemoteFile(remote.clone().setWebContentLink("http://127.0.0.1/download/1"), photo);
		// No partial file may be left at the target after the download fails.
		assertFalse(photo.exists());
	}

	@Test
	public void playServicesFixedFromTheirErrorDialogTurnBackupOn() {
		BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		// the dialog's result carries no intent
		shadowOf(activity).callOnActivityResult(ActivityConstants.ACTIVITY_GOOGLE_PLAY_ERROR, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GlobalPreferences.isSyncEnabled(ctx));
		assertEquals(account.name, GlobalPreferences.getSyncAccount(ctx));
	}

	private void network(int type) {
		// Marks a connected network of the given type as active, read by the network checks before
		// any upload.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the job that "backup" scheduled, as its alarm would, and waits until the job service stops. */
	private void runScheduledSync() throws InterruptedException {
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// getNextScheduledAlarm removes the alarm it returns, so each button press must have
		// scheduled a fresh one.
		Intent job = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		SyncJobService service = Robolectric.buildService(SyncJobService.class, job).create().startCommand(0, 1).get();
		// Polls up to 1500 times at 20 ms, about 30 seconds, idling the main looper each time so
		// work posted back to it can run.
		for (int i = 0; i < 1500 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if the service never stopped itself within the wait.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** Runs a sync as Android's sync framework does: binds the manifest's sync adapter service and, as the
	 * system, starts the sync on its binder; waits until the adapter reports it finished. */
	private void frameworkSync() throws Exception {
		Intent bind = new Intent("android.content.SyncAdapter").setPackage(ctx.getPackageName());
		assertEquals(PhotoSyncService.class.getName(), ctx.getPackageManager().resolveService(bind, 0).serviceInfo.name);
		// the service keeps one adapter per process, and each test's app is a new process
		ReflectionHelpers.setStaticField(PhotoSyncService.class, "sSyncAdapter", null);
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
				Robolectric.buildService(PhotoSyncService.class, bind).create().get().onBind(bind));
		// A one-element array lets the anonymous callback hand its result back.
		final SyncResult[] result = new SyncResult[1];
		final CountDownLatch finished = new CountDownLatch(1);
		// Calls on the adapter's binder are then seen as coming from the system, as the
		// framework's would be.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override public void sendHeartbeat() {}
			@Override public void onFinished(SyncResult r) {
				result[0] = r;
				finished.countDown();
			}
		}, PhotoSyncer.AUTHORITY, account, new Bundle());
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		// Reaching onFinished isn't enough; the SyncResult must also carry no error.
		assertFalse(result[0].hasError());
	}

	private List<String> remoteNames() throws IOException {
		List<String> names = new ArrayList<>();
		for (com.google.api.services.drive.model.File f : PhotoSyncer.getDriveService(ctx).files().list()
				.setFields("files(name)").execute().getFiles()) {
			names.add(f.getName());
		}
		Collections.sort(names);
		return names;
	}

	private String lastNotificationTitle() {
		List<Notification> all = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Takes the last posted notification as the latest; throws if none was posted.
		return all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes());
	}
}
