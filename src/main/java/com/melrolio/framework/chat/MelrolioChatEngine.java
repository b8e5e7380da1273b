/*
 * Polls the chat server and keeps recent messages per chat type in memory, capped at 32 per type.
 * start asks for the current message numbers. The reply stores them in
 * MelrolioChatManager.mMessageKeyID and starts a repeating timer, and each tick then asks for
 * messages newer than those numbers unless paused. A reply adds each message whose NO exceeds the
 * stored number and trims each list from the front. It then notifies listeners once for each
 * changed type, and once with all new messages sorted by time. Sending triggers an immediate poll,
 * and a stale newest message restarts the whole cycle.
 */
package com.melrolio.framework.chat;

import com.melrolio.framework.net.MelrolioNetManager;
import com.melrolio.framework.net.IMelrolioNetDelegate;
import com.melrolio.framework.thread.MelrolioTimer;
import com.melrolio.framework.thread.IMelrolioTimeout;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MelrolioChatEngine implements IMelrolioNetDelegate, IMelrolioTimeout, ChatConstant {
    private static MelrolioChatEngine mInstance = null;
    // chat related
    private int mInterval;
    private final MelrolioTimer mTimer;
    /**
     * Read by requestChatData on each tick; volatile makes writes from other threads visible
     * there.
     */
    private volatile boolean paused;
    private final MelrolioNetManager mManager;
    /**
     * One list per CHAT_TYPE, indexed by ordinal; getMessageList and the listeners receive these
     * same list objects.
     */
    private ArrayList<ArrayList<ChatItemEntity>> mMessages = new ArrayList<ArrayList<ChatItemEntity>>();
    /**
     * Index 0 (WORLD) is capped by mMaxWorldChatNum, index 2 (PRIVATE) by mMaxPrivateChatNum, and
     * the others by mMaxMessagePrepage.
     */
    private int mMaxPrivateChatNum, mMaxMessagePrepage, mMaxWorldChatNum;//chat number
    private ArrayList<MelrolioChatManager.IChatDataChangeListener> mChatDataChangeListeners;

    MelrolioChatEngine() {
        // Creating every list up front means get(ordinal) never fails.
        for (int i = 0; i < CHAT_TYPE.COUNT; i++) {
            mMessages.add(new ArrayList<ChatItemEntity>());
        }
        mMaxMessagePrepage = 32; //get the max message number prepage
        mMaxWorldChatNum = 32; //the count of world chat save
        mMaxPrivateChatNum = 32;//the count of private chat save
        mInterval = 8 * 1000; //ms

        // Created here but not started; parseChatVersion calls Run once message numbers are known.
        mTimer = new MelrolioTimer(this, mInterval);

        mManager = MelrolioNetManager.GetInstance();

        mChatDataChangeListeners = new ArrayList<MelrolioChatManager.IChatDataChangeListener>();
    }

    public static MelrolioChatEngine getInstance() {
        if (mInstance == null) {
            mInstance = new MelrolioChatEngine();
        }
        return mInstance;
    }

    @Override
    public void onTimeout(MelrolioTimer t, int n) {
        // poll for new chat data
        requestChatData();
    }

    /**
     * Replies arrive here because postData passes this object as delegate; a send reply is not
     * parsed but triggers a poll so the new message shows soon.
     */
    @Override
    public void OnDataReceived(int command, JSONObject result, JSONObject param) {
        //parse reply data
        switch (command) {
            case MelrolioChatCommand.REQUEST_CHAT_VERSION:
                parseChatVersion(result);
                break;
            case MelrolioChatCommand.REQUEST_CHAT_DATA:
                parseChatInfo(result, param);
                break;
            case MelrolioChatCommand.REQUEST_SEND_MESSAGE:
                requestChatData();
                break;
        }
    }

    private void parseChatVersion(JSONObject result) {
        try {
            if (result != null) {
                // getJSONObject and getInt throw if a key is missing, leaving earlier numbers
                // updated but the timer not started.
                JSONObject chatVersion = result.getJSONObject(CHAT_VERSION_KEY);
                for (int i = 0; i < CHAT_TYPE.COUNT; i++) {
                    // Starting from the server's current numbers means the first poll fetches only
                    // messages after them, not history.
                    MelrolioChatManager.mMessageKeyID[i] = chatVersion.getInt(CHAT_TYPE.KEYS[i]); //world, alliance, private, group chat version
                }

                mTimer.Run();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseChatInfo(final JSONObject result, final JSONObject param) {
        try {
            if (result != null) {
                // local time sent with the request
                long localTime = param.getLong(CHAT_LOCAL_TIME);
                JSONArray chatDataArray;
                JSONObject chatInfo = result.getJSONObject("ChatInfo");
                boolean bRestart = false;
                // Gathers new messages from all types for one combined, time-sorted update.
                ArrayList<ChatItemEntity> latest = new ArrayList<ChatItemEntity>();
                for (int index = 0; index < CHAT_TYPE.COUNT; index++) {
                    chatDataArray = chatInfo.getJSONArray(CHAT_TYPE.KEYS[index]);
                    ArrayList<ChatItemEntity> array = mMessages.get(index);
                    // Only a type that gained messages is notified and checked; its list is
                    // non-empty then. Example: poll at 10:40, newest message at 10:05, 35 minutes
                    // > 30, so restart.
                    if (parseChatData(array, chatDataArray, index, latest)) {
                        for (MelrolioChatManager.IChatDataChangeListener listener : mChatDataChangeListeners) {
                            listener.updateChatView(CHAT_TYPE.values()[index], array);
                        }

                        // restart when the newest message is more than 30 minutes older than local time
                        if (localTime - array.get(array.size() - 1).Time > 30 * 60 * 1000) {
                            bRestart = true;
                        }
                    }
                }
                if (latest.size() > 0) {
                    // Sorts ascending by Time via ChatItemEntity.compareTo.
                    Collections.sort(latest);

                    for (MelrolioChatManager.IChatDataChangeListener listener : mChatDataChangeListeners) {
                        listener.updateLatestChat(latest);
                    }
                }
                // Runs after listeners are notified; restart stops the timer and asks for versions
                // again.
                if (bRestart) {
                    restart();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean parseChatData(ArrayList<ChatItemEntity> messageArray, JSONArray chatDataArray, int index, ArrayList<ChatItemEntity> latest) throws JSONException {
        // Returning here also skips the trimming below.
        if (chatDataArray.length() == 0) { // empty
            return false;
        }

        JSONObject chatData;
        boolean bHasRecord = false; //is refresh message array ok
        CHAT_TYPE chatType = CHAT_TYPE.values()[index];
        ChatItemEntity chatItem;
        for (int i = 0; i < chatDataArray.length(); i++) {
            chatData = chatDataArray.getJSONObject(i);
            // Re-reading the stored number each pass means a message must exceed the previous one
            // in this batch. Example: stored 10, batch NO 11, 12, 11 adds 11 and 12 and drops the
            // last.
            int nNo = MelrolioChatManager.mMessageKeyID[index];
            chatItem = new ChatItemEntity(chatType, chatData);
            if (nNo < chatItem.id) {
                bHasRecord = true;
                MelrolioChatManager.mMessageKeyID[index] = chatItem.id;
                messageArray.add(chatItem);
                latest.add(chatItem);
            }
        }
        int maxPreMessageNum = mMaxMessagePrepage;
        switch (index) {
            case 0:
                maxPreMessageNum = mMaxWorldChatNum;
                break;
            case 2:
                maxPreMessageNum = mMaxPrivateChatNum;
                break;
            default:
                break;
        }
        // Removes the oldest entries first; example: 30 kept plus 5 new is 35 with cap 32, so the
        // first 3 go.
        while (messageArray.size() > maxPreMessageNum) { //make message array count limit
            messageArray.remove(0);
        }
        return bHasRecord;
    }
    //************************************ manager call ***********************************

    public void init() {
        // Clears only the lists; the manager zeroes the message numbers.
        clearAllData();
    }

    public void start() {
        requestChatVersion();
    }

    public void resume() {
        // Only gates requests; the timer keeps ticking while paused.
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        // restart relies on start calling Run again once the version reply arrives.
        mTimer.Recycle();
    }

    private void restart() {
        stop();
        start();
    }

    public void send(String content, CHAT_TYPE chatType) {
        requestSendMessage(content, chatType);
    }

    //******************************* request chat api: refresh call *************************************

    private void requestChatVersion() {
        try {
            JSONObject params = new JSONObject();
            // The channel is sent only once one has been set.
            if (MelrolioChatManager.mLastChatChannel != null) {
                params.put(CHAT_CHANNEL_KEY, MelrolioChatManager.mLastChatChannel);
            }
            params.put(CHAT_HARBORID_KEY, 0);
            postData(MelrolioChatCommand.REQUEST_CHAT_VERSION, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestChatData() {
        // Ticks while paused send nothing, so no reply and no update follows.
        if (paused) {
            return;
        }
        try {
            JSONObject params = new JSONObject();
            if (MelrolioChatManager.mLastChatChannel != null) {
                params.put(CHAT_CHANNEL_KEY, MelrolioChatManager.mLastChatChannel);
            }
            params.put(CHAT_HARBORID_KEY, 0);

            JSONObject chatVersion = new JSONObject();
            for (int i = 0; i < CHAT_TYPE.COUNT; i++) {
                // Sends the last known number per type so the server can return only newer
                // messages.
                chatVersion.put(CHAT_TYPE.KEYS[i], MelrolioChatManager.mMessageKeyID[i]);
            }

            params.put(CHAT_VERSION_KEY, chatVersion);
            // Echoed back as param to parseChatInfo for the 30-minute staleness check.
            long localTime = System.currentTimeMillis();
            params.put(CHAT_LOCAL_TIME, localTime); // sync localTime
            postData(MelrolioChatCommand.REQUEST_CHAT_DATA, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //request send message
    private void requestSendMessage(String message, CHAT_TYPE chatType) {
        try {
            JSONObject params = new JSONObject();
            params.put(CHAT_HARBORID_KEY, 0);
            params.put("Message", message);

            params.put("ChatRoom", chatType.ordinal() + 1); // 1:world,2:alliance,3:private,4:group

            if (chatType == CHAT_TYPE.PRIVATE) {
                params.put(CHAT_TO_KEY, MelrolioChatManager.mLastChatFriend);
            } else if (chatType == CHAT_TYPE.GROUP) {
                // mSendGroupToChannel puts the channel under GroupName; otherwise the same channel
                // goes under To.
                if (MelrolioChatManager.mSendGroupToChannel) {
                    params.put(CHAT_CHANNEL_KEY, MelrolioChatManager.mLastChatChannel);
                } else {
                    params.put(CHAT_TO_KEY, MelrolioChatManager.mLastChatChannel);
                }
            }
            postData(MelrolioChatCommand.REQUEST_SEND_MESSAGE, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //**************************************** tool ******************************************

    private void postData(int command, JSONObject params) {
        postData(command, params, true);
    }

    private void postData(int command, JSONObject params, boolean returnOnMainThread) {
        mManager.PostRequest(command, params, this, true, 0, returnOnMainThread, MelrolioNetManager.NET_MODE_HTTP, -1);
    }

    //**************************************** get/set call ***********************************************

    public void clearAllData() {
        for (ArrayList<ChatItemEntity> messageList : mMessages) {
            messageList.clear();
        }
    }

    public ArrayList<ChatItemEntity> getMessageList(CHAT_TYPE type) {
        // Returns the live list, so later polls change what callers hold.
        return mMessages.get(type.ordinal());
    }

    public void setInterval(int nInterval) {
        // Also writes the timer's own interval field so the new value reaches the running timer.
        mTimer.mInterval = mInterval = nInterval;
    }

    public void addChatDataChangeListener(MelrolioChatManager.IChatDataChangeListener listener) {
        mChatDataChangeListeners.add(listener);
    }

    public void removeChatDataChangeListener(MelrolioChatManager.IChatDataChangeListener listener) {
        mChatDataChangeListeners.remove(listener);
    }
}
