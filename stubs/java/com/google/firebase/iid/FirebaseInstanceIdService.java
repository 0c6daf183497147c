// Stand-in for Firebase's FirebaseInstanceIdService, which firebase-iid dropped after the 20.0.1 that
// firebase-messaging 20.0.1 is built on: the base Service that is told when the instance id token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onTokenRefresh() {
	}
}
