package com.melrolio;

/** R 的 id 调整为非常量
 */
public final class R {
	
	public static final class attr {
	}
	
	public static final class string {
		public static int SNS_LOGIN_CANCEL = 2131361977;
		public static int SNS_LOGIN_SUCCESS = 2131361976;
		public static int SNS_PURCHASE_COMPLETE = 2131361975;
	}
}
