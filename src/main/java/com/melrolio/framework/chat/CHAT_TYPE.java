/*
 * Lists the four chat channels, each holding the key string used in server JSON, and caches those
 * keys in ordinal order in KEYS.
 */
package com.melrolio.framework.chat;

public enum CHAT_TYPE{
	WORLD("Chat1"),
	ALLIANCE("Chat2"),
	PRIVATE("Chat3"),
	GROUP("Chat4");
	public static final int COUNT = values().length;
	public static final String KEYS[] = new String[COUNT];
	static{
		for(int i=0;i<COUNT;++i)
		{
			KEYS[i] = values()[i].key;
		}
	}
	
	public static CHAT_TYPE valueOf( int i){
		return values()[i];
	}
    public final  String key;
     CHAT_TYPE(String key){
       this.key = key;
    }
}
