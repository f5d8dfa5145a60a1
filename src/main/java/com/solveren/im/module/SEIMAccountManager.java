/*
 * Creates accounts on the XMPP server through Smack's AccountManager, using the connection held by
 * the service. register checks the connection on the caller's thread, runs the network call on a
 * new thread, and posts the result to a Handler. The Handler passes it to the callback saved by
 * the latest register call. The manager is a lazily built singleton; after release, the next
 * getInstance builds a new one around whatever service is passed then.
 */
package com.solveren.im.module;

import android.os.Handler;
import android.os.Message;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdk.SEIMOperationCallback;
import com.solveren.im.entry.SEIMResponse;
import com.solveren.im.service.SEIMService;

import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * 用户账号管理
 */
public class SEIMAccountManager {
    private SEIMService seIMService;
    private static SEIMAccountManager accountManager;
    /**
     * Overwritten by each register call, so if two registrations overlap, both results go to the
     * later callback.
     */
    private SEIMSdk.SEIMOperationCallback registerCallBack;
    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that builds
     * the manager. Register results (what = TYPE_ACCOUNT_REGISTER) are delivered on that thread, which must have a
     * Looper.
     */
    private Handler accountManagerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEIMOperationCallback.TYPE_ACCOUNT_REGISTER:
                    if (null != registerCallBack) {
                        registerCallBack.response(SEIMOperationCallback.TYPE_ACCOUNT_REGISTER, msg.obj);
                    }
                    break;

            }
        }
    };

    private SEIMAccountManager(SEIMService service) {
        seIMService = service;
    }

    /**
     * Synchronized, so only one instance is built; the service argument is used only on the first
     * call after start or after release, and later calls ignore it.
     */
    public static synchronized SEIMAccountManager getInstance(SEIMService service) {
        if (accountManager == null) {
            accountManager = new SEIMAccountManager(service);
        }
        return accountManager;
    }

    public static synchronized void release() {
        accountManager = null;
    }

    /**
     * 注册用户
     * @param userId 用户ID
     * @param pwd 用户密码
     * @param attributes 扩展信息
     * @param callBack 响应结果回调接口
     */
    public void register(final String userId, final String pwd, final Map<String, String> attributes, SEIMSdk.SEIMOperationCallback callBack) {
        // Saved before the connection check. The failure path below calls callBack directly rather
        // than through the Handler, so that result arrives on the calling thread right away.
        registerCallBack = callBack;
        // Needs a connection that exists and is authenticated; a null or unauthenticated
        // connection fails with "not connected", and no thread is started.
        if (null == seIMService.getXmppConnection() || seIMService.getXmppConnection().isAuthenticated() == false) {
            if (null != callBack) {
                SEIMResponse response = new SEIMResponse();
                response.resultCode = SEIMResponse.RESULT_FAIL;
                response.message = "not connected";
                callBack.response(SEIMOperationCallback.TYPE_ACCOUNT_REGISTER, response);
            }
            return;
        }

        Thread registerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The message is taken up front, so success and each caught failure all leave
                // through the single sendMessage at the end.
                Message msg = accountManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_ACCOUNT_REGISTER;
                SEIMResponse response = new SEIMResponse();
                try {
                    AccountManager accountManager = AccountManager.getInstance(seIMService.getXmppConnection());
                    if (accountManager.supportsAccountCreation()) {
                        // Attributes are sent only when the map has entries; a null or empty map
                        // uses the two-argument form.
                        if (null != attributes && attributes.size() > 0) {
                            accountManager.createAccount(userId, pwd, attributes);
                        } else {
                            accountManager.createAccount(userId, pwd);
                        }
                        response.resultCode = SEIMResponse.RESULT_SUCCESS;
                    } else {
                        // If the server does not offer account creation, no request is made and
                        // the result is a failure with a fixed message.
                        response.resultCode = SEIMResponse.RESULT_FAIL;
                        response.message = "service not support create account";
                    }
                } catch (SmackException.NoResponseException e) {
                    Log4j.printStackTrace(e);
                    response.resultCode = SEIMResponse.RESULT_FAIL;
                    response.message = e.getLocalizedMessage();
                } catch (XMPPException.XMPPErrorException e) {
                    Log4j.printStackTrace(e);
                    response.resultCode = SEIMResponse.RESULT_FAIL;
                    response.message = e.getLocalizedMessage();
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    response.resultCode = SEIMResponse.RESULT_FAIL;
                    response.message = e.getLocalizedMessage();
                }
                msg.obj = response;
                accountManagerHandler.sendMessage(msg);
            }
        });
        registerThread.start();

    }
}
