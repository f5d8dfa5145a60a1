/*
 * Caches the logged-in user's roster groups by key and, as they are read out, refreshes each
 * member from the presence and vCard caches. getRosterEntries returns the groups, and
 * getAllContactList flattens their members into one list. Both take a snapshot of the keys first
 * and run refillData on every group they return. refillData changes the cached SEIMUserInfo
 * objects in place and recounts each group's online members.
 */
package com.solveren.im.cache.memory;

import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.entry.SEIMGroup;
import com.solveren.im.entry.SEIMPresence;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RosterMemoryCache implements MemoryCacheAware<String, SEIMGroup> {
    private Map<String, SEIMGroup> rosterMap = Collections
            .synchronizedMap(new HashMap<String, SEIMGroup>());
    private static RosterMemoryCache rosterMemoryCache = new RosterMemoryCache();

    public synchronized static RosterMemoryCache getInstance() {
        return rosterMemoryCache;
    }

    /**
     * 获取登录人群组
     */
    public synchronized List<SEIMGroup> getRosterEntries() {
        // Stays null when the cache is empty, so callers get null rather than an empty list.
        List<SEIMGroup> list = null;
        Collection<String> groupNames = keys();
        if (groupNames != null && groupNames.size() > 0) {
            list = new ArrayList<SEIMGroup>();
            for (String s : groupNames) {
                SEIMGroup group = rosterMap.get(s);
                if (group != null) {
                    refillData(group);
                    list.add(group);
                } else {
                    // A key that holds null, or whose group was removed after the key snapshot was
                    // taken, is logged and skipped.
                    Log4j.debug("~~~~~~~RosterCache userInfo is null  key=" + s);
                }
            }
        }
        return list;
    }

    /**
     * 获取所有联系人
     */
    public synchronized List<SEIMUserInfo> getAllContactList() {
        // Always returns a list, which is empty when there are no groups. Groups with null
        // userInfos are skipped, and a user listed in two groups appears twice.
        List<SEIMUserInfo> list = new ArrayList<SEIMUserInfo>();
        Collection<String> groupNames = keys();
        if (groupNames != null && groupNames.size() > 0) {
            for (String s : groupNames) {
                SEIMGroup group = rosterMap.get(s);
                if (group != null && group.userInfos != null) {
                    refillData(group);
                    list.addAll(group.userInfos);
                }
            }
        }
        return list;
    }

    /**
     * 填充数据
     */
    public void refillData(SEIMGroup entry) {
        // A null entry or an empty member list returns without touching onlineUserCount, so a
        // group that has become empty keeps its previous count.
        if (entry != null) {
            List<SEIMUserInfo> imUserInfoList = entry.userInfos;
            if (imUserInfoList != null && imUserInfoList.size() > 0) {
                int onLineCount = 0;
                for (SEIMUserInfo userInfo : imUserInfoList) {
                    SEIMPresence presence = PresenceMemoryCache.getInstance().get(userInfo.userJid);
                    // With no cached presence, the user is reset to unavailable with an empty mode
                    // and identity name. A cached presence other than available copies only the
                    // presence string and leaves mode and identityName as they were. Available
                    // also copies the mode (an empty mode becomes available) and the identity
                    // name, and counts the user as online.
                    if (presence != null) {
                        userInfo.presence = presence.presence;
                        if ("available".equals(presence.presence)) {
                            onLineCount++;
                            userInfo.mode = presence.mode;
                            if (TextUtils.isEmpty(userInfo.mode)) {
                                userInfo.mode = "available";
                            }
                            userInfo.identityName = presence.identityName;
                        }
                    } else {
                        userInfo.presence = "unavailable";
                        userInfo.mode = "";
                        userInfo.identityName = "";
                    }
                    SEIMVCard vCard = VCardMemoryCache.getInstance().get(userInfo.userJid);
                    if (vCard != null) {
                        userInfo.imVCard = vCard;
                        // The remark name wins when it is set; otherwise nickName is used, then
                        // firstName, and if both are empty userName is left unchanged.
                        if (TextUtils.isEmpty(userInfo.remarkName)) {
                            if (!TextUtils.isEmpty(vCard.nickName)) {
                                userInfo.userName = vCard.nickName;
                            } else if (!TextUtils.isEmpty(vCard.firstName)) {
                                userInfo.userName = vCard.firstName;
                            }
                        }
                    }
                }
                // For example, member A cached as available, B cached with another presence and C
                // with no cached presence give onlineUserCount 1.
                entry.onlineUserCount = onLineCount;
            }
        }

    }

    @Override
    public boolean put(String key, SEIMGroup value) {
        rosterMap.put(key, value);
        return true;
    }

    @Override
    public SEIMGroup get(String key) {
        return rosterMap.get(key);
    }

    @Override
    public void remove(String key) {
        if (rosterMap.containsKey(key)) {
            rosterMap.remove(key);
        }
    }

    @Override
    public Collection<String> keys() {
        synchronized (rosterMap) {
            return new HashSet<String>(rosterMap.keySet());
        }
    }

    @Override
    public void clear() {
        rosterMap.clear();
    }
}
