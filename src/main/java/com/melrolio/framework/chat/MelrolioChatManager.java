/*
 * Public entry point to chat. It forwards lifecycle, sending and listener calls to the engine
 * singleton, and it holds static state the engine reads when it builds requests: the last message
 * number per type, the current channel, the group-send mode and the private chat friend. start
 * begins polling, pause and resume gate the polls, and stop clears data and ends the timer. The
 * channel and friend should be set before sending to those types.
 */
package com.melrolio.framework.chat;

import java.util.ArrayList;

public class MelrolioChatManager {
    private MelrolioChatEngine mChatEngine = null;

    /**
     * Indexed by CHAT_TYPE ordinal; zeroed by clearAllData, then filled from the version reply and
     * raised as messages arrive.
     */
    static int[] mMessageKeyID = new int[CHAT_TYPE.COUNT];  //latest message number per chat type
    private static MelrolioChatManager mInstance = null;
    //to get group detail
    static String mLastChatChannel = null;
    static boolean mSendGroupToChannel = false;
    static String mLastChatFriend = null;

    private MelrolioChatManager() {
        mChatEngine = MelrolioChatEngine.getInstance();
    }

    public static MelrolioChatManager getInstance() {
        if (mInstance == null) {
            // The engine's lists are cleared before the first manager exists.
            MelrolioChatEngine.getInstance().init(); //set default
            mInstance = new MelrolioChatManager();
        }
        return mInstance;
    }

    public void start() {
        // Zeroing first lets the version reply set fresh numbers and drops old lists.
        clearAllData();
        mChatEngine.start();
    }

    public void resume() {
        mChatEngine.resume();
    }

    public void pause() {
        mChatEngine.pause();
    }

    public void send(String content, CHAT_TYPE chatType) {
        mChatEngine.send(content, chatType);
    }

    public void stop() {
        clearAllData();
        mChatEngine.stop();
    }

    /*************************************** public data **********************************/

    private void clearAllData() {
        // The four fixed indexes match CHAT_TYPE.COUNT of 4.
        mMessageKeyID[0] = 0;
        mMessageKeyID[1] = 0;
        mMessageKeyID[2] = 0;
        mMessageKeyID[3] = 0;
        mChatEngine.clearAllData();
    }

    public ArrayList<ChatItemEntity> getMessageList(CHAT_TYPE type) {
        return mChatEngine.getMessageList(type);
    }

    public void setChatEngineInterval(int nInterval) {
        mChatEngine.setInterval(nInterval);
    }

    public void setChatChannel(String chatChannel) {
        // Only a new or first channel sets the flag to true; setting the same channel again leaves
        // it unchanged.
        if (mLastChatChannel == null || !mLastChatChannel.equals(chatChannel)) {
            mLastChatChannel = chatChannel;
            mSendGroupToChannel = true; //marks group messages as sent to the channel
        }
    }

    public void setChatFriend(String friend) {
        mLastChatFriend = friend;
    }

    public interface IChatDataChangeListener {
        public void updateChatView(final CHAT_TYPE index, final ArrayList<ChatItemEntity> messages);

        public void updateLatestChat(final ArrayList<ChatItemEntity> latest);
    }

    public void addChatDataChangeListener(IChatDataChangeListener listener) {
        mChatEngine.addChatDataChangeListener(listener);
    }

    public void removeChatDataChangeListener(IChatDataChangeListener listener) {
        mChatEngine.removeChatDataChangeListener(listener);
    }
}
