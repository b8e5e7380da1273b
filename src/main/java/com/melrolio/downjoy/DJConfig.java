/*
 * Static SDK settings. DJLogin passes the merchant, app, key and sequence values to
 * Downjoy.getInstance and reads the icon flag and the icon location from here.
 */
package com.melrolio.downjoy;

public class DJConfig {
    public static boolean debug = false;

    public static boolean showDownjoyIconAfterLogined = true;

    /**
     * 初始化悬浮按钮的位置
     */
    public static int downjoyIconLocation = 4;

    public static String merchantId = "YOUR_MERCHANT_ID"; // 商户ID
    public static String appID = "YOUR_APP_ID"; // 应用程序ID
    public static String appKey = "YOUR_APP_KEY"; // 秘钥
    public static String paymentKey = "YOUR_PAYMENT_KEY"; // 支付key
    public static String serverSeqNum = "1";
    // 商品名称
    public static String productName = "金币";
}
