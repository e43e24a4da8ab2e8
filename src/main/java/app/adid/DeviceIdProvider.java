/*
 * Reads the device's advertising id and its limit-ad-tracking flag by binding to the identifier
 * service, waiting for its binder and sending two raw binder transactions to it.
 * getAdvertisingIdInfo drives the whole exchange. AdServiceConnection passes the binder from the
 * connection callback to the waiting thread through a one-slot queue, and AdvertisingIdInfo
 * carries the two results back. The call blocks for up to ten seconds and must run off the main
 * thread. The service is unbound after the reads whether they succeed or throw.
 */
package app.adid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DeviceIdProvider {

    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context)
            throws IOException, RemoteException, InterruptedException, PackageManager.NameNotFoundException {

        // Connection callbacks are delivered on the main thread, so waiting for the binder from
        // there would stall until the ten-second timeout.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Cannot be called from the main thread");

        // Throws if the Play Store is not installed on this device
        context.getPackageManager().getPackageInfo("com.android.vending", 0);

        AdServiceConnection connection = new AdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        // A false return means no binding was made, so control skips to the IOException below and
        // unbindService is not called.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                // Null means the binder did not arrive within ten seconds.
                IBinder adInfoBinder = connection.waitForBinder();
                if (adInfoBinder == null)
                    throw new IOException("Google Play connection failed");

                String adId;
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // After readException rethrows any remote exception, the reply to
                        // transaction 1 holds the id as a string.
                        adInfoBinder.transact(1, _data, _reply, 0);
                        _reply.readException();
                        adId = _reply.readString();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }

                boolean isLimitAdTrackingEnabled;
                {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        _data.writeInt(1);
                        adInfoBinder.transact(2, _data, _reply, 0);
                        _reply.readException();
                        // Any non-zero int in the reply counts as true.
                        isLimitAdTrackingEnabled = (0 != _reply.readInt());
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }

                return new AdvertisingIdInfo(adId, isLimitAdTrackingEnabled);

            } finally {
                context.unbindService(connection);
            }
        }

        throw new IOException("Google Play connection failed");
    }

    public static final class AdvertisingIdInfo {
        public final String advertisingId;
        public final boolean isLimitAdTrackingEnabled;

        public AdvertisingIdInfo(String advertisingId, boolean isLimitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }
    }

    public static final class AdServiceConnection implements ServiceConnection {
        public boolean used = false;
        /**
         * Has a capacity of one: the binder from onServiceConnected is stored here and taken once
         * by waitForBinder.
         */
        public final LinkedBlockingQueue<IBinder> queue =
                new LinkedBlockingQueue<IBinder>(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.queue.put(service);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // ignore
        }

        /**
         * Each connection may be waited on only once; a second call throws IllegalStateException.
         * poll returns null if nothing arrives within ten seconds.
         */
        public IBinder waitForBinder() throws InterruptedException {
            if (this.used)
                throw new IllegalStateException();
            this.used = true;

            return this.queue.poll(10, TimeUnit.SECONDS);
        }
    }
}
