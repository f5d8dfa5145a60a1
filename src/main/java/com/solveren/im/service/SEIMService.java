/*
 * An Android bound service that owns the single XMPP connection and the SDK's manager singletons.
 * onCreate registers the packet extension providers and creates the managers. login builds a fresh
 * connection on a worker thread, logs in, stores the credentials and switches on the managers'
 * listeners. Connection events arrive on Smack's threads and are relayed as ConnectionStatus
 * values to one listener, posted to the main thread through mainHandler. Clients reach the
 * instance through SEIMBinder.getService, and onDestroy releases the managers before closing the
 * connection.
 */
package com.solveren.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdk.SEIMConnectionStatusListener;
import com.solveren.im.SEIMSdk.SEIMLoginStatusListener;
import com.solveren.im.SEIMSdkConfig;
import com.solveren.im.enumm.ConnectionStatus;
import com.solveren.im.module.SEIMAccountManager;
import com.solveren.im.module.SEIMChatManager;
import com.solveren.im.module.SEIMDiscussionManager;
import com.solveren.im.module.SEIMDiscussionMembersManager;
import com.solveren.im.module.SEIMMessageManager;
import com.solveren.im.module.SEIMNotifyManager;
import com.solveren.im.module.SEIMRosterManager;
import com.solveren.im.module.extension.AVMessageExtension;
import com.solveren.im.module.extension.AVMessageProvider;
import com.solveren.im.module.extension.ChildTextProvider;
import com.solveren.im.module.extension.CommandMessageExtension;
import com.solveren.im.module.extension.FileTransferExtension;
import com.solveren.im.module.extension.HeadlineTypeExtension;
import com.solveren.im.module.extension.HeadlineTypeProvider;
import com.solveren.im.module.extension.LinkMessageExtension;
import com.solveren.im.module.extension.LocationMessageExtension;
import com.solveren.im.module.extension.LocationMessageProvider;
import com.solveren.im.module.extension.MessageExtraExtension;
import com.solveren.im.module.extension.MessageExtraProvider;
import com.solveren.im.module.extension.MucMgrInfoExt;
import com.solveren.im.module.extension.MucMgrInfoProvider;
import com.solveren.im.module.extension.PresenceExtension;
import com.solveren.im.module.extension.PresenceExtensionProvider;
import com.solveren.im.module.extension.UserInfoExt;
import com.solveren.im.module.extension.UserInfoProvider;
import com.solveren.im.utils.SEIMSdkHelper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.StreamErrorException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;

/**
 * IM服务：持有XMPP连接，创建各个管理类
 */
public class SEIMService extends Service {

    /**
     * Used when the configured port is 0; 5222 is the standard XMPP client port.
     */
    private static final int DEFAULT_XMPP_PORT = 5222;

    /**
     * Returned for every bind, so all binding clients reach this same service instance and its one
     * connection.
     */
    private final IBinder mBinder = new SEIMBinder();

    /**
     * Created in onCreate; login answers and status events are posted here to run on the main
     * thread.
     */
    private Handler mainHandler;

    /**
     * volatile because the login thread assigns it while the main thread and Smack's threads read
     * it; disconnect copies it to a local before use.
     */
    private volatile XMPPConnection mXmppConnection;

    /**
     * Only one status listener is kept: a new one replaces the last, and null stops status
     * delivery.
     */
    private SEIMConnectionStatusListener connectionStatusListener;

    public class SEIMBinder extends Binder {
        /**
         * Hands back the service object itself, so this binder works only for clients in the same
         * process.
         */
        public SEIMService getService() {
            return SEIMService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log4j.debug("---SEIMService onCreate---");
        // The managers build Handlers and content observers, which need the main Looper.
        mainHandler = new Handler();
        // Providers are registered before any connection exists, so the first packets received are
        // already parsed into these extension types.
        registerProviders();
        // These calls only create the managers; their packet and roster listeners are added later,
        // in doLogin, after a successful login.
        SEIMChatManager.getInstance(this);
        SEIMDiscussionManager.getInstance(this);
        SEIMDiscussionMembersManager.getInstance(this);
        SEIMMessageManager.getInstance(this);
        SEIMRosterManager.getInstance(this);
        SEIMAccountManager.getInstance(this);
        SEIMNotifyManager.getInstance(this);
    }

    /**
     * Smack hands the managers these extensions only through a registered provider.
     */
    private static void registerProviders() {
        ProviderManager.addExtensionProvider(FileTransferExtension.ELEMENTNAME, FileTransferExtension.NAMESPACE,
                new ChildTextProvider(FileTransferExtension.class));
        ProviderManager.addExtensionProvider(LinkMessageExtension.ELEMENTNAME, LinkMessageExtension.NAMESPACE,
                new ChildTextProvider(LinkMessageExtension.class));
        ProviderManager.addExtensionProvider(CommandMessageExtension.ELEMENTNAME, CommandMessageExtension.NAMESPACE,
                new ChildTextProvider(CommandMessageExtension.class));
        ProviderManager.addExtensionProvider(UserInfoExt.ELEMENTNAME, UserInfoExt.NAMESPACE, new UserInfoProvider());
        ProviderManager.addExtensionProvider(AVMessageExtension.ELEMENTNAME, AVMessageExtension.NAMESPACE,
                new AVMessageProvider());
        ProviderManager.addExtensionProvider(HeadlineTypeExtension.ELEMENTNAME, HeadlineTypeExtension.NAMESPACE,
                new HeadlineTypeProvider());
        ProviderManager.addExtensionProvider(MucMgrInfoExt.ELEMENTNAME, MucMgrInfoExt.NAMESPACE, new MucMgrInfoProvider());
        ProviderManager.addExtensionProvider(LocationMessageExtension.ELEMENTNAME, LocationMessageExtension.NAMESPACE,
                new LocationMessageProvider());
        ProviderManager.addExtensionProvider(MessageExtraExtension.ELEMENTNAME, MessageExtraExtension.NAMESPACE,
                new MessageExtraProvider());
        ProviderManager.addExtensionProvider(PresenceExtension.ELEMENTNAME, PresenceExtension.NAMESPACE,
                new PresenceExtensionProvider());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log4j.debug("---SEIMService onDestroy---");
        // Managers are released before disconnect, while the connection still exists; three take
        // the service through getInstance, and the others release through static calls.
        SEIMChatManager.getInstance(this).release();
        SEIMDiscussionManager.getInstance(this).release();
        SEIMRosterManager.getInstance(this).release();
        SEIMDiscussionMembersManager.release();
        SEIMMessageManager.release();
        SEIMAccountManager.release();
        // disconnect detaches this service's listener first, so closing here posts no DISCONNECTED
        // status.
        disconnect();
        super.onDestroy();
    }

    /**
     * May be null before the first login, or a connection that has since closed, since disconnect
     * does not clear the field; check isConnected before use.
     */
    public XMPPConnection getXmppConnection() {
        return mXmppConnection;
    }

    public void setConnectionStatusListener(SEIMConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public boolean isConnected() {
        // Both checks read the current field, so they report on the latest connection only and are
        // false before the first login.
        return mXmppConnection != null && mXmppConnection.isConnected();
    }

    public boolean isAuthenticated() {
        return mXmppConnection != null && mXmppConnection.isAuthenticated();
    }

    /**
     * Connects and logs in off the main thread; the listener is answered on the main thread. A
     * bare JID such as alice@localhost logs in with its local part.
     */
    public void login(final String userId, final String pwd, final SEIMLoginStatusListener listener) {
        // Each call starts its own thread, because Android forbids network work on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result is computed entirely on the worker thread; answer then posts it to
                // the main thread.
                SEIMLoginStatusListener.ErrorCode code = doLogin(userId, pwd);
                answer(listener, code);
            }
        }, "SEIMService-login").start();
    }

    /**
     * Order matters: the old connection is closed before a new one is built, the listener is
     * attached before connect so CONNECTED and AUTHENTICATED reach notifyStatus, and the managers'
     * listeners are registered only after login succeeds.
     */
    private SEIMLoginStatusListener.ErrorCode doLogin(String userId, String pwd) {
        SEIMSdkConfig config = SEIMSdk.getConfigInstance();
        disconnect();
        // Example: port 0 in the config gives 5222, and port 5223 is used as is.
        int port = config.getServerPort() == 0 ? DEFAULT_XMPP_PORT : config.getServerPort();
        // The server IP is the address dialled; the host name is the XMPP service domain.
        ConnectionConfiguration connectionConfig = new ConnectionConfiguration(config.getServerIp(), port,
                config.getServerHostName());
        connectionConfig.setDebuggerEnabled(config.isAsmackDebug());
        // The initial presence is sent by setStatusFromConfig, at once or through fetchOfflineMessage.
        connectionConfig.setSendPresence(false);
        // SEIMChatManager answers subscription requests by the Roster's default mode.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.valueOf(config.getSubscriptionMode().name()));
        XMPPTCPConnection connection = new XMPPTCPConnection(connectionConfig);
        connection.addConnectionListener(connectionListener);
        // Assigned before connect so that a failed attempt can still be closed by disconnect, and
        // so isConnected reflects the attempt in progress.
        mXmppConnection = connection;
        // Example: bob@im gives bob, and a plain bob is used unchanged.
        String userName = userId.contains("@") ? StringUtils.parseName(userId) : userId;
        try {
            connection.connect();
            // config.getIdentity() is passed as the resource part of the session.
            connection.login(userName, pwd, config.getIdentity());
        } catch (SASLErrorException e) {
            Log4j.debug("---SEIMService login fail " + e.getMessage());
            disconnect();
            return SEIMLoginStatusListener.ErrorCode.USERNAME_PWD_INCORRECT;
        } catch (SmackException.NoResponseException e) {
            Log4j.debug("---SEIMService login timed out " + e.getMessage());
            disconnect();
            return SEIMLoginStatusListener.ErrorCode.TIMEOUT;
        } catch (Exception e) {
            Log4j.debug("---SEIMService login fail " + e);
            disconnect();
            return SEIMLoginStatusListener.ErrorCode.UNKNOWN;
        }
        // The full userId and the password are stored only after a successful login, under the
        // SDK's account keys.
        SEIMSdkHelper.setProperty(getApplicationContext(), SEIMSdk.ACCOUNT_LOGIN_USERNAME, userId);
        SEIMSdkHelper.setProperty(getApplicationContext(), SEIMSdk.ACCOUNT_LOGIN_PWD, pwd);
        // These listeners attach to the connection that has just authenticated.
        SEIMChatManager.getInstance(this).registerSEIMMessageListener();
        SEIMDiscussionManager.getInstance(this).registerSEIMMucUserListener();
        SEIMRosterManager rosterManager = SEIMRosterManager.getInstance(this);
        rosterManager.registerRosterListener();
        // With this flag off, no presence is sent until the app calls fetchOfflineMessage.
        if (config.isAutoReceiverOfflineMessage()) {
            rosterManager.setStatusFromConfig();
        }
        if (config.isSyncJoinedRoomsListAfterLogin()) {
            // No callback is passed, so the outcome of this sync is not reported here.
            SEIMDiscussionManager.getInstance(this).getJoinedRoomsList(null);
        }
        return SEIMLoginStatusListener.ErrorCode.SUCCESS;
    }

    private void answer(final SEIMLoginStatusListener listener, final SEIMLoginStatusListener.ErrorCode code) {
        // A null listener means the caller wants no reply.
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.response(code);
            }
        });
    }

    /**
     * Detaching connectionListener first means a deliberate close posts no status; the field keeps
     * the closed connection, and a NotConnectedException is only logged.
     */
    private void disconnect() {
        XMPPConnection connection = mXmppConnection;
        if (connection != null) {
            connection.removeConnectionListener(connectionListener);
            try {
                connection.disconnect();
            } catch (SmackException.NotConnectedException e) {
                Log4j.printStackTrace(e);
            }
        }
    }

    /**
     * 离线：发送unavailable出席
     */
    public boolean offline() {
        // Returns false without sending when not connected; true means the packet was handed to
        // Smack, not that the server received it.
        if (!isConnected()) {
            return false;
        }
        try {
            mXmppConnection.sendPacket(new Presence(Presence.Type.unavailable));
            return true;
        } catch (SmackException.NotConnectedException e) {
            Log4j.printStackTrace(e);
            return false;
        }
    }

    /**
     * Sends the initial presence, upon which the server hands over the stored messages.
     */
    public void fetchOfflineMessage() {
        // Does nothing unless the current connection is authenticated, so a call made before login
        // completes has no effect.
        if (isAuthenticated()) {
            SEIMRosterManager.getInstance(this).setStatusFromConfig();
        }
    }

    private void notifyStatus(final ConnectionStatus status) {
        // Read once into a local, so a concurrent setConnectionStatusListener cannot swap it
        // between the null check and the post; the listener read here is the one called.
        final SEIMConnectionStatusListener listener = connectionStatusListener;
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onChanged(status);
            }
        });
    }

    /**
     * Smack calls these on its own threads; each event goes through notifyStatus to the main
     * thread. It is attached per connection in doLogin and detached in disconnect.
     */
    private final ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {
            notifyStatus(ConnectionStatus.CONNECTED);
        }

        @Override
        public void authenticated(XMPPConnection connection) {
            notifyStatus(ConnectionStatus.AUTHENTICATED);
        }

        @Override
        public void connectionClosed() {
            notifyStatus(ConnectionStatus.DISCONNECTED);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            // The stream error code conflict means the server closed this session because another
            // session took its place; any other error, including a network drop, is reported as
            // CONNECTING_CLOSE_ON_ERROR.
            if (e instanceof StreamErrorException && "conflict".equals(((StreamErrorException) e).getStreamError().getCode())) {
                notifyStatus(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
            } else {
                notifyStatus(ConnectionStatus.CONNECTING_CLOSE_ON_ERROR);
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
            // The remaining seconds are dropped; only the status value reaches the listener.
            notifyStatus(ConnectionStatus.RECONNECTING_IN);
        }

        @Override
        public void reconnectionSuccessful() {
            // Rooms are re-checked before the success status is posted, so the listener hears
            // RECONNECT_SUCCESS only after this call returns.
            SEIMDiscussionManager.getInstance(SEIMService.this).checkJoinAfterReconnected();
            notifyStatus(ConnectionStatus.RECONNECT_SUCCESS);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            notifyStatus(ConnectionStatus.RECONNECTION_FAILED);
        }
    };
}
