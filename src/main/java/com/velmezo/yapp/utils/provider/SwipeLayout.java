/*
 * Subclass of SwipeRefreshLayout that adds no behaviour: it has only the code constructor and the
 * attribute-set constructor that layout inflation calls.
 */
package com.velmezo.yapp.utils.provider;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class SwipeLayout extends SwipeRefreshLayout {

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
