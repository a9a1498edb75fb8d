/*
 * Stand-in for the ad SDK's banner view: no ad service is reached. It fetches nothing and shows a
 * plain grey banner of the requested size once an ad is loaded.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
        setVisibility(GONE);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xFF808080);
        setVisibility(VISIBLE);
    }

    public void destroy() {
        setVisibility(GONE);
    }
}
