// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.adview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.applovin.mediation.ads.MaxFullscreenAd;

/** MAX's full-screen activity: the ad's title (a tap is a click) and a ✕ that closes it. */
public class AppLovinFullscreenActivity extends Activity {
    /** The ad that the next activity shows. */
    public static MaxFullscreenAd showing;

    private MaxFullscreenAd ad;
    private boolean displayed, closedByUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = showing;
        showing = null;
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(Color.BLACK);
        TextView creative = new TextView(this);
        creative.setText(ad.title());
        creative.setTextColor(Color.WHITE);
        creative.setOnClickListener(v -> ad.clicked());
        screen.addView(creative, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(v -> {
            closedByUser = true;
            finish();
        });
        screen.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        setContentView(screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (displayed) return;
        displayed = true;
        ad.displayed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ad.hidden(closedByUser);
    }
}
