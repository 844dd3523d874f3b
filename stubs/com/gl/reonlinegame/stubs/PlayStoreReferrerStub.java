package com.gl.reonlinegame.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the Play Store's install referrer service, a host this machine lacks. Under
 * Robolectric, install() puts the store app in the package manager and binds its referrer service
 * to this binder, which answers with the referrer given to install(). With none given the service
 * cannot be bound, so the client reports SERVICE_UNAVAILABLE.
 */
public class PlayStoreReferrerStub extends Binder implements IGetInstallReferrerService {

    private static final String STORE_PACKAGE = "com.android.vending";
    private static final ComponentName SERVICE = new ComponentName(STORE_PACKAGE,
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private final String referrer;

    private PlayStoreReferrerStub(String referrer) {
        this.referrer = referrer;
        attachInterface(this, IGetInstallReferrerService.class.getName());
    }

    public static void install(Application application, String referrer) throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE_PACKAGE;
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = STORE_PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(store);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(application.getPackageManager()).addIntentFilterForService(SERVICE,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        ShadowApplication shadow = shadowOf(application);
        if (referrer == null) {
            shadow.declareComponentUnbindable(SERVICE);
        } else {
            shadow.setComponentNameAndServiceForBindService(SERVICE, new PlayStoreReferrerStub(referrer));
        }
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        return answer;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
