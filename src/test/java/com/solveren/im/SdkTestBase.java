/*
 * Prepares a fresh state for every SDK test, as a new process would have. It clears the in-memory
 * caches and static singletons, hosts the service as the example does, creates the content store
 * once, inits the SDK, and registers listeners that record what they hear in lists the tests read.
 * Helpers turn callback-based calls into blocking ones through waitFor, and advance the
 * Robolectric main looper for delayed work such as rings. Tests log in themselves; the service is
 * destroyed after each one.
 */
package com.solveren.im;

import static com.solveren.im.example.SEIMSdkExample.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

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
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Hosts the SDK as SEIMSdkExample does and inits it before each test; destroys the service after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Subclasses may replace this controller during a test, and stopSdk then destroys whichever
     * one is current.
     */
    protected ServiceController<SEIMService> service;
    protected SEIMSdk sdk;
    protected SEIMSdk.SEIMInitCallback.ErrorCode initCode;
    /** What the message listener was told. */
    protected final List<SEIMSdk.SEIMMessageListener.MessageResponse> told = new CopyOnWriteArrayList<>();
    /** What the subscription and roster listeners heard. */
    protected final List<com.solveren.im.entry.SEIMMessage> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Each entry is the action code followed by the collection's toString, such as "UPDATE
     * [bob@localhost]".
     */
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
                // Nulls every static field whose type is the class itself, the holder's own
                // instance. No instance tied to an earlier test's application is left.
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
        // The init callback stores its code in the reference. It is waited on below for up to
        // 10000 ms.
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
                // Records, for example, "DELETE [bob@localhost]" for a removal of bob.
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

    /** Plays the configured ring as a 100 ms sound; returns the players that the SDK creates. */
    protected List<ShadowMediaPlayer> ringPlayers() {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every media source reports a duration of 100 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Records the shadow of every MediaPlayer the SDK creates after this point.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SEIMSdk.getConfigInstance().setNotifyRingResid(1);
        // A ring resource is set and silent mode is turned off, so a notification plays a sound.
        SEIMSdk.getConfigInstance().setSlientNotify(false);
        // The ring follows the system volume, which starts at 0 here.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        return players;
    }

    /** Waits until every player has played and ended. */
    protected static void waitForRingsReleased(List<ShadowMediaPlayer> players) throws Exception {
        // The non-empty check is needed because allMatch on an empty stream is true, and the wait
        // would end before any ring started.
        waitAsTimeRuns(() -> !players.isEmpty() && players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }

    /** Like waitFor, but the main looper's clock runs on too, 100 ms a turn, for what is posted delayed. */
    protected static void waitAsTimeRuns(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each poll moves the looper clock on 100 ms and runs what has become due. A 100 ms
            // ring can therefore complete within about one turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        }, 20000);
    }

    /** Makes a call with a callback and returns what the callback answers first. */
    @SuppressWarnings("unchecked")
    protected <T> T answer(Consumer<SEIMSdk.SEIMOperationCallback> call) throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // compareAndSet keeps only the first response and ignores later ones. The response is
        // wrapped in an array so that a null response still counts as an answer and returns null.
        call.accept((type, response) -> answer.compareAndSet(null, new Object[] {response}));
        waitFor(() -> answer.get() != null, 20000);
        // The cast is unchecked. A wrong T shows up as a ClassCastException where the caller
        // assigns the result.
        return (T) answer.get()[0];
    }

    protected SEIMSdk.SEIMLoginStatusListener.ErrorCode login(String userId, String pwd) throws Exception {
        AtomicReference<SEIMSdk.SEIMLoginStatusListener.ErrorCode> code = new AtomicReference<>();
        sdk.login(userId, pwd, code::set);
        // Waits up to 20000 ms for the login callback; the code it delivered is returned.
        waitFor(() -> code.get() != null, 20000);
        return code.get();
    }
}
