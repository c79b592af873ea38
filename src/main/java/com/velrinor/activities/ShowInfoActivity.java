/*
 * Shows the app name with its version from the package manager, or "unknown" when the package
 * lookup fails, followed by the in-app log.
 */
package com.velrinor.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.velrinor.R;
import com.velrinor.util.VelrinorLog;

/**
 * Shows the app's version and the in-app log.
 */
public class ShowInfoActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_info);
		setTitle("Info");

		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "unknown";
		}
		((TextView) findViewById(R.id.show_info_version)).setText(getString(R.string.app_name) + " " + version);
		((TextView) findViewById(R.id.show_info_log)).setText(VelrinorLog.getLog(this));
	}
}
