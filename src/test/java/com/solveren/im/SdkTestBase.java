package com.solveren.im;

import static com.solveren.im.example.SEIMSdkExample.waitFor;

import com.solveren.im.cache.memory.MemoryCacheAware;
import com.solveren.im.cache.memory.PresenceMemoryCache;
import com.solveren.im.cache.memory.RoomInfoMemoryCache;
import com.solveren.im.cache.memory.RosterMemoryCache;
import com.solveren.im.cache.memory.RosterUserInfoMemoryCache;
import com.solveren.im.cache.memory.UserGroupMapCache;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.example.SEIMSdkExample;
import com.solveren.im.module.SEIMNotifyManager;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AppSharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Hosts the SDK as SEIMSdkExample does and inits it before each test; destroys the service after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected ServiceController<SEIMService> service;
    protected SEIMSdk sdk;
    protected SEIMSdk.SEIMInitCallback.ErrorCode initCode;
    /** What the message listener was told. */
    protected final List<SEIMSdk.SEIMMessageListener.MessageResponse> told = new CopyOnWriteArrayList<>();
    /** What the subscription and roster listeners heard. */
    protected final List<com.solveren.im.entry.SEIMMessage> subscriptions = new CopyOnWriteArrayList<>();
    protected final List<String> rosterChanges = new CopyOnWriteArrayList<>();
    /** What the discussion listener heard: type and response. */
    protected final List<Object[]> discussionEvents = new CopyOnWriteArrayList<>();

    protected SEIMSdkConfig config() {
        SEIMSdkConfig config = SEIMSdkExample.localConfig();
        // The stand-in's command handler answers at the host's own address.
        config.setServerCommandHandlerAddress("localhost");
        return config;
    }

    @Before
    public void startSdk() throws Exception {
        // A new process in Android: no singleton is left over from the previous test's application.
        for (MemoryCacheAware<?, ?> cache : new MemoryCacheAware<?, ?>[] {RosterMemoryCache.getInstance(),
                RosterUserInfoMemoryCache.getInstance(), PresenceMemoryCache.getInstance(), VCardMemoryCache.getInstance(),
                UserGroupMapCache.getInstance(), RoomInfoMemoryCache.getInstance()}) {
            cache.clear();
        }
        for (Class<?> holder : new Class<?>[] {AppSharedPreferences.class, SEIMNotifyManager.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == holder) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        service = SEIMSdkExample.hostAndroid();
        // The store's providers open it with a helper each, and two that open it first at once both
        // create its tables: it is created here once, as on a device where the app ran before.
        RuntimeEnvironment.getApplication().getContentResolver()
                .query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_COUNT, null, null, null, null).close();
        AtomicReference<SEIMSdk.SEIMInitCallback.ErrorCode> code = new AtomicReference<>();
        SEIMSdk.init(RuntimeEnvironment.getApplication(), config(), code::set);
        sdk = SEIMSdk.getInstance();
        // As an app does right after init: the listeners reach the managers when the bind completes.
        sdk.setSEIMMessageListener(told::add);
        sdk.setSubscriptionListener(subscriptions::add);
        sdk.setSEIMDiscussionListener((type, response) -> discussionEvents.add(new Object[] {type, response}));
        sdk.setRosterListener(new SEIMSdk.SEIMRosterListener() {
            public void presenceChanged() {
            }

            public void onChanged(ActionCode code, java.util.Collection<String> address) {
                rosterChanges.add(code + " " + address);
            }
        });
        waitFor(() -> code.get() != null, 10000);
        initCode = code.get();
    }

    @After
    public void stopSdk() {
        service.destroy();
    }

    /** Makes a call with a callback and returns what the callback answers first. */
    @SuppressWarnings("unchecked")
    protected <T> T answer(Consumer<SEIMSdk.SEIMOperationCallback> call) throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        call.accept((type, response) -> answer.compareAndSet(null, new Object[] {response}));
        waitFor(() -> answer.get() != null, 20000);
        return (T) answer.get()[0];
    }

    protected SEIMSdk.SEIMLoginStatusListener.ErrorCode login(String userId, String pwd) throws Exception {
        AtomicReference<SEIMSdk.SEIMLoginStatusListener.ErrorCode> code = new AtomicReference<>();
        sdk.login(userId, pwd, code::set);
        waitFor(() -> code.get() != null, 20000);
        return code.get();
    }
}
