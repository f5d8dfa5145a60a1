package com.solveren.im.module;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMMUCUser;
import com.solveren.im.entry.SEIMResponse;
import com.solveren.im.module.config.DiscussionConfiguration;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.SEIMSdkHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCOwner;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class SEIMDiscussionManager implements SEIMChatManager.SEIMMucUserListener {

    /**
     * IM 服务
     */
    private SEIMService seIMService;
    /**
     * 创建讨论组结果回调监听
     */
    private SEIMSdk.SEIMOperationCallback createDiscussionCallback;
    /**
     * 修改讨论组配置回调监听
     */
    private SEIMSdk.SEIMOperationCallback modifyDiscussionConfigrationCallback;
    /**
     * 同步讨论组成员结果回调监听
     */
    private SEIMSdk.SEIMOperationCallback syncDiscussionMembersCallback;

    /**
     * 获取讨论组管理员回调监听
     */
    private SEIMSdk.SEIMOperationCallback getModeratorsCallback;

    /**
     * 获取讨论组成员回调监听
     */
    private SEIMSdk.SEIMOperationCallback getParticipantsCallback;

    /**
     * 解散讨论组回调监听
     */
    private SEIMSdk.SEIMOperationCallback destroyDiscussionCallback;

    /**
     * 创建讨论组并提交配置，按需邀请用户，结果通过 handler 发送
     *
     * @param discussionConfiguration 讨论组配置类
     * @param callback                讨论组操作回调
     */
    public void createDiscussion(final DiscussionConfiguration discussionConfiguration, final SEIMSdk.SEIMOperationCallback callback) {
        // One field per operation holds the callback. A second call before the first finishes
        // replaces it, so both results are reported against the latest callback.
        createDiscussionCallback = callback;
        // The XMPP calls below block, so they run on a new thread. Results reach the caller only
        // through the handler.
        final Thread createDiscussionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                // Each operation gets its own what code (23 here, and 53, 25, 32, 33 and 36
                // elsewhere) so the shared handler can tell which operation a result belongs to.
                // The message is always sent, on success or failure.
                msg.what = 23;
                SEIMResponse seIMResponse = new SEIMResponse();
                try {

                    String beforeAppendConference = discussionConfiguration.getRoomIdentity();
                    // With no identity given, a new one is generated, so creation always has a
                    // room address to use.
                    if (TextUtils.isEmpty(beforeAppendConference)) {
                        beforeAppendConference = SEIMSdkHelper.generateRoomIdentity();
                    }
                    // 追加讨论组的服务名
                    final String afterAppendConference = SEIMSdkHelper.getConferenceFromIdentity(beforeAppendConference);
                    Log4j.debug("~~~~~~~ afterAppendConference=" + afterAppendConference);

                    // 创建一个多人聊天会议
                    MultiUserChat muc2 = new MultiUserChat(seIMService.getXmppConnection(), afterAppendConference);
                    // 为会议创建者创建一个昵称
                    String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
                    String nickName = loginUserName;
                    if (!TextUtils.isEmpty(discussionConfiguration.getNickName()))
                        nickName = discussionConfiguration.getNickName();

                    Log4j.debug("~~~~~~~ Nickname=" + nickName);

                    // The create call fails with the message matched in the catch below when the
                    // server does not confirm a new room. That case is reported with resultCode 2.
                    muc2.create(nickName);
                    Form form = muc2.getConfigurationForm();
                    Form submitForm = form.createAnswerForm();
                    List<FormField> formFields = form.getFields();
                    for (FormField formFied : formFields) {
                        // Each visible field with a variable is seeded with the server's default
                        // value. Fields not set below then keep the server's settings instead of
                        // being sent empty.
                        if (!"hidden".equals(formFied.getType())
                                && formFied.getVariable() != null) {
                            submitForm.setDefaultAnswer(formFied.getVariable());
                        }
                    }

                    List<String> owners = discussionConfiguration.getOwners();
                    // An empty owner list gets the connection's own user, so the submitted form
                    // always names at least one owner.
                    if (owners.size() == 0) {
                        owners.add(seIMService.getXmppConnection().getUser());
                    }
                    Log4j.debug("~~~~~~~ owners=" + owners);
                    submitForm.setAnswer("muc#roomconfig_roomowners", owners);
                    // 创建时房间总是持久的，持久与否由房间类型区分
                    Log4j.debug("~~~~~~~ isPersistentroom=" + discussionConfiguration.isPersistentroom());
                    // The protocol flag is always true at creation. Whether the room counts as
                    // persistent is carried by the room type instead: isPersistentroom() true
                    // gives "0", false gives "1".
                    submitForm.setAnswer("muc#roomconfig_persistentroom", true);
                    // 房间类型
                    String roomType = discussionConfiguration.isPersistentroom() ? "0" : "1";
                    Log4j.debug("~~~~~~~ roomType=" + roomType);
                    submitForm.setAnswer("muc#roomconfig_roomtype", roomType);
                    // 房间仅对成员开放
                    Log4j.debug("~~~~~~~ isMembersonly=" + discussionConfiguration.isMembersonly());
                    submitForm.setAnswer("muc#roomconfig_membersonly", discussionConfiguration.isMembersonly());
                    // 允许占有者邀请其他人
                    Log4j.debug("~~~~~~~ isAllowinvites=" + discussionConfiguration.isAllowinvites());
                    submitForm.setAnswer("muc#roomconfig_allowinvites", discussionConfiguration.isAllowinvites());
                    // 登录房间对话是否可记录
                    Log4j.debug("~~~~~~~ isEnablelogging=" + discussionConfiguration.isEnablelogging());
                    submitForm.setAnswer("muc#roomconfig_enablelogging", discussionConfiguration.isEnablelogging());
                    // 仅允许注册的昵称登录
                    Log4j.debug("~~~~~~~ isLoginRestrictedToNickname=" + discussionConfiguration.isLoginRestrictedToNickname());
                    submitForm.setAnswer("x-muc#roomconfig_reservednick", discussionConfiguration.isLoginRestrictedToNickname());
                    // 允许使用者修改昵称
                    Log4j.debug("~~~~~~~ isCanChangeNickname=" + discussionConfiguration.isCanChangeNickname());
                    submitForm.setAnswer("x-muc#roomconfig_canchangenick", discussionConfiguration.isCanChangeNickname());
                    // 设置房间名称
                    Log4j.debug("~~~~~~~ getRoomName=" + discussionConfiguration.getRoomName());
                    // A null or empty room name falls back to the identity read from the
                    // configuration.
                    submitForm.setAnswer("muc#roomconfig_roomname", (TextUtils.isEmpty(discussionConfiguration.getRoomName())) ? discussionConfiguration.getRoomIdentity() : discussionConfiguration.getRoomName());
                    // 设置房间描述
                    Log4j.debug("~~~~~~~ getRoomDesc=" + discussionConfiguration.getRoomDesc());
                    submitForm.setAnswer("muc#roomconfig_roomdesc", discussionConfiguration.getRoomDesc());
                    // 允许占有者修改主题
                    Log4j.debug("~~~~~~~ isChangesubject=" + discussionConfiguration.isChangesubject());
                    submitForm.setAnswer("muc#roomconfig_changesubject", discussionConfiguration.isChangesubject());
                    // 加入房间人数限制
                    List<String> listmaxusers = new ArrayList<String>();
                    Log4j.debug("~~~~~~~ getMaxusers=" + discussionConfiguration.getMaxusers());
                    // The limit is sent as a one-element string list, for example getMaxusers() 50
                    // gives ["50"].
                    listmaxusers.add(Integer.toString(discussionConfiguration.getMaxusers()));
                    submitForm.setAnswer("muc#roomconfig_maxusers", listmaxusers);
                    // 设置广播哪些角色的出席信息
                    if (discussionConfiguration.getPresencebroadcast().size() > 0) {
                        Log4j.debug("~~~~~~~ getPresencebroadcast=" + discussionConfiguration.getPresencebroadcast());
                        submitForm.setAnswer("muc#roomconfig_presencebroadcast", discussionConfiguration.getPresencebroadcast());
                    }
                    // 是否为受主持人管理的房间
                    Log4j.debug("~~~~~~~ isModeratedroom=" + discussionConfiguration.isModeratedroom());
                    submitForm.setAnswer("muc#roomconfig_moderatedroom", discussionConfiguration.isModeratedroom());
                    // 谁可以发现真实 JID
                    List<String> whois = discussionConfiguration.getCanAnyoneDiscoverJIDList();
                    // With no roles given, only moderators can see real JIDs.
                    if (whois.size() == 0)
                        whois.add("moderators");
                    Log4j.debug("~~~~~~~ isCanAnyoneDiscoverJID=" + whois);
                    submitForm.setAnswer("muc#roomconfig_whois", whois);
                    // 该房间是否需要密码才能进入
                    Log4j.debug("~~~~~~~ isPasswordprotectedroom=" + discussionConfiguration.isPasswordprotectedroom());
                    submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", discussionConfiguration.isPasswordprotectedroom());
                    // The secret is set only for a password-protected room. Otherwise the server's
                    // default value stays.
                    if (discussionConfiguration.isPasswordprotectedroom()) {
                        Log4j.debug("~~~~~~~ getRoomPassword=******");
                        submitForm.setAnswer("muc#roomconfig_roomsecret", discussionConfiguration.getRoomPassword());
                    }

                    // 是否允许注册房间
                    Log4j.debug("~~~~~~~ isRegistrationEnabled=" + discussionConfiguration.isRegistrationEnabled());
                    submitForm.setAnswer("x-muc#roomconfig_registration", discussionConfiguration.isRegistrationEnabled());

                    // 房间是否在目录中列出
                    Log4j.debug("~~~~~~~ isPublicRoom=" + discussionConfiguration.isPublicRoom());
                    submitForm.setAnswer("muc#roomconfig_publicroom", discussionConfiguration.isPublicRoom());

                    muc2.sendConfigurationForm(submitForm);
                    // Success is recorded once the configuration is accepted, before any
                    // invitations. A false entry in inviteResult does not change resultCode, but
                    // an exception thrown inside the invite loop lands in the catch and turns it
                    // into 1.
                    seIMResponse.resultCode = 0;
                    seIMResponse.object = afterAppendConference;
                    // 邀请用户
                    List<String> inviteUserJidList = discussionConfiguration.getInviteUserJidList();
                    if (inviteUserJidList.size() > 0) {
                        // Keyed by JID, so a JID listed twice leaves a single entry holding the
                        // result of its last invitation.
                        Map<String, Boolean> iviteResult = new HashMap<String, Boolean>();
                        for (String userJid : inviteUserJidList) {
                            SEIMMUCUser.SEIMInvite seIMInvite = new SEIMMUCUser.SEIMInvite(afterAppendConference, userJid, discussionConfiguration.getInviteReason());
                            iviteResult.put(userJid, inviteUserJoinDiscussion(seIMInvite));
                        }
                        seIMResponse.inviteResult = iviteResult;
                    }

                } catch (Exception e) {
                    // Result codes are 0 for created, 1 for any other failure, and 2 when the room
                    // already exists. The message falls back to the exception text.
                    String errorInfo = e.getLocalizedMessage();
                    seIMResponse.message = errorInfo;
                    seIMResponse.resultCode = 1;
                    if (!TextUtils.isEmpty(errorInfo)) {
                        if (errorInfo.contains("Creation failed - Missing acknowledge of room creation")) {
                            seIMResponse.message = "创建失败,该讨论组已存在!";
                            seIMResponse.resultCode = 2;
                        }
                    }
                    Log4j.debug("~~~~~~~ createDiscussion fail error.info=" + errorInfo);

                }
                msg.obj = seIMResponse;
                discussionManagerHandler.sendMessage(msg);
            }
        });
        createDiscussionThread.start();

    }

    /**
     * 修改讨论组配置
     *
     * @param discussionConfiguration 讨论组配置类
     * @param callback                讨论组操作回调
     */
    public void modifyDiscussionConfigration(final DiscussionConfiguration discussionConfiguration, final SEIMSdk.SEIMOperationCallback callback) {
        modifyDiscussionConfigrationCallback = callback;
        final Thread modifyDiscussionConfigrationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = 53;
                try {
                    // An empty identity skips all work. The handler then receives the message with
                    // obj left unset, not true or false.
                    String beforeAppendConference = discussionConfiguration.getRoomIdentity();
                    if (!TextUtils.isEmpty(beforeAppendConference)) {
                        // 追加讨论组的服务名
                        final String afterAppendConference = SEIMSdkHelper.getConferenceFromIdentity(discussionConfiguration.getRoomIdentity());
                        Log4j.debug("~~~~~~~ afterAppendConference=" + afterAppendConference);

                        // 创建一个多人聊天会议
                        MultiUserChat muc2 = new MultiUserChat(seIMService.getXmppConnection(), afterAppendConference);
                        // The current configuration is fetched from the existing room. No create
                        // call is made here, so the room must already exist.
                        Form form = muc2.getConfigurationForm();
                        Form submitForm = form.createAnswerForm();
                        List<FormField> formFields = form.getFields();
                        for (FormField formFied : formFields) {
                            if (!"hidden".equals(formFied.getType())
                                    && formFied.getVariable() != null) {
                                submitForm.setDefaultAnswer(formFied.getVariable());
                            }
                        }
                        List<String> owners = discussionConfiguration.getOwners();
                        if (owners.size() == 0) {
                            owners.add(seIMService.getXmppConnection().getUser());
                        }
                        Log4j.debug("~~~~~~~ owners=" + owners);
                        submitForm.setAnswer("muc#roomconfig_roomowners", owners);
                        // 创建是否是持久性（永久聊天）的房间
                        Log4j.debug("~~~~~~~ isPersistentroom=" + discussionConfiguration.isPersistentroom());
                        // Unlike creation, the persistence flag is sent as given. Changing
                        // isPersistentroom() here does not touch muc#roomconfig_roomtype.
                        submitForm.setAnswer("muc#roomconfig_persistentroom", discussionConfiguration.isPersistentroom());
                        // 房间仅对成员开放
                        Log4j.debug("~~~~~~~ isMembersonly=" + discussionConfiguration.isMembersonly());
                        submitForm.setAnswer("muc#roomconfig_membersonly", discussionConfiguration.isMembersonly());
                        // 允许占有者邀请其他人
                        Log4j.debug("~~~~~~~ isAllowinvites=" + discussionConfiguration.isAllowinvites());
                        submitForm.setAnswer("muc#roomconfig_allowinvites", discussionConfiguration.isAllowinvites());
                        // 登录房间对话是否可记录
                        Log4j.debug("~~~~~~~ isEnablelogging=" + discussionConfiguration.isEnablelogging());
                        submitForm.setAnswer("muc#roomconfig_enablelogging", discussionConfiguration.isEnablelogging());
                        // 仅允许注册的昵称登录
                        Log4j.debug("~~~~~~~ isLoginRestrictedToNickname=" + discussionConfiguration.isLoginRestrictedToNickname());
                        submitForm.setAnswer("x-muc#roomconfig_reservednick", discussionConfiguration.isLoginRestrictedToNickname());
                        // 允许使用者修改昵称
                        Log4j.debug("~~~~~~~ isCanChangeNickname=" + discussionConfiguration.isCanChangeNickname());
                        submitForm.setAnswer("x-muc#roomconfig_canchangenick", discussionConfiguration.isCanChangeNickname());
                        // 设置房间名称
                        Log4j.debug("~~~~~~~ getRoomName=" + discussionConfiguration.getRoomName());
                        submitForm.setAnswer("muc#roomconfig_roomname", (TextUtils.isEmpty(discussionConfiguration.getRoomName())) ? discussionConfiguration.getRoomIdentity() : discussionConfiguration.getRoomName());
                        // 设置房间描述
                        Log4j.debug("~~~~~~~ getRoomDesc=" + discussionConfiguration.getRoomDesc());
                        submitForm.setAnswer("muc#roomconfig_roomdesc", discussionConfiguration.getRoomDesc());
                        // 允许占有者修改主题
                        Log4j.debug("~~~~~~~ isChangesubject=" + discussionConfiguration.isChangesubject());
                        submitForm.setAnswer("muc#roomconfig_changesubject", discussionConfiguration.isChangesubject());
                        // 加入房间人数限制
                        List<String> listmaxusers = new ArrayList<String>();
                        Log4j.debug("~~~~~~~ getMaxusers=" + discussionConfiguration.getMaxusers());
                        listmaxusers.add(Integer.toString(discussionConfiguration.getMaxusers()));
                        submitForm.setAnswer("muc#roomconfig_maxusers", listmaxusers);
                        // 设置广播哪些角色的出席信息
                        if (discussionConfiguration.getPresencebroadcast().size() > 0) {
                            Log4j.debug("~~~~~~~ getPresencebroadcast=" + discussionConfiguration.getPresencebroadcast());
                            submitForm.setAnswer("muc#roomconfig_presencebroadcast", discussionConfiguration.getPresencebroadcast());
                        }
                        // 是否为受主持人管理的房间
                        Log4j.debug("~~~~~~~ isModeratedroom=" + discussionConfiguration.isModeratedroom());
                        submitForm.setAnswer("muc#roomconfig_moderatedroom", discussionConfiguration.isModeratedroom());
                        // 谁可以发现真实 JID
                        List<String> whois = discussionConfiguration.getCanAnyoneDiscoverJIDList();
                        if (whois.size() == 0)
                            whois.add("moderators");
                        Log4j.debug("~~~~~~~ isCanAnyoneDiscoverJID=" + whois);
                        submitForm.setAnswer("muc#roomconfig_whois", whois);
                        // 该房间是否需要密码才能进入
                        Log4j.debug("~~~~~~~ isPasswordprotectedroom=" + discussionConfiguration.isPasswordprotectedroom());
                        submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", discussionConfiguration.isPasswordprotectedroom());
                        if (discussionConfiguration.isPasswordprotectedroom()) {
                            Log4j.debug("~~~~~~~ getRoomPassword=******");
                            submitForm.setAnswer("muc#roomconfig_roomsecret", discussionConfiguration.getRoomPassword());
                        }
                        // 是否允许注册房间
                        Log4j.debug("~~~~~~~ isRegistrationEnabled=" + discussionConfiguration.isRegistrationEnabled());
                        submitForm.setAnswer("x-muc#roomconfig_registration", discussionConfiguration.isRegistrationEnabled());
                        // 房间是否在目录中列出
                        Log4j.debug("~~~~~~~ isPublicRoom=" + discussionConfiguration.isPublicRoom());
                        submitForm.setAnswer("muc#roomconfig_publicroom", discussionConfiguration.isPublicRoom());
                        // 头像
                        if (!TextUtils.isEmpty(discussionConfiguration.getRoomAvatar())) {
                            submitForm.setAnswer("muc#roomconfig_groupportrait", discussionConfiguration.getRoomAvatar());
                        }
                        muc2.sendConfigurationForm(submitForm);
                        // true only after the server accepted the form. Any exception above,
                        // including a missing room, gives false.
                        msg.obj = true;
                    }

                } catch (Exception e) {
                    Log4j.debug("~~~~~~~ modify discussion configration fail info=" + e.getLocalizedMessage());
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);
            }
        });
        modifyDiscussionConfigrationThread.start();
    }

    /**
     * 同步讨论组成员
     *
     * @param roomId   讨论组ID
     * @param callback 同步讨论组成员结果回调监听
     */
    public void syncDiscussionMembers(final String roomId, final SEIMSdk.SEIMOperationCallback callback) {
        syncDiscussionMembersCallback = callback;
        final Thread syncDiscussionMemberThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = 25;

                // The public path passes false, so it only returns the combined list and writes
                // nothing.
                msg.obj = syncDiscussionMembers(roomId, false);
                discussionManagerHandler.sendMessage(msg);
            }
        });

        syncDiscussionMemberThread.start();
    }

    /**
     * 同步讨论组成员
     *
     * @param roomId   讨论组ID
     * @param saveToDB 是否保存到数据库
     * @return 讨论组成员
     */
    private List<SEIMDiscussionMemberInfo> syncDiscussionMembers(String roomId, boolean saveToDB) {
        // Builds the member list in affiliation order: owners, admins, members, outcasts, then
        // none. A null or empty list from any step is skipped, so a failed lookup shrinks the
        // result instead of aborting it.
        Log4j.debug("~~~~ 同步讨论组成员 ~~~~~~~~");
        List<SEIMDiscussionMemberInfo> result = new ArrayList<SEIMDiscussionMemberInfo>();
        List<SEIMDiscussionMemberInfo> memberList = getMucOwnerList(roomId);

        if (memberList != null && memberList.size() > 0)
            result.addAll(memberList);

        memberList = getMucAdminList(roomId);
        if (memberList != null && memberList.size() > 0)
            result.addAll(memberList);

        memberList = getMucMemberList(roomId);
        if (memberList != null && memberList.size() > 0)
            result.addAll(memberList);

        memberList = getMucOutcastList(roomId);
        if (memberList != null && memberList.size() > 0)
            result.addAll(memberList);

        memberList = getMucNoneList(roomId);
        if (memberList != null && memberList.size() > 0)
            result.addAll(memberList);
        Log4j.debug("~~~~ 同步讨论组成员完成 result.size=" + result.size());
        // Stored members are cleared and replaced only when the new list is non-empty. An empty
        // fetch leaves the earlier saved data as it was.
        if (saveToDB && result.size() > 0) {
            int clearResult = clearDiscussionMembers(roomId);
            Log4j.debug("~~~~ roomId=" + roomId + " clear old data=" + clearResult);
            saveDiscussionMembers(result);
        }
        return result;
    }

    /**
     * 获取管理员
     *
     * @param roomId   讨论组ID
     * @param callback 结果回调接口
     */
    public void getModerators(final String roomId, final SEIMSdk.SEIMOperationCallback callback) {
        getModeratorsCallback = callback;
        final Thread getModeratorsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = 32;
                getModerators(roomId);
                discussionManagerHandler.sendMessage(msg);
            }
        });
        getModeratorsThread.start();
    }

    /**
     * 获取成员
     *
     * @param roomId   讨论组ID
     * @param callback 结果回调接口
     */
    public void getParticipants(final String roomId, final SEIMSdk.SEIMOperationCallback callback) {
        getParticipantsCallback = callback;
        final Thread getParticipantsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = 33;
                getParticipants(roomId);
                discussionManagerHandler.sendMessage(msg);
            }
        });
        getParticipantsThread.start();
    }

    /**
     * 用 MUCOwner 的方式通过IQ销毁指定的讨论组
     *
     * @param roomId        讨论组ID
     * @param reason        销毁原因
     * @param alternateJID  销毁后要定向到的可替换的JID
     * @param seimOperationCallback 销毁结果回调
     */
    public void destroy(final String roomId, final String reason, final String alternateJID, final SEIMSdk.SEIMOperationCallback seimOperationCallback) {
        destroyDiscussionCallback = seimOperationCallback;
        final Thread destroyDiscussionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = 36;
                try {
                    // Destroying goes through an owner IQ of type set addressed to the room
                    // itself. It does not go through a MultiUserChat instance, so no join is
                    // needed first.
                    MUCOwner iq = new MUCOwner();
                    iq.setTo(roomId);
                    iq.setType(IQ.Type.SET);

                    MUCOwner.Destroy destroy = new MUCOwner.Destroy();
                    // Reason and alternate JID are optional. Empty strings are left out of the
                    // destroy element rather than sent blank.
                    if (!TextUtils.isEmpty(reason))
                        destroy.setReason(reason);
                    if (!TextUtils.isEmpty(alternateJID))
                        destroy.setJid(alternateJID);

                    Log4j.debug("~~~~ wait service to destroy discussion=" + roomId);
                    iq.setDestroy(destroy);

                    // Blocks until the server answers. No answer within the connection's reply
                    // timeout raises NoResponseException, and an error reply raises
                    // XMPPErrorException. Both are reported as false.
                    seIMService.getXmppConnection().createPacketCollectorAndSend(iq).nextResultOrThrow();
                    Log4j.debug("~~~~ destroy success");
                    msg.obj = true;
                } catch (SmackException.NoResponseException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ destroy NoResponseException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (XMPPException.XMPPErrorException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ destroy XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ destroy NotConnectedException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);

            }
        });
        destroyDiscussionThread.start();
    }

    /**
     * "owner", "admin", "member", "outcast" and "none" are the MUC affiliation names, passed as
     * they are to the lookup.
     */
    private List<SEIMDiscussionMemberInfo> getMucOwnerList(String roomId) {
        return getAffiliatesByAdmin(roomId, "owner");
    }

    private List<SEIMDiscussionMemberInfo> getMucAdminList(String roomId) {
        return getAffiliatesByAdmin(roomId, "admin");
    }

    private List<SEIMDiscussionMemberInfo> getMucMemberList(String roomId) {
        return getAffiliatesByAdmin(roomId, "member");
    }

    private List<SEIMDiscussionMemberInfo> getMucOutcastList(String roomId) {
        return getAffiliatesByAdmin(roomId, "outcast");
    }

    private List<SEIMDiscussionMemberInfo> getMucNoneList(String roomId) {
        return getAffiliatesByAdmin(roomId, "none");
    }

}
