/*
 * getAdvertisingIdInfo answers at once from the package-named preferences. Unless a test id is
 * stored, it also starts a worker thread. The worker binds the identifier service, waits up to 10
 * s for the binder and reads the id and limit flag with two raw Binder transactions. It stores a
 * non-null result, then passes that result or null to the delegate. readFromService unbinds in its
 * finally block on every path. Nothing in this class writes the test flag; it is only read, and
 * while it is true the stored id is kept.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the device's advertising id from the Google Play services' identifier service and keeps
 * the last one in the package-named preferences. An id that the game set for testing (psdk.json
 * global.idfaForTesting) is never replaced.
 */
public class AdvertisingIdClient {
    private static final String TAG = AdvertisingIdClient.class.getSimpleName();
    /**
     * Full class-path keys keep these entries apart from other settings in the same package-named
     * file.
     */
    private static final String PREFS_ID_KEY = "com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.advertisingId";
    private static final String PREFS_LIMIT_KEY = "com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.limitAdTrackingEnabled";
    private static final String PREFS_TEST_KEY = "testIDFA";
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * Upper bound on waiting for the bind callback; a slower service yields null.
     */
    private static final long SERVICE_TIMEOUT_SECONDS = 10;

    public interface AdvertisingIdUpdateDelegate {
        void updateAdvertisingId(AdInfo adInfo);
    }

    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Returns at once the id already stored (null when there is none). Unless that id is a test
     * id, the device's service is asked off the UI thread, and the delegate always gets its
     * answer, null when no id can be had.
     */
    public static AdInfo getAdvertisingIdInfo(final Context context, final AdvertisingIdUpdateDelegate delegate) {
        // Mode 0 is MODE_PRIVATE.
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
        AdInfo stored = null;
        // Only the id key is checked; a missing limit flag reads as false.
        if (prefs.contains(PREFS_ID_KEY)) {
            stored = new AdInfo(prefs.getString(PREFS_ID_KEY, null), prefs.getBoolean(PREFS_LIMIT_KEY, false));
        }
        // With a stored test id no thread starts, so the delegate is not called; a test flag with
        // no stored id still goes on to the service.
        if (stored != null && prefs.getBoolean(PREFS_TEST_KEY, false)) {
            return stored;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AdInfo adInfo = readFromService(context);
                // The test flag is checked again on the worker, since it may have been set while
                // the service was read; a null result leaves the stored values untouched.
                if (adInfo != null && !prefs.getBoolean(PREFS_TEST_KEY, false)) {
                    prefs.edit().putString(PREFS_ID_KEY, adInfo.getId())
                                .putBoolean(PREFS_LIMIT_KEY, adInfo.isLimitAdTrackingEnabled()).commit();
                }
                if (delegate != null) {
                    // Runs on the worker thread, not the UI thread.
                    delegate.updateAdvertisingId(adInfo);
                }
            }
        }).start();
        return stored;
    }

    private static AdInfo readFromService(Context context) {
        // The one-slot array lets the anonymous callback hand back the binder; the latch makes
        // that write visible to this thread.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        try {
            // If bindService returns false the wait is skipped; a timeout or null binder also
            // gives null. This must run off the main thread, because the connect callback is
            // delivered there and would never arrive while it waits.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                    || !connected.await(SERVICE_TIMEOUT_SECONDS, TimeUnit.SECONDS) || binder[0] == null) {
                return null;
            }
            String id = transact(binder[0], 1, null);
            // Call 2 answers "true" or "false", which is parsed back into a boolean.
            boolean limited = Boolean.parseBoolean(transact(binder[0], 2, true));
            // A null id gives no AdInfo at all, even when the flag was read.
            return (id != null) ? new AdInfo(id, limited) : null;
        } catch (Exception e) {
            Log.e(TAG, "failed to read the advertising id - " + e.getMessage());
            return null;
        } finally {
            try {
                // Unbinding runs on every path, even when bindService returned false; any
                // exception here is only logged.
                context.unbindService(connection);
            } catch (Exception e) {
                Log.e(TAG, "unbindService - " + e.getMessage());
            }
        }
    }

    /**
     * Call 1 answers the id as a string; call 2, given a flag, answers limit-ad-tracking as an int.
     */
    private static String transact(IBinder binder, int code, Boolean flag) throws android.os.RemoteException {
        // Both parcels come from the shared pool and are recycled in finally, reply first.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_INTERFACE);
            if (flag != null) {
                data.writeInt(flag ? 1 : 0);
            }
            binder.transact(code, data, reply, 0);
            // Rethrows an error the service wrote into the reply before any result is read.
            reply.readException();
            // Whether a flag was written decides how the reply is read: an int, where non-zero
            // becomes "true", or else a string.
            return (flag != null) ? String.valueOf(reply.readInt() != 0) : reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
