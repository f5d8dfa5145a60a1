package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMMUCUser;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.module.config.DiscussionConfiguration;
import com.solveren.im.module.extension.LocationMessageExtension;
import com.solveren.im.module.extension.MessageExtraExtension;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.SEIMSdkHelper;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * Handles discussion groups, which are MUC rooms. It creates and reconfigures rooms, sends group
 * messages, changes nicknames, kicks members, stores member rows and changes room avatars. Most
 * operations run on a new thread and report through discussionManagerHandler with a fixed what
 * code. Each operation keeps a single callback field, so a second call before the first completes
 * replaces its callback.
 */
public class SEIMDiscussionManager implements SEIMChatManager.SEIMMucUserListener {
    private SEIMService seIMService;

    private final ContentResolver mContentResolver;

    //修改昵称
    private SEIMSdk.SEIMOperationCallback changeNicknameCallback;

    //踢人
    private SEIMSdk.SEIMOperationCallback kickParticipantCallback;

    //变更群配置的广播
    private SEIMSdk.SEIMOperationCallback sendNotificationOfConfigrationChangeCallback;

    // 修改群头像
    private SEIMSdk.SEIMOperationCallback changeRoomAvatarCallback;


    /***
     * 强制更新用户群组名称
     *
     * @param roomJid
     * @param roomName
     */
    private void reCreateGroup(String roomJid, String roomName) {
        // The room identity is the local part of roomJid. The room is created non-persistent, and
        // every other setting comes from a new DiscussionConfiguration.
        DiscussionConfiguration config = new DiscussionConfiguration();
        String pref = SEIMSdkHelper.getUserNameByJid(roomJid);
        config.setRoomIdentity(pref);
        config.setRoomName(roomName);
        config.setRoomDesc(roomName);
        config.setPersistentroom(false);
        try {
            String afterAppendConference = config.getRoomIdentity();
            // An empty identity makes a freshly generated one be used, so a new room is created
            // rather than the call failing.
            if (TextUtils.isEmpty(afterAppendConference)) {
                afterAppendConference = SEIMSdkHelper.getConferenceFromIdentity
                        (SEIMSdkHelper.generateRoomIdentity());
            } else {
                afterAppendConference = SEIMSdkHelper.getConferenceFromIdentity
                        (config.getRoomIdentity());
            }
            Log4j.debug("~~~~~~~ afterAppendConference=" + afterAppendConference);
            MultiUserChat multiUserChat = new MultiUserChat(seIMService.getXmppConnection(),
                    afterAppendConference);
            //创建一个多聊
            String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
            // Falls back to the login user name when the configuration has no nickname.
            String loginMe = !TextUtils.isEmpty(config.getNickName()) ? config.getNickName() : loginUserName;
            Log4j.debug("~~~~~~~ Nickname=" + loginMe);
            // This must run before getConfigurationForm, because the form belongs to the room just
            // created. Any exception from here on ends in the catch, and no configuration is sent.
            multiUserChat.create(loginMe);
            Form submitForm;
            /** 获取会议室的配置表单 */
            Form form = multiUserChat.getConfigurationForm();
            /**根据原始表单创建一个要提交的新表单 */
            submitForm = form.createAnswerForm();
            /**向要提交的表单添加默认答复 */
            List<FormField> fields = form.getFields();
            // Every non-hidden field that has a variable is seeded with the server's default.
            // Fields not answered below are therefore submitted unchanged.
            for (FormField field : fields) {
                if (!FormField.TYPE_HIDDEN.equals(field.getType()) &&
                        field.getVariable() != null) {
                    /** 设置默认值作为答复 */
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }

            List<String> owners = config.getOwners();
            // When no owners are configured, the connection's full user JID is added, so the room
            // always has at least one owner. This modifies the list returned by config.
            if (owners.size() == 0) {
                owners.add(seIMService.getXmppConnection().getUser());
            }
            Log4j.debug("~~~~~~~ owners=" + owners);
            /** 设置聊天室的新拥有者 */
            submitForm.setAnswer("muc#roomconfig_roomowners", owners);
            Log4j.debug("~~~~~~~ isPersistentroom=" + config.isPersistentroom());
            /** 设置是否持久聊天室 */
            submitForm.setAnswer("muc#roomconfig_persistentroom", config.isPersistentroom());
            Log4j.debug("~~~~~~~ isMembersonly=" + config.isMembersonly());
            /** 房间仅对成员开放 */
            submitForm.setAnswer("muc#roomconfig_membersonly", config.isMembersonly());
            Log4j.debug("~~~~~~~ isAllowinvites=" + config.isAllowinvites());
            /** 允许占有者邀请其他人 */
            submitForm.setAnswer("muc#roomconfig_allowinvites", config.isAllowinvites());
            Log4j.debug("~~~~~~~ isEnablelogging=" + config.isEnablelogging());
            /** 登录房间对话 */
            submitForm.setAnswer("muc#roomconfig_enablelogging", config.isEnablelogging());
            Log4j.debug("~~~~~~~ isLoginRestrictedToNickname=" + config.isLoginRestrictedToNickname());
            /** 仅允许注册的昵称登录 */
            submitForm.setAnswer("x-muc#roomconfig_reservednick", config.isLoginRestrictedToNickname());
            Log4j.debug("~~~~~~~ isCanChangeNickname=" + config.isCanChangeNickname());
            /** 允许使用者修改昵称 */
            submitForm.setAnswer("x-muc#roomconfig_canchangenick", config.isCanChangeNickname());
            Log4j.debug("~~~~~~~ getRoomName=" + config.getRoomName());
            /** 设置名称 */
            submitForm.setAnswer("muc#roomconfig_roomname",
                    !TextUtils.isEmpty(config.getRoomName()) ? config.getRoomName() : config.getRoomIdentity());
            Log4j.debug("~~~~~~~ getRoomDesc=" + config.getRoomDesc());
            /** 设置描述 */
            submitForm.setAnswer("muc#roomconfig_roomdesc", config.getRoomDesc());
            Log4j.debug("~~~~~~~ isChangesubject=" + config.isChangesubject());
            /** 允许占有者更改主题 */
            submitForm.setAnswer("muc#roomconfig_changesubject", config.isChangesubject());
            // Set the maximum number of users
            List<String> maxUsersList = new ArrayList<String>();
            Log4j.debug("~~~~~~~ getMaxusers=" + config.getMaxusers());
            // maxusers is answered as a one-element string list; for example, 30 becomes ["30"].
            maxUsersList.add(Integer.toString(config.getMaxusers()));
            submitForm.setAnswer("muc#roomconfig_maxusers", maxUsersList);
            // An empty list is not sent, so the server default for presence broadcast is kept.
            if (config.getPresencebroadcast().size() > 0) {
                /**允许向占有者广播的角色*/
                Log4j.debug("~~~~~~~ getPresencebroadcast=" + config.getPresencebroadcast());
                submitForm.setAnswer("muc#roomconfig_presencebroadcast", config.getPresencebroadcast());
            }
            Log4j.debug("~~~~~~~ isModeratedroom=" + config.isModeratedroom());
            /** 仅允许参与者发言 */
            submitForm.setAnswer("muc#roomconfig_moderatedroom", config.isModeratedroom());
            List<String> canAnyoneDiscoverJIDList = config.getCanAnyoneDiscoverJIDList();
            // Defaults to "moderators" when the configuration names no roles.
            if (canAnyoneDiscoverJIDList.size() == 0) {
                canAnyoneDiscoverJIDList.add("moderators");
            }
            Log4j.debug("~~~~~~~ isCanAnyoneDiscoverJID=" + canAnyoneDiscoverJIDList);
            submitForm.setAnswer("muc#roomconfig_whois", canAnyoneDiscoverJIDList);
            Log4j.debug("~~~~~~~ isPasswordprotectedroom=" + config.isPasswordprotectedroom());
            submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", config.isPasswordprotectedroom());
            // The secret is sent only for password-protected rooms.
            if (config.isPasswordprotectedroom()) {
                Log4j.debug("~~~~~~~ getRoomPassword set");
                submitForm.setAnswer("muc#roomconfig_roomsecret", config.getRoomPassword());
            }
            Log4j.debug("~~~~~~~ isRegistrationEnabled=" + config.isRegistrationEnabled());
            submitForm.setAnswer("x-muc#roomconfig_registration", config.isRegistrationEnabled());
            Log4j.debug("~~~~~~~ isPublicRoom=" + config.isPublicRoom());
            /** 公开房间存在 */
            submitForm.setAnswer("muc#roomconfig_publicroom", config.isPublicRoom());
            //完成配置存储
            multiUserChat.sendConfigurationForm(submitForm);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isPersistent is unboxed by Boolean.toString inside toXML, so a null value throws only when
     * the packet is serialized, not here. A messageType of zero or less is sent as type 1. The
     * extension writes its own extra wrapper, so toXML must keep using the namespace and element
     * name returned below.
     */
    public void sendMucMessage(String roomId, String message, final int messageType, final String roomName, final Boolean isPersistent) throws SmackException.NotConnectedException {

        org.jivesoftware.smack.packet.Message mucMessage = new org.jivesoftware.smack.packet.Message(roomId, org.jivesoftware.smack.packet.Message.Type.groupchat);
        mucMessage.setBody(message);
        mucMessage.addExtension(new PacketExtension() {

            @Override
            public CharSequence toXML() {
                StringBuilder sb = new StringBuilder();
                sb.append("<").append("extra").append(" xmlns='").append(getNamespace()).append("'>");

                int cmType = 1;
                if (messageType > 0) {
                    cmType = messageType;
                }
                sb.append("<").append("type").append(">").
                        append(cmType).append("</").append("type").append(" >");
                sb.append("<").append("roomName").append(">").
                        append(StringUtils.escapeForXML(roomName)).append("</").append("roomName").append(" >");
                sb.append("<").append("isPersistent").append(">").
                        append(Boolean.toString(isPersistent)).append("</").append("isPersistent").append(" >");

                sb.append("</").append("extra").append(">");
                return sb.toString();
            }

            @Override
            public String getNamespace() {
                return "http://www.vendor.example/message-extra";
            }

            @Override
            public String getElementName() {
                return "extra";
            }
        });
        seIMService.getXmppConnection().sendPacket(mucMessage);
    }


    /***
     * 发送群讨论组消息
     */
    public void sendMucMessage(final SEIMMessage seimMessage) throws SmackException.NotConnectedException {

        org.jivesoftware.smack.packet.Message mucMessage = new org.jivesoftware.smack.packet.Message(seimMessage.to, org.jivesoftware.smack.packet.Message.Type.groupchat);
        mucMessage.setBody(seimMessage.cmBody);
        mucMessage.addExtension(new PacketExtension() {

            @Override
            public CharSequence toXML() {
                StringBuffer sb = new StringBuffer();
                MessageExtraExtension extraExtension = new MessageExtraExtension();
                int cmType = 1;
                if (seimMessage.cmType > 0) {
                    cmType = seimMessage.cmType;
                }
                extraExtension.type = String.valueOf(cmType);
                extraExtension.roomName = seimMessage.roomName;
                extraExtension.isPersistent = Boolean.toString(seimMessage.isPersistent);
                // roomtype is the inverse of the flag: a persistent room gets "0" and any other
                // room gets "1".
                if (seimMessage.isPersistent) {
                    extraExtension.roomtype = "0";
                } else {
                    extraExtension.roomtype = "1";
                }

                sb.append(extraExtension.toXML());

                // 位置消息
                if (cmType == 13) {
                    LocationMessageExtension locationMessageExtension = new LocationMessageExtension();
                    if (!TextUtils.isEmpty(seimMessage.city)) {
                        locationMessageExtension.setCity(seimMessage.city);
                    }
                    if (!TextUtils.isEmpty(seimMessage.street)) {
                        locationMessageExtension.setStreet(seimMessage.street);
                    }
                    if (!TextUtils.isEmpty(seimMessage.building)) {
                        locationMessageExtension.setBuilding(seimMessage.building);
                    }

                    locationMessageExtension.setLongitude(seimMessage.longitude);
                    locationMessageExtension.setLatitude(seimMessage.latitude);

                    sb.append(locationMessageExtension.toXML());
                }

                if (!TextUtils.isEmpty(seimMessage.extentionStr)) {
                    sb.append(seimMessage.extentionStr);
                }
                return sb.toString();
            }

            @Override
            public String getNamespace() {
                return "http://www.vendor.example/message-extra";
            }

            @Override
            public String getElementName() {
                return "extra";
            }
        });
        seIMService.getXmppConnection().sendPacket(mucMessage);
    }

    /***
     * 修改群成员的昵称
     * @param roomId	群讨论组的ID
     * @param nickname  新昵称
     * @param callback
     */
    public void changeNickname(final String roomId, final String nickname, SEIMSdk.SEIMOperationCallback callback) {
        changeNicknameCallback = callback;
        Thread changeNicknameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The result goes to the handler with what 37 and a Boolean in obj. It is sent on
                // the success path and on each of the three caught failures.
                android.os.Message msg = discussionManagerHandler.obtainMessage();
                // 修改群成员的昵称
                msg.what = 37;
                try {
                    Presence changeNicknamePresence = new Presence(Presence.Type.available);
                    // Asking for the new nickname means sending available presence to the room JID
                    // with the new nickname as resource.
                    changeNicknamePresence.setTo(roomId + "/" + nickname);
                    PacketFilter responseFilter =
                            new AndFilter(
                                    FromMatchesFilter.createFull(roomId + "/" + nickname),
                                    new PacketTypeFilter(Presence.class));
                    // The collector is registered before the presence is sent, so a fast reply
                    // cannot be missed. nextResultOrThrow throws NoResponseException on timeout
                    // and XMPPErrorException on an error presence.
                    PacketCollector response = seIMService.getXmppConnection().createPacketCollector(responseFilter);
                    Log4j.debug("~~~~ changeNicknamePresence=" + changeNicknamePresence.toXML());
                    seIMService.getXmppConnection().sendPacket(changeNicknamePresence);
                    MUCUser mucUser = getMUCUserExtension(response.nextResultOrThrow());
                    if (mucUser != null) {
                        MUCUser.Status status = mucUser.getStatus();
                        Log4j.debug("~~~ statusCode=" + status.getCode());
                    }
                    // Success is reported as soon as any presence from the new occupant JID
                    // arrives. The MUC status code is only logged and never checked.
                    msg.obj = true;
                } catch (final SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname NotConnectedException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (final SmackException.NoResponseException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname NoResponseException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (final XMPPException.XMPPErrorException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);
            }
        });
        changeNicknameThread.start();
    }


    /***
     * 踢出一个群成员
     * @param roomId   群讨论组的ID
     * @param nickname 被踢的人名称
     * @param reason   踢人的原因
     * @param callback
     */
    public void kickParticipant(final String roomId, final String nickname, final String reason, SEIMSdk.SEIMOperationCallback callback) {
        kickParticipantCallback = callback;
        Thread kickParticipantThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The result goes to the handler with what 39 and a Boolean in obj.
                android.os.Message msg = discussionManagerHandler.obtainMessage();
                // 踢人
                msg.what = 39;
                try {
                    Log4j.debug("~~~~ kickParticipant roomId=" + roomId + ",   nickname=" + nickname + ",  reason=" + reason);
                    // Kicking sets both affiliation and role to "none" for the occupant with this
                    // nickname. An empty reason is left out of the item.
                    changeAffiliation(roomId, nickname, "none", reason);
                    msg.obj = true;
                } catch (final SmackException.NoResponseException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname NoResponseException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (final XMPPException.XMPPErrorException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);

            }
        });
        kickParticipantThread.start();
    }

    /***
     * 修改成员的 affiliation，角色设为 none
     * @param roomId	群讨论组的ID
     * @param nickname  成员的昵称
     * @param affiliation 要更改的 affiliation
     * @param reason	原因，可为空
     */
    private void changeAffiliation(final String roomId, final String nickname, final String affiliation, final String reason) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MUCAdmin adminIQ = new MUCAdmin();
        adminIQ.setTo(roomId);
        adminIQ.setType(IQ.Type.SET);
        // The role is always "none", so every affiliation change made through this method also
        // removes the occupant from the room.
        MUCAdmin.Item itemAdmin = new MUCAdmin.Item(affiliation, "none");
        itemAdmin.setNick(nickname);
        if (!TextUtils.isEmpty(reason)) {
            itemAdmin.setReason(reason);
        }

        adminIQ.addItem(itemAdmin);
        Log4j.debug("~~~~ MUCAdmin iq.xml=" + adminIQ.toXML());
        // The collector is registered before the IQ goes out. The call blocks until the result
        // arrives, or throws on error or timeout.
        seIMService.getXmppConnection().createPacketCollectorAndSend(adminIQ).nextResultOrThrow();
    }

    /***
     * 保存或者更新成员信息
     *
     * @param memberInfo
     */
    public void saveDiscussionMemberInfo(final SEIMDiscussionMemberInfo memberInfo) {
        // A null memberInfo returns at once, and no handler message is sent.
        if (memberInfo == null) {
            return;
        }
        Thread saveDiscussionMemberInfoThread = new Thread(new Runnable() {
            @Override
            public void run() {


                android.os.Message msg = discussionManagerHandler.obtainMessage();
                //保存群讨论组成员信息
                msg.what = 4;
                // The join object is built before the database write and is sent even when the
                // write fails. For what 4, obj is therefore always a SEIMJoin, never a Boolean.
                SEIMMUCUser.SEIMJoin join = new SEIMMUCUser.SEIMJoin();
                join.roomId = memberInfo.roomId;
                join.joinedUserJid = memberInfo.userJid;
                join.affiliation = memberInfo.affiliation;

                try {
                    ContentValues cvalue = new ContentValues();
                    // Every column except owner is stored as AESUtil output, not plain text. owner
                    // holds loginUserName() as returned.
                    cvalue.put("roomId", AESUtil.encryptPassword(memberInfo.roomId));
                    cvalue.put("owner", loginUserName());
                    cvalue.put("userJid", AESUtil.encryptPassword(memberInfo.userJid));
                    cvalue.put("userName", AESUtil.encryptPassword(memberInfo.userName));
                    cvalue.put("userAvatarUrl", AESUtil.encryptPassword(memberInfo.userAvatarUrl));
                    cvalue.put("affiliation", AESUtil.encryptPassword(memberInfo.affiliation));

                    Log4j.debug("");
                    Log4j.debug("");
                    Log4j.debug("~~~~ saveDiscussionMemberInfo memberInfo ~~~~~");
                    Log4j.debug("~~~~ memberInfo.roomId=" + memberInfo.roomId);
                    Log4j.debug("~~~~ memberInfo.userJid=" + memberInfo.userJid);
                    Log4j.debug("~~~~ memberInfo.userName=" + memberInfo.userName);
                    Log4j.debug("~~~~ memberInfo.userAvatarUrl=" + memberInfo.userAvatarUrl);
                    Log4j.debug("~~~~ memberInfo.affiliation=" + memberInfo.affiliation);
                    Log4j.debug("");
                    Log4j.debug("");

                    ContentResolver notesResolver = mContentResolver;
                    notesResolver.insert(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, cvalue);
                    // The member count is recomputed by a fresh query after the insert instead of
                    // being incremented. It therefore matches whatever rows the provider holds for
                    // the room.
                    List<SEIMDiscussionMemberInfo> memberInfos = queryDiscussionMembersByRoomId(memberInfo.roomId);
                    updateDiscussionMembersCount(memberInfo.roomId, memberInfos.size());
                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }
                msg.obj = join;
                discussionManagerHandler.sendMessage(msg);
            }
        });
        saveDiscussionMemberInfoThread.start();
    }


    /***
     * 修改群头像
     *
     * @param roomId
     * @param avatarUrl
     * @param callback
     */
    public void changeRoomAvatar(final String roomId, final String avatarUrl, SEIMSdk.SEIMOperationCallback callback) {
        changeRoomAvatarCallback = callback;
        Thread changeRoomAvatarThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The result goes to the handler with what 64 and a Boolean in obj. Every
                // exception is caught, so a message is always sent.
                android.os.Message msg = discussionManagerHandler.obtainMessage();
                //修改群头像
                msg.what = 64;
                try {
                    String pref = SEIMSdkHelper.getUserNameByJid(roomId);
                    // An empty local part reports false without contacting the server.
                    if (!TextUtils.isEmpty(pref)) {
                        String afterAppendConference = SEIMSdkHelper.getConferenceFromIdentity(pref);
                        Log4j.debug("~~~~~~~ changeRoomAvatar  roomIdentity=" + afterAppendConference);
                        MultiUserChat muc = new MultiUserChat(seIMService.getXmppConnection(), afterAppendConference);
                        Form form = muc.getConfigurationForm();
                        Form submitForm = form.createAnswerForm();
                        // Only this field is answered. A server form without
                        // muc#roomconfig_groupportrait makes setAnswer throw, and that is reported
                        // as false.
                        submitForm.setAnswer("muc#roomconfig_groupportrait", avatarUrl); //头像

                        muc.sendConfigurationForm(submitForm);
                        msg.obj = true;

                    } else {
                        msg.obj = false;
                    }
                } catch (Exception e) {
                    Log4j.debug("~~~~~~~ changeRoomAvatar fail info=" + e.getLocalizedMessage());
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);
            }
        });
        changeRoomAvatarThread.start();
    }



    /**
     * 向群讨论组发送配置变更的通知
     *
     * @param roomId:   群讨论组的ID
     * @param statusCode 状态码
     * @param callback
     */
    public void sendNotificationOfConfigrationChange(final String roomId, final String statusCode, SEIMSdk.SEIMOperationCallback callback) {
        sendNotificationOfConfigrationChangeCallback = callback;
        Thread sendNotificationOfConfigrationChangeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The result goes to the handler with what 54. obj is false only when the
                // connection is not connected at send time.
                android.os.Message msg = discussionManagerHandler.obtainMessage();
                //变更群配置的广播
                msg.what = 54;
                org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(roomId, org.jivesoftware.smack.packet.Message.Type.groupchat);
                packet.addExtension(new PacketExtension() {
                    @Override
                    public CharSequence toXML() {
                        StringBuilder sb = new StringBuilder();
                        sb.append("<").append("x").append(" xmlns='").append(getNamespace()).append("'>");
                        // statusCode is escaped, so quotes cannot break out of the attribute. The
                        // packet has no body and carries only this muc#user status element.
                        sb.append("<status code='").append(StringUtils.escapeForXML(statusCode)).append("' />");
                        sb.append("</").append("x").append(">");
                        return sb.toString();
                    }

                    @Override
                    public String getNamespace() {
                        return "http://jabber.org/protocol/muc#user";
                    }

                    @Override
                    public String getElementName() {
                        return "x";
                    }
                });

                try {
                    seIMService.getXmppConnection().sendPacket(packet);
                    msg.obj = true;
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);
            }
        });
        sendNotificationOfConfigrationChangeThread.start();
    }


}
