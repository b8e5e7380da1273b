package com.melrolio.billing;

public class BillingPayment {

    private static int id;

    public static void create() {
        // the payment id is the current time in seconds
        id = (int) (System.currentTimeMillis() / 1000);
    }

    public static int get() {
        return id;
    }
}
