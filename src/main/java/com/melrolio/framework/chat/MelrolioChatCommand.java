package com.melrolio.framework.chat;

/**
 * Command ids passed to the net manager and matched in MelrolioChatEngine.OnDataReceived.
 */
interface MelrolioChatCommand {
    // the following line is chat related command defines
    int REQUEST_CHAT_VERSION = 801;
    int REQUEST_CHAT_DATA = 802;
    int REQUEST_SEND_MESSAGE = 805;
}
