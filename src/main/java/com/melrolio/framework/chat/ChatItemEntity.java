package com.melrolio.framework.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single chat message. For private chats the user fields describe the "To" side,
 * otherwise the "From" side.
 *
 * @see CHAT_USER_TYPE
 */
public final class ChatItemEntity implements Comparable<ChatItemEntity> {

    /* get infos by names */
    public final JSONObject info; // user info JSONObject
    public final String user;     // get by key "From" or "To"
    public final CHAT_TYPE type;  // chat type
    public final boolean isMyself;
    public final long Time;
    public final int id;
    public final String content;
    public final JSONObject originalJson;
    public final CHAT_USER_TYPE userType;
    public final String PR;

    /**
     * Adds "type" (the ordinal) to the passed JSON, so the caller's object is modified and
     * originalJson carries the chat type. Missing fields fall back to defaults instead of
     * throwing.
     */
    ChatItemEntity(final CHAT_TYPE type, final JSONObject json) {
        this.type = type;

        originalJson = json;
        try {
            originalJson.put("type", type.ordinal());
        } catch (JSONException e) {
        }

        content = json.optString("Data", ""); //chat content
        // Server time is in seconds. For example, 90 becomes 90000 ms.
        Time = json.optLong("Time") * 1000; //time in millisecond

        // Only the value 1 counts. A missing or other value means false.
        isMyself = json.optInt("Myself") == 1; // 1 means from myself.

        // Private chats take the "2" fields (the recipient); every other type takes the "1" fields
        // (the sender).
        if (type == CHAT_TYPE.PRIVATE) {
            // to user
            PR = json.optString("PR2");
            userType = userTypeOf(json.optInt("ST2"));
            info = json.optJSONObject("Info2");
            user = json.optString(ChatConstant.CHAT_TO_KEY);
        } else {
            // from user
            PR = json.optString("PR1");
            userType = userTypeOf(json.optInt("ST1"));
            info = json.optJSONObject("Info1");
            user = json.optString("From");
        }

        // A missing "NO" gives 0, which is never above a known number of 0 or more, so such items
        // are never stored.
        id = json.optInt("NO"); // message number, compared with the latest known one
    }

    /**
     * Unknown or negative codes fall back to NORMAL. For example, 9 gives NORMAL, since there are
     * eight constants.
     */
    private static CHAT_USER_TYPE userTypeOf(final int ordinal) {
        final CHAT_USER_TYPE[] types = CHAT_USER_TYPE.values();
        return (ordinal >= 0 && ordinal < types.length) ? types[ordinal] : CHAT_USER_TYPE.NORMAL;
    }

    @Override
    public int compareTo(ChatItemEntity another) { // ordered by time
        // Compares by sign instead of casting the long difference to int, which could give the
        // wrong sign for large gaps. Equal times compare as 0.
        long diff = this.Time - another.Time;
        return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
    }
}
