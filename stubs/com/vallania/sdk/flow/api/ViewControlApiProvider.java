// Stand-in for the Maticoo ad SDK (an ad service that can't be had): the view control of a showing, which names the
// views a component binds (by their tag) and tells its click listener where each was tapped.
package com.vallania.sdk.flow.api;

import android.view.MotionEvent;
import android.view.View;

public class ViewControlApiProvider {
    public interface ViewControlClickListener {
        void onViewClick(View view, float x, float y);
    }

    private ViewControlClickListener listener;

    /** "init" (with the SDK's view-control config, which the stand-in has no use for) and "setClickListener". */
    public Object invoke(String method, Object arg1, Object arg2, Object arg3, boolean flag, Object arg4) {
        if (method.equals("setClickListener")) listener = (ViewControlClickListener) arg1;
        return null;
    }

    public void bindView(String name, String tag, View view) {
        view.setTag(tag);
        view.setOnTouchListener((touched, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && listener != null) listener.onViewClick(touched, event.getX(), event.getY());
            return true;
        });
    }
}
