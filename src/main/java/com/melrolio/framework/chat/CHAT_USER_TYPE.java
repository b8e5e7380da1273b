/*
 * Lists user roles, looked up by ordinal from message data: isAdmin groups ADMIN, EXPERT and
 * SUPPORT, while isVip matches only VIP.
 */
package com.melrolio.framework.chat;

public enum CHAT_USER_TYPE
{
    NORMAL, VIP, ADMIN, SUPPORT_LEADER, EXPERT, SUPPORT, DEVELOPER,OBSERVER;
    public boolean isAdmin(){
        switch (this) {
            case ADMIN:
            case EXPERT:
            case SUPPORT:
                return true;
            default:
                return false;
        }
        
    }
    public boolean isVip()
    {
        return this == VIP;
    }

}
