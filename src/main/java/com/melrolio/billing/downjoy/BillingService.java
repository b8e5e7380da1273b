/*
 * Downjoy payment backend for the billing framework. doOrder builds an order serial and an
 * extra-info string and opens the SDK payment dialog for the item. It turns the dialog's status
 * into a result code for payResult: 0 for paid, 1 for failed, 2 for cancelled. isSuccess counts
 * only 0 as success, and getMessage picks one of its two messages from that test.
 */
package com.melrolio.billing.downjoy;

import android.app.Activity;
import android.content.Intent;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.melrolio.billing.BillingItem;
import com.melrolio.billing.BillingListener;
import com.melrolio.framework.net.MelrolioNetManager;
import com.melrolio.framework.util.MelrolioLog;

import java.util.UUID;

public class BillingService extends com.melrolio.billing.BillingService {

    @Override
    public final String getMessage(int result) {
        return isSuccess(result) ? "购买完成" : "购买失败";
    }

    @Override
    public final boolean isSuccess(int result) {
        return result == 0;
    }

    @Override
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return super.handleActivityResult(requestCode, resultCode, data);
    }


    @Override
    public final String showPurchaseList(Activity act) {
        return super.showPurchaseList(act);
    }


    @Override
    protected final void doOrder(Activity activity, BillingItem item, BillingListener listener) {
        // The serial is a random UUID with its hyphens removed, so 36 characters become 32 hex
        // digits; here it only goes into the log line.
        UUID uuid = UUID.randomUUID();
        String cooOrderSerial = uuid.toString();
        cooOrderSerial = cooOrderSerial.replace("-", "");
        // The price is cast to float for openPaymentDialog, so an item priced 6 is sent as 6.0.
        float money = (float) item.getPrice();
        // 附加信息：{商品ID}-{用户ID}
        String extInfo = item.getId() + "-" + MelrolioNetManager.GetInstance().GetUIDForSocket();
        MelrolioLog.i("orderID:" + cooOrderSerial + ", amount:" + money + ", extInfo:" + extInfo);
        Downjoy downjoy = Downjoy.getInstance();
        // If getInstance returns null, no dialog opens and payResult is not called for this order.
        if (downjoy != null) {
            downjoy.openPaymentDialog(activity, money, item.getTitle(), item.getDescription(),
                    extInfo, "", "", new CallbackListener<String>() {

                        @Override
                        public void callback(int status, String data) {
                            // Only statuses 2000, 2001 and 2002 produce a result; any other status
                            // is dropped and payResult is not called.
                            switch (status) {
                            case 2000:
                                MelrolioLog.i("支付成功:"+data);
                                payResult(0);
                                break;
                            case 2001:
                                MelrolioLog.i("支付失败:"+data);
                                payResult(1);
                                break;
                            case 2002:
                                MelrolioLog.i("取消支付");
                                payResult(2);
                                break;
                            default:
                                break;
                            }

                        }
                    });
        }
    }
}
