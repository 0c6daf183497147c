package com.fenberen.start;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.fenberen.core.FenberenApplication;

import org.robolectric.Robolectric;

/**
 * FenberenApplication as Android starts it, where Robolectric differs: Android gives every app its native
 * library folder (ApplicationInfo.nativeLibraryDir, which Fresco's SoLoader reads in onCreate) and creates the
 * manifest's content providers (the Facebook SDK's init provider among them) before Application.onCreate.
 */
public class HostApplication extends FenberenApplication {

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate() {
		// Only filled when null, so a nativeLibraryDir the runner already set is kept; SoLoader
		// reads it during super.onCreate.
		if (getApplicationInfo().nativeLibraryDir == null) {
			getApplicationInfo().nativeLibraryDir = getApplicationInfo().dataDir;
		}
		try {
			// Providers are created before super.onCreate, the order Android uses; an app with no
			// providers gives null here, treated as empty.
			ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
			for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
				Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			// A provider named in the manifest but missing from the test classpath fails the start
			// here.
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
