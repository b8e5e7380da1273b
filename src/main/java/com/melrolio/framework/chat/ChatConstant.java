/*
 * JSON field names for chat requests and replies, inherited by the chat engine.
 */
package com.melrolio.framework.chat;

interface ChatConstant {
    String CHAT_VERSION_KEY = "ChatVersions";
    String CHAT_CHANNEL_KEY = "GroupName";
    String CHAT_HARBORID_KEY = "HarborID";
    String CHAT_LOCAL_TIME = "LocalTime";
    String CHAT_TO_KEY="To";
}
