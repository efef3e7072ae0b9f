// Stand-in for the full-screen ad screens of the ad networks that LevelPlay's network adapters call (PubMatic
// OpenWrap, Chartboost, Ogury, Smaato), which can't be had: the ad's text (a tap on it is a click) and a ✕ that
// closes it. Its showing is the ad's display; its end (the ✕, or anyone finishing it) is the ad's close.
package adnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FullScreenAdActivity extends Activity {
    /** What the network's ad does as it is shown. */
    public interface Ad {
        String text();

        void displayed();

        void clicked();

        void closed();
    }

    /** The ad that the next activity shows. */
    private static Ad showing;

    private Ad ad;
    private boolean displayed;

    /** Starts the activity showing the ad, from any context, as the networks' SDKs do. */
    public static void show(Context context, Ad ad) {
        showing = ad;
        context.startActivity(new Intent(context, FullScreenAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = showing;
        showing = null;
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(Color.BLACK);
        TextView creative = new TextView(this);
        creative.setText(ad.text());
        creative.setTextColor(Color.WHITE);
        creative.setOnClickListener(v -> ad.clicked());
        screen.addView(creative, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(v -> finish());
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
        ad.closed();
    }
}
