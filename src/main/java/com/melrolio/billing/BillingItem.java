/*
 * Holds a static catalog of purchasable items along with each item's data: SKU, localized title
 * and description, coin and bonus amounts, and price. setItems replaces the whole catalog and then
 * notifies each registered listener. getBySKU and getSKUs scan the current list in order. The
 * title and description getters return the CN text only when isCN holds and that text is
 * non-empty. A price is either given as a number and symbol, which builds the display text, or
 * parsed from display text by trying split points.
 */
package com.melrolio.billing;

import android.text.TextUtils;

import com.melrolio.util.MelrolioUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class BillingItem {

    /**
     * Listeners are kept without duplicates, and addBillingItemListener rejects null with a
     * NullPointerException.
     */
    private static ArrayList<BillingItemListener> listeners = new ArrayList<BillingItemListener>();

    public static void addBillingItemListener(BillingItemListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(BillingItemListener listener) {
        listeners.remove(listener);
    }

    private static void onItemsUpdate() {
        int n = listeners.size();
        if (n == 0) {
            return;
        }
        // Copying into an array lets a listener add or remove listeners during its callback
        // without disturbing the iteration.
        BillingItemListener[] snapshot = listeners.toArray(new BillingItemListener[n]);
        for (BillingItemListener listener : snapshot) {
            listener.onBillingItemsUpdate();
        }
    }

    private static ArrayList<BillingItem> items = new ArrayList<BillingItem>();

    public static void setItems(ArrayList<BillingItem> newItems) {
        // The given list is stored as is, so later changes through the caller's reference or
        // through getItems alter the catalog without notifying listeners.
        items = newItems;
        onItemsUpdate();
    }

    public static ArrayList<BillingItem> getItems() {
        return items;
    }

    /**
     * Returns the first item whose SKU equals sku, or null if none does; sku must be non-null
     * since equals is called on it, while items with a null SKU are simply skipped.
     */
    public static BillingItem getBySKU(String sku) {
        Iterator<BillingItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            BillingItem item = iterator.next();
            if (sku.equals(item.sku)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a new list in catalog order, in which an item with a null SKU contributes a null
     * entry.
     */
    public static ArrayList<String> getSKUs() {
        ArrayList<String> SKUs = new ArrayList<String>();
        for (BillingItem item : items) {
            SKUs.add(item.sku);
        }
        return SKUs;
    }

    private JSONObject info;

    public JSONObject getInfo() {
        return info;
    }

    public void setInfo(JSONObject info) {
        this.info = info;
    }

    private String sku;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    private String title;
    private String title_CN;

    public String getTitle() {
        // Falls back to the default title, which may itself be null, when not in CN mode or when
        // title_CN is null or empty.
        if (MelrolioUtil.isCN() && !TextUtils.isEmpty(title_CN)) {
            return title_CN;
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle_CN(String title_CN) {
        this.title_CN = title_CN;
    }

    private String description;
    private String description_CN;

    public String getDescription() {
        if (MelrolioUtil.isCN() && !TextUtils.isEmpty(description_CN)) {
            return description_CN;
        }
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescription_CN(String description_CN) {
        this.description_CN = description_CN;
    }

    private int icon;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    private int coin;

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    private int bonus;

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    private String tip;

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private double price;
    private String priceSymbol;
    private String priceAndSymbol;

    public double getPrice() {
        return price;
    }

    public String getPriceSymbol() {
        return priceSymbol;
    }

    public String getPriceAndSymbol() {
        return priceAndSymbol;
    }

    public void setPrice(double price, String priceSymbol) {
        this.price = price;
        this.priceSymbol = priceSymbol;
        // For example, price 4.99 with symbol "USD" gives "4.99 USD"; the number uses the default
        // locale, so the decimal separator can differ.
        this.priceAndSymbol = String.format("%1$.2f %2$s", price, priceSymbol);
    }

    /**
     * Changes only the display text, leaving price and priceSymbol as they were.
     */
    public void setPriceAndSymbol(String priceAndSymbol) {
        this.priceAndSymbol = priceAndSymbol;
    }

    /**
     * The input must be non-null and non-empty after trimming, since charAt(0) is read without a
     * check.
     */
    @SuppressWarnings("ConstantConditions")
    public void setPrice(String priceAndSymbol) {
        priceAndSymbol = priceAndSymbol.trim();
        this.priceAndSymbol = priceAndSymbol;
        int n = priceAndSymbol.length();
        char prefix = priceAndSymbol.charAt(0);
        // With a leading digit the symbol is taken as trailing, and split points are tried from
        // the right. For example, with "4.99 USD", i=7 and i=6 fail, and i=5 parses "4.99" with
        // symbol "USD". If no split parses, price keeps its earlier value and priceSymbol holds
        // the last tail tried.
        if (Character.isDigit(prefix)) {
            int i = n - 1;
            while (i > 0) {
                try {
                    priceSymbol = priceAndSymbol.substring(i).trim();
                    price = Double.parseDouble(priceAndSymbol.substring(0, i).trim());
                    break;
                } catch (NumberFormatException e) {
                    i--;
                }
            }
        } else {
            // Otherwise the symbol is taken as leading and split points are tried from the left.
            // For example, "US$ 4.99" fails at i=1 and i=2 and succeeds at i=3 with "US$". A
            // one-character input such as "$" never enters the loop, so price and symbol stay
            // unchanged.
            int i = 1;
            while (i < n) {
                try {
                    priceSymbol = priceAndSymbol.substring(0, i).trim();
                    price = Double.parseDouble(priceAndSymbol.substring(i).trim());
                    break;
                } catch (NumberFormatException e) {
                    i++;
                }
            }
        }
    }
}
