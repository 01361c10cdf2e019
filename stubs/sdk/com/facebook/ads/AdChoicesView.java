// Stand-in for Facebook Audience Network's AdChoicesView: an empty view, taking no room.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    }
}
