package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.cache.memory.RoomInfoMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.RoomInfo2;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.module.extension.MessageExtraExtension;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.DateUtil;
import com.solveren.im.utils.MimeTypeUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Sends file transfer messages to discussion rooms, keeps their rows in the discussion message
 * provider, and lists or rejoins rooms on the XMPP server from background threads.
 */
public class SEIMDiscussionManager implements SEIMChatManager.SEIMMucUserListener {
    private SEIMService seIMService;
    private final ContentResolver mContentResolver;
    private SEIMSdk.SEIMOperationCallback getJoinedRoomsListCallback;
    private int defaultValue = 0;
    /**
     * Holds the count decoded from the last inserted row id, or 0 once a later update has run.
     */
    private long newMesgCount = defaultValue;

    /**
     * 播放铃声
     *
     * @param ringResid
     */
    public void ringtone(int ringResid) {
        try {
            // The sound is addressed as an android.resource URI built from the package name and
            // resource id.
            Uri notification = Uri.parse("android.resource://" + this.seIMService.getPackageName() + "/" + ringResid);
            // getRingtone can return null for an unusable URI. The resulting exception is caught
            // and only printed, like any other playback failure.
            Ringtone r = RingtoneManager.getRingtone(this.seIMService.getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送文件传输xml消息。
     *
     * @param fileInfo 文件信息
     */
    public void sendFileTransferMessage(final SEIMFileTransferInfo fileInfo) {
        this.sendFileTransferMessage(fileInfo, true);
    }

    /**
     * 发送文件传输消息的具体实现，多了一个是否更新数据库的参数
     *
     * @param fileInfo
     * @param updateToDB
     */
    public void sendFileTransferMessage(final SEIMFileTransferInfo fileInfo, final boolean updateToDB) {
        Log4j.debug("~~~~~~~sendAskForFileTransfer to=" + fileInfo.to+",  updateToDB=" + updateToDB);
        // Every send gets its own thread, so concurrent sends are not ordered relative to each
        // other.
        Thread sendFileTransferMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long messageId = -1;
                if (updateToDB) {
                    messageId = saveFileTransferInfoToDB(fileInfo);
                    Log4j.debug("~~~~~~~ after messageId=" + messageId +"~~~~~~~~");
                }
                try {
                    // Sending waits 300 ms after the row is written. An interrupt is only logged
                    // and the send still happens.
                    Thread.sleep(300);
                } catch (InterruptedException e1) {
                    Log4j.printStackTrace(e1);
                }
                try {
                    org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(fileInfo.to,
                            org.jivesoftware.smack.packet.Message.Type.groupchat);
                    message.setBody("file transfer default content");
                    message.addExtension(new PacketExtension() {
                        @Override
                        public CharSequence toXML() {
                            return fileInfo.toXML();
                        }

                        @Override
                        public String getNamespace() {
                            return "http://wwww.messaging.example/file-transfer";
                        }

                        @Override
                        public String getElementName() {
                            return "file";
                        }
                    });
                    message.addExtension(new PacketExtension() {
                        @Override
                        public CharSequence toXML() {
                            MessageExtraExtension msgExtra = new MessageExtraExtension();
                            // roomtype "0" marks a persistent room and "1" a temporary one, the
                            // same mapping getJoinedRoomsList reads back into isPersistent.
                            msgExtra.roomtype=fileInfo.isPersistent ? "0" : "1";
                            msgExtra.roomName=fileInfo.roomName;
                            return msgExtra.toXML();
                        }

                        @Override
                        public String getNamespace() {
                            return "http://www.messaging.example/message-extra";
                        }

                        @Override
                        public String getElementName() {
                            return "extra";
                        }
                    });
                    seIMService.getXmppConnection().sendPacket(message);
                    Log4j.debug("~~~~~~~ send success ~~~~~~~~");
                    if (updateToDB) {
                        ContentValues errorContentValues = new ContentValues();
                        // cm_sent_status is 1 while sending (set on insert or resend), 0 once
                        // sendPacket returns, and 2 after a lost connection. When updateToDB is
                        // false, messageId stays -1 and no row is touched.
                        errorContentValues.put("cm_sent_status", 0);
                        mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, errorContentValues, "_id=" + messageId, null);

                        // newMesgCount falls back to defaultValue (0) after every status update
                        // and is set only by a successful insert.
                        newMesgCount = defaultValue;
                        Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
                    }
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    if (updateToDB) {
                        Log4j.debug("~~~~userJid=" + fileInfo.to + "  filetransfer message send fail ~~~~error.info=" + e.getLocalizedMessage());
                        ContentValues errorContentValues = new ContentValues();
                        errorContentValues.put("cm_sent_status", 2);
                        mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, errorContentValues, "_id=" + messageId, null);
                        newMesgCount = defaultValue;
                        Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
                    }
                }
            }
        });
        sendFileTransferMessageThread.start();
    }

    /**
     * 保存文件传输信息到数据库。也是依赖于messageId。只有messageId不为空才会去更新数据库
     *
     * @param fileInfo
     */
    private long saveFileTransferInfoToDB(SEIMFileTransferInfo fileInfo) {
        // Stays -1 when fileInfo is null, when the id has no local row, or when the insert or id
        // decoding fails.
        long lastMsgIndex = -1;
        if (fileInfo != null) {
            String msgId = fileInfo.messageId;
            // For an accepted transfer the receiving side's id names the local row, not the
            // sender's messageId.
            if (SEIMFileTransferInfo.Status.accept == fileInfo.status) {
                msgId = fileInfo.messageIdForReceive;
            }
            //如果messageId不为空，则去查询数据库中对应消息是否存在，存在则更新
            if (!TextUtils.isEmpty(msgId)) {
                Log4j.debug("~~~~ messageId is not empty msgId=" + msgId);
                //存在该条消息，进行更新
                if (queryMessageByMessageId(msgId)) {
                    Log4j.debug("~~~~ 原来已经存在该消息 messageId=" + msgId);
                    // A matching msgId is parsed as a number and used directly as the _id in the
                    // selections below, so it must be a plain decimal row id.
                    lastMsgIndex = Long.parseLong(msgId);
                    // Only download updates sizes and status, and only ask with doResend resets
                    // the row to sending. Any other status on an existing row just returns its id.
                    if (SEIMFileTransferInfo.Status.download == fileInfo.status) {
                        ContentValues value = new ContentValues();
                        value.put("cm_sent_status", 1);
                        value.put("file_fileSize", fileInfo.fileSize);
                        value.put("file_thumbnailSize", fileInfo.thumbnailSize);
                        value.put("file_status", fileInfo.status.toString());
                        Log4j.debug("~~~~ test before index=" + msgId);
                        int index = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value, "_id=" + msgId, null);
                        Log4j.debug("~~~~ test before index=" + index);
                        newMesgCount = defaultValue;
                    } else if (SEIMFileTransferInfo.Status.ask == fileInfo.status && fileInfo.doResend) {
                        ContentValues value = new ContentValues();
                        value.put("cm_sent_status", 1);
                        mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value, "_id=" + msgId, null);
                        newMesgCount = defaultValue;
                    }
                } else {
                    Log4j.debug("~~~~ 本地数据库中不存在id为" + msgId + "的消息~~~~");
                }
            } else {//否则去插入
                Log4j.debug("~~~~ 原来不存在该消息 messageId=" + msgId);
                ContentValues value = new ContentValues();
                value.put("cm_category", 32);
                int mimeType = MimeTypeUtil.convertToCmType(fileInfo.mimeType);
                value.put("cm_type", mimeType);
                value.put("cm_direction", 1);
                // These columns hold AESUtil.encryptPassword output rather than plain text.
                // cm_owner and the file columns are stored as given.
                value.put("cm_jid", AESUtil.encryptPassword(fileInfo.to));
                String loginUserName=SEIMSdk.getInstance().getProperty("loginUserName");
                value.put("cm_user_jid", AESUtil.encryptPassword(loginUserName));
                value.put("cm_body", "");
                //新增字段的加入
                if(!TextUtils.isEmpty(fileInfo.extra)) {
                    value.put("extra", AESUtil.encryptPassword(fileInfo.extra));
                }
                if(!TextUtils.isEmpty(fileInfo.friendNickName)) {
                    value.put("friendNickName", AESUtil.encryptPassword(fileInfo.friendNickName));
                }
                if(!TextUtils.isEmpty(fileInfo.roomName)) {
                    value.put("roomName", AESUtil.encryptPassword(fileInfo.roomName));
                }
                value.put("isPersistent",Boolean.toString(fileInfo.isPersistent));

                value.put("cm_owner", loginUserName());
                value.put("cm_status", 0);
                    // The same timestamp goes into sendtime and file_date, so both always match
                    // for an inserted row.
                    String message_date = DateUtil.date2Str(Calendar.getInstance());
                    value.put("sendtime", message_date);
                    value.put("cm_sent_status", 1);
                    value.put("cm_delivery_status", 0);
                    value.put("file_name", fileInfo.name);
                    value.put("file_mimeType", fileInfo.mimeType);
                    value.put("file_fileSize", fileInfo.fileSize);
                    value.put("file_thumbnailSize", fileInfo.thumbnailSize);
                    value.put("file_path", fileInfo.path);
                    value.put("file_fileLocalPath", fileInfo.fileLocalPath);
                    value.put("file_thumbnail_fileLocalPath", fileInfo.thumbnailFileLocalPath);
                    value.put("file_desc", fileInfo.desc);
                    value.put("file_date", message_date);
                    value.put("file_offline", fileInfo.offline);
                    value.put("file_createThumbnail", fileInfo.createThumbnail);
                    value.put("file_status", fileInfo.status.toString());
                    if (!TextUtils.isEmpty(fileInfo.key)) {
                        value.put("file_key", fileInfo.key);
                    }
                    if(!TextUtils.isEmpty(fileInfo.key2)) {
                        value.put("file_key2", fileInfo.key2);
                    }
                    if(!TextUtils.isEmpty(fileInfo.uploadURL)) {
                        value.put("file_uploadURL", fileInfo.uploadURL);
                    }
                    if(!TextUtils.isEmpty(fileInfo.downloadURL)) {
                        value.put("file_downloadURLL", fileInfo.downloadURL);
                    }
                    // For cm_type 2, param_1 and param_2 hold image width and height. For cm_type
                    // 3, param_1 holds voice length. Other types leave both unset.
                    if (mimeType ==2) {
                        value.put("param_1", fileInfo.imgWidth);
                        value.put("param_2", fileInfo.imgHeight);
                    } else if (mimeType ==3) {
                        value.put("param_1", fileInfo.voiceLength);
                    }
                try {
                    Uri uri = mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value);
                    long uriId = ContentUris.parseId(uri);
                    String resString = String.valueOf(uriId);
                    // The provider's insert id packs two numbers into its decimal digits. The
                    // first five digits minus 10000 become newMesgCount, and the rest minus
                    // 100000000 become the row index. For example, id 10003100000042 gives
                    // newMesgCount 3 and lastMsgIndex 42. An id with fewer than six digits makes
                    // substring throw, which the catch absorbs, leaving -1.
                    newMesgCount = Long.parseLong(resString.substring(0, 5)) - 10000;
                    Log4j.debug("~~~~~~  save fileTransfer message newMesgCount=" + newMesgCount);
                    lastMsgIndex = Long.parseLong(resString.substring(5)) - 100000000;
                    //需要更新下消息的id
                    fileInfo.messageId = String.valueOf(lastMsgIndex);

                      Log4j.debug("~~~~~~  save fileTransfer message lastMsgIndex=" + lastMsgIndex);

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }
            }
        }
        return lastMsgIndex;
    }
    public void getJoinedRoomsList(SEIMSdk.SEIMOperationCallback seimOperationCallback) {
        // Each call replaces the stored callback, so with overlapping calls only the last callback
        // is kept.
        this.getJoinedRoomsListCallback = seimOperationCallback;
        Thread getJoinedRoomsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The handler always receives what 16, even after a Smack error. obj is the room
                // list (possibly empty) on success and null when the connection is missing, the
                // service is not enabled, or a call failed.
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what=16;
                try {
                    String loginUserName= SEIMSdk.getInstance().getProperty("loginUserName");
                    String  identityArg=loginUserName+"/"+ SEIMSdk.getConfigInstance().getIdentity();
                    if (seIMService.getXmppConnection() != null) {
                        boolean isServiceEnabled = MultiUserChat.isServiceEnabled(seIMService.getXmppConnection(),identityArg);
                        if(isServiceEnabled) {
                            Collection<String> serviceNameList = MultiUserChat.getServiceNames(seIMService.getXmppConnection());
                            String serviceName = "conference."+ SEIMSdk.getConfigInstance().getIdentity();
                            if (serviceNameList != null&& serviceNameList.size()>0) {
                                // The first discovered conference service wins.
                                // "conference.<identity>" is used only when discovery returns
                                // nothing.
                                serviceName = (String) serviceNameList.toArray()[0];
                            }
                            //打印空行
                            System.out.println(" ");
                            System.out.println(" ");
                            List<SEIMRoomInfo> imRoomInfos=new ArrayList<SEIMRoomInfo>();
                            Log4j.debug("~~~~~~~  serviceName="+serviceName);
                            Collection<HostedRoom> hosterRooms = MultiUserChat.getHostedRooms(seIMService.getXmppConnection(), serviceName);
                            if(hosterRooms!=null&&hosterRooms.size()>0){
                                Log4j.debug("~~~~~~~  服务器上所有的讨论组列表信息 数量=" + hosterRooms.size());
                                System.out.println(" ");
                                for (HostedRoom room : hosterRooms) {
                                    SEIMRoomInfo roomInfo = new SEIMRoomInfo();
                                    Log4j.debug("~~~~~~~  room.getJid=" + room.getJid());
                                    Log4j.debug("~~~~~~~ room.getName=" + room.getName());
                                    roomInfo.roomId=room.getJid();
                                    roomInfo.roomName=room.getName();
                                    saftyJoinDiscussion(room.getJid(), true);
                                    //这里最好请求下服务器，弄了更详细的讨论组信息
                                    RoomInfo2 roomInfo2=null;
                                    if(seIMService.getXmppConnection()!=null&&!TextUtils.isEmpty(room.getJid())) {
                                          roomInfo2 = fetchRoomInfoByRoomId(seIMService.getXmppConnection(), room.getJid());
                                    }
                                    if (roomInfo2!=null) {
                                        roomInfo.subject=roomInfo2.getSubject();
                                        roomInfo.description=roomInfo2.getDescription();
                                        roomInfo.occupantsCount = roomInfo2.getOccupantsCount();
                                        roomInfo.isMembersOnly=roomInfo2.isMembersOnly();
                                        roomInfo.isNonanonymous=roomInfo2.isNonanonymous();
                                        roomInfo.isPasswordProtected = roomInfo2.isPasswordProtected();
                                        Log4j.debug("~~~~~~~ roomInfo.isPersistent="+roomInfo2.isPersistent());
                                        roomInfo.roomType = String.valueOf(roomInfo2.getRoomType());
                                        // Any roomType other than "0" or "1" leaves isPersistent
                                        // unchanged.
                                        if("1".equals(roomInfo.roomType)){
                                            roomInfo.isPersistent=false;
                                        }else if("0".equals(roomInfo.roomType)){
                                            roomInfo.isPersistent=true;
                                        }
                                        roomInfo.roomTime=roomInfo2.getCreateDate();
                                        roomInfo.roomAvatar = roomInfo2.getRoomAvatar();
                                        roomInfo.membersCount = roomInfo2.getRoomMemberCount();

                                        Log4j.debug("~~~~~~~ roomInfo.roomName2=" + roomInfo2.getRoomName());
                                        Log4j.debug("~~~~~~~ roomInfo.subject=" + roomInfo.subject);
                                        Log4j.debug("~~~~~~~ roomInfo.description=" + roomInfo.description);
                                        Log4j.debug("~~~~~~~ roomInfo.occupantsCount=" + roomInfo.occupantsCount);
                                        Log4j.debug("~~~~~~~ roomInfo.isMembersOnly=" + roomInfo.isMembersOnly);
                                        Log4j.debug("~~~~~~~ roomInfo.isNonanonymous=" + roomInfo.isNonanonymous);
                                        Log4j.debug("~~~~~~~ roomInfo.isPasswordProtected=" + roomInfo.isPasswordProtected);
                                        Log4j.debug("~~~~~~~ roomInfo.isPersistent2=" + roomInfo.isPersistent);
                                        Log4j.debug("~~~~~~~ roomInfo.roomType=" + roomInfo.roomType);
                                        Log4j.debug("~~~~~~~ roomInfo.createDate=" + roomInfo.roomTime);
                                        Log4j.debug("~~~~~~~ roomInfo.avatar=" + roomInfo.roomAvatar);
                                        Log4j.debug("~~~~~~~ roomInfo.membersCount=" + roomInfo.membersCount);
                                    }
                                    //重新放入讨论组信息缓存
                                    RoomInfoMemoryCache.getInstance().remove(roomInfo.roomId);
                                    RoomInfoMemoryCache.getInstance().put(roomInfo.roomId,roomInfo);
                                    imRoomInfos.add(roomInfo);
                                }
                            }else {
                                Log4j.debug("~~~~~~~  服务器上暂无任何讨论组列表信息 ~~~~~~~~");
                            }
                            System.out.println(" ");
                            System.out.println(" ");
                            msg.obj=imRoomInfos;
                        }else{
                            /**
                             * 服务器没有开通或者没有部署多人聊天的模块，或者没权限
                             */
                            Log4j.debug("~~~~~~~  当前用户不支持多人聊天协议 ~~~~~~~~~~");
                            msg.obj=null;
                        }
                    }else {
                        Log4j.debug("~~~~~~~  xmppConnection is null");
                        msg.obj=null;
                    }
                } catch (SmackException.NoResponseException e) {
                    Log4j.debug("~~~~~~~ getJoinedRoomsList NoResponseException errorMsg="+e.getLocalizedMessage());

                } catch (XMPPException.XMPPErrorException e) {
                    Log4j.debug("~~~~~~~ getJoinedRoomsList XMPPErrorException errorMsg="+e.getLocalizedMessage());

                } catch (SmackException.NotConnectedException e) {
                    Log4j.debug("~~~~~~~ getJoinedRoomsList NotConnectedException errorMsg="+e.getLocalizedMessage());

                }

                discussionManagerHandler.sendMessage(msg);
            }
        });
        getJoinedRoomsThread.start();
    }

    /**
     * 获取某个房间的详细信息
     * @param connection
     * @param roomId
     * @return
     */
    private RoomInfo2 fetchRoomInfoByRoomId(XMPPConnection connection,String roomId){
        // Returns null on any of the three Smack errors. Callers then keep only the basic room
        // fields.
        RoomInfo2 roomInfo=null;
        try {
            ServiceDiscoveryManager serviceDiscoveryManager = ServiceDiscoveryManager
                    .getInstanceFor(connection);
            DiscoverInfo dInfo = serviceDiscoveryManager.discoverInfo(roomId);
            roomInfo = new RoomInfo2(dInfo);
        } catch (SmackException.NoResponseException e1) {
            e1.printStackTrace();
        } catch (XMPPException.XMPPErrorException e1) {
            e1.printStackTrace();
        } catch (SmackException.NotConnectedException e1) {
            e1.printStackTrace();
        }
        return roomInfo;
    }
    /**
     * 重连成功后，重新加入数据库中保存的所有讨论组
     *
     */
    public void checkJoinAfterReconnected() {
        // Rejoins run on their own thread per call. Any exception, including one from the database
        // query, stops the remaining rejoins silently.
        Thread checkJoinThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log4j.debug("~~~~~~~ reconnection successful , do join discussion check");
                try {
                    List<SEIMRoomInfo> roomInfos = queryDiscussionInfoFromDB();
                    if (roomInfos != null && roomInfos.size() > 0) {
                        for (SEIMRoomInfo roomInfo : roomInfos) {
                            saftyJoinDiscussion(roomInfo.roomId, true);
                        }
                    }
                } catch (Exception ex) {
                }
            }

        });
        checkJoinThread.start();
    }
}
