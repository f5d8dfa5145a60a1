/*
 * Hosts the SDK under Robolectric the way an app would use it: hostAndroid plays Android's part,
 * then init and login run in turn and their results are printed. The callbacks write into a shared
 * array, and waitFor turns the main looper until each slot is filled. Login is started only after
 * init has answered, and the tests reuse hostAndroid, waitFor and localConfig.
 */
package com.solveren.im.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdkConfig;
import com.solveren.im.service.SEIMService;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The SDK as an app uses it, hosted by Robolectric against the server stand-in on 127.0.0.1
 * (stubs/prosody/start.sh): init, then login, printing both results. Run by the README's example
 * command. hostAndroid does what Android itself would do; the tests use it too.
 */
@RunWith(RobolectricTestRunner.class)
public class SEIMSdkExample {

    /**
     * Android's part: the manifest's providers made on the main thread, as at process start, and
     * SEIMService created, handed to the bind that SEIMSdk.init makes and listed as running.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ServiceController<SEIMService> hostAndroid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // The raw cast lets buildContentProvider take a class loaded by name, and
            // create(provider) hands each provider its manifest ProviderInfo.
            Robolectric.buildContentProvider((Class<ContentProvider>) (Class) Class.forName(provider.name)).create(provider);
        }
        ServiceController<SEIMService> service = Robolectric.buildService(SEIMService.class).create();
        ComponentName name = new ComponentName(app, SEIMService.class);
        // The binder from onBind is registered under SEIMService's component, so a bindService
        // call for it receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        // The shadow ActivityManager then reports SEIMService among the running services.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        return service;
    }

    /** Runs the main looper until the condition holds, or fails after timeoutMillis. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the deadline, so it always runs at least once, even with
        // a zero timeout.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the tasks queued on the main looper, where callbacks can be delivered,
            // and the sleep gives other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static SEIMSdkConfig localConfig() {
        SEIMSdkConfig config = new SEIMSdkConfig();
        config.setServerIp("127.0.0.1");
        config.setServerHostName("localhost");
        return config;
    }

    @Test
    public void run() throws Exception {
        hostAndroid();
        // The final array is a holder the anonymous callbacks can write to; a null slot means no
        // answer has arrived yet.
        final Object[] result = new Object[2];
        SEIMSdk.init(RuntimeEnvironment.getApplication(), localConfig(), new SEIMSdk.SEIMInitCallback() {
            @Override
            public void response(ErrorCode errorCode) {
                result[0] = errorCode;
            }
        });
        waitFor(() -> result[0] != null, 10000);
        System.out.println("init: " + result[0]);

        SEIMSdk.getInstance().login("alice@localhost", "secret", new SEIMSdk.SEIMLoginStatusListener() {
            @Override
            public void response(ErrorCode errorCode) {
                result[1] = errorCode;
            }
        });
        // Login gets twice init's wait.
        waitFor(() -> result[1] != null, 20000);
        System.out.println("login: " + result[1]);
    }
}
