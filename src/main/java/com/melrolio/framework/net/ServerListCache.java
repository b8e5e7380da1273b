/*
 * Keeps a real and a fake server list in memory and in SharedPreferences, each with a one-day
 * expiry. init must run first because every storage call uses the saved context. get returns the
 * value cached at call time and starts a refresh of each list that is empty or expired. The
 * refresh callback stores the reply when it contains ServerList and resets that list's expiry.
 */
package com.melrolio.framework.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

class ServerListCache {
  /**
   * One day in milliseconds: 86,400,000.
   */
  private static final long DAY = 24 * 60 * 60 * 1000;
  private static Context ctx;
  /**
   * Volatile because the request callback writes these values while get reads them.
   */
  private static volatile long mExpireTime;
  private static volatile long mFakeExpireTime;
  private static volatile String mServerList;
  private static volatile String mFakeServerList;
  
  /**
   * Only the first call stores the application context and loads saved values; later calls do
   * nothing.
   */
  static void init(Context ctx) {
    if (ServerListCache.ctx == null) {
      ServerListCache.ctx = ctx.getApplicationContext();
      load();
    }
  }
  
  private static SharedPreferences getData() {
    return ctx.getSharedPreferences("ServerList", Context.MODE_PRIVATE);
  }
  
  private static void load() {
    SharedPreferences sp = getData();
    mExpireTime = sp.getLong("ExpireTime", 0);
    mFakeExpireTime = sp.getLong("FakeExpireTime", 0);
    mServerList = sp.getString("ServerList", null);
    mFakeServerList = sp.getString("FakeServerList", null);
  }
  
  /**
   * Stores the whole reply JSON as text, not just its ServerList field, and uses commit so the
   * write finishes before returning.
   */
  private static void set(boolean isFake, String serverList) {
    SharedPreferences.Editor e = getData().edit();
    if (isFake) {
      mFakeExpireTime = System.currentTimeMillis() + DAY;
      e.putLong("FakeExpireTime", mFakeExpireTime);
      mFakeServerList = serverList;
      e.putString("FakeServerList", serverList);
    } else {
      mExpireTime = System.currentTimeMillis() + DAY;
      e.putLong("ExpireTime", mExpireTime);
      mServerList = serverList;
      e.putString("ServerList", serverList);
    }
    e.commit();
  }
  
  /**
   * Reads the value before requesting, so a call with an empty cache returns null and only later
   * calls see the refreshed list. Both lists are checked whichever one is asked for.
   */
  static String get(boolean isFake) {
    String serverList = isFake ? mFakeServerList : mServerList;
    requestServerList(true);
    requestServerList(false);
    return serverList;
  }
  
  private static void requestServerList(final boolean isFake) {
    String serverList = isFake ? mFakeServerList : mServerList;
    long expireTime = isFake ? mFakeExpireTime : mExpireTime;
    // A saved expiry of 0, the default before any store, always counts as expired.
    if (TextUtils.isEmpty(serverList) || expireTime <= System.currentTimeMillis()) {
      MelrolioNetManager.GetInstance().requestServerList(isFake, new IMelrolioNetDelegate() {
        @Override
        public void OnDataReceived(int command, JSONObject result, JSONObject param) {
          if (result != null && result.has("ServerList")) {
            set(isFake, result.toString());
          }
        }
      });
    }
  }
}
