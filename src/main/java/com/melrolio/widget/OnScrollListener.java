/*
 * Abstract base offering three no-op scroll callbacks, so subclasses override only the stages they
 * need.
 */
package com.melrolio.widget;

import android.view.View;

public abstract class OnScrollListener {

    protected void onScrollStart(View personalView, int startX, int startY){

    }

    protected void onScroll(View personalView){

    }

    protected void onScrollEnd(View personalView){

    }
}
