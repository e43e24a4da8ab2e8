package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

/**
 * Stand-in for Google Play services' advertising-id service: a plain binder answering the two
 * transactions DeviceIdProvider makes (1: the id, 2: limit-ad-tracking), and the Robolectric
 * host part that installs the Play Store package and binds the service's intent to it.
 */
public class AdIdService extends Binder {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String advertisingId;
    private final boolean limitAdTracking;

    public AdIdService(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1 && code != 2) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(advertisingId);
        } else {
            reply.writeInt(limitAdTracking ? 1 : 0);
        }
        return true;
    }

    /** Makes the advertising id reachable for DeviceIdProvider in this Robolectric application. */
    public static void install(Application app, String advertisingId) {
        install(app, advertisingId, false);
    }

    public static void install(Application app, String advertisingId, boolean limitAdTracking) {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(playStore);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdIdService(advertisingId, limitAdTracking));
    }
}
