/*
 * Shows an end card screen inside the ad activity. start reads the activity, ad response and
 * broadcast id from the flow context, inflates a portrait or landscape layout, emits the one-time
 * show event, binds click handling, starts a countdown and fills in text and images. The countdown
 * runs on a main-looper Handler and ticks once per second. When it reaches zero it reveals the
 * close view and lets back presses close the card. The close button and an enabled back press both
 * send close tracking and tell the flow callback to finish; releaseResources then clears the
 * handler. Clicks go through trackingClick, which forwards FlowEvents to the flow callback and may
 * later produce click tracking from a returned ApiResult.
 */
package com.vallania.sdk.flow.components;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.api.ViewControlApiProvider;
import com.vallania.sdk.flow.callback.ImageLoadCallback;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.EventCallback;
import com.vallania.sdk.flow.model.FlowEvent;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackingEventManager;
import com.vallania.sdk.utils.ClickHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * endcard1_display 场景组件
 */
@SceneComponent("endcard1_display")
public class EndCardComponent extends BaseViewComponent implements ViewControlApiProvider.ViewControlClickListener, AdActivityLifecycleReceiver.Listener{

    /**
     * Created in start and nulled by releaseResources. Once it is null, the countdown can no
     * longer reschedule itself.
     */
    public Handler mainHandler;
    public FlowCallback flowCallback;
    /**
     * Kept in a field so releaseResources can remove it from the handler's queue.
     */
    public Runnable countDownRunnable;
    /**
     * Seconds left before closing is allowed. It is read from the ad response and drops by one per
     * tick.
     */
    public int countdown;
    public AdActivity activity;
    /**
     * Stays false while the countdown runs. onBackPressed closes the card only once this is true.
     */
    public boolean backPressEnabled = false;
    public AdActivityLifecycleReceiver lifecycleReceiver;
    /**
     * Stays -1 until start reads "broadcast_id" from the context. The lifecycle receiver is built
     * with this id.
     */
    public long broadcastId =-1;
    /**
     * Found in registerControlView and made visible only when the countdown reaches zero.
     */
    public View closeView;
    /**
     * Same object as componentConfig. It is attached as "config" to every FlowEvent this component
     * sends.
     */
    public JSONObject config;
    public FlowContext context;


    @Override
    public final void onCreate() {
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onDestroy() {
        // Clears the handler first, then unregisters the receiver. Nulling the receiver lets a
        // later start register a new one.
        releaseResources();
        if(lifecycleReceiver!=null){
            lifecycleReceiver.unregister(lifecycleReceiver);
            lifecycleReceiver = null;
        }

    }

    @Override
    public final void onResume() {

    }

    @Override
    public final void onPause() {
        // A pause that does not finish the activity keeps the countdown running.
        if(activity!=null && activity.isFinishing()){
            releaseResources();
        }
    }

    @Override
    public final void onStop() {

    }

    @Override
    public final boolean onBackPressed() {
        // While the countdown runs, back presses do nothing. The method returns false whether or
        // not it closed the card.
        try {
            if (backPressEnabled) {
                releaseResources();
                trackClose("back_press");
                // If start never ran, flowCallback is null. The resulting exception is caught and
                // logged, but only after close tracking has been sent.
                flowCallback.onFinish();
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] handleBackPressed Failed: "+e);
        }
        return false;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * 释放资源
     */
    public final void releaseResources() {
        try {
            if (mainHandler != null) {
                if (countDownRunnable != null) {
                    // Removes the stored tick by reference, then drops any other queued callbacks
                    // or messages on the same handler.
                    mainHandler.removeCallbacks(countDownRunnable);
                    countDownRunnable = null;
                }
                mainHandler.removeCallbacksAndMessages(null);
            }

            // Can be called more than once: after the first call the handler is null and the
            // handler block is skipped.
            mainHandler = null;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] releaseSource end!");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] releaseSource failed:" + e);
        }
    }

    public final void sendAdClick() {
        // Tracking below runs even if the event-bus emit throws, because the emit has its own try
        // block.
        try {
            // 通知广告点击事件
            context.eventBus.emit("adClick", null);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] Failed send ad click: "+e);
        }

        TrackingEventManager trackingEventManager = TrackingEventManager.getInstance();
        // Records the current wall-clock time so the click start can be timed.
        TrackEvent event = new TrackEvent("click_start",context).put("click_start_time", System.currentTimeMillis());
        trackingEventManager.track(event);
    }

    @Override
    public final void start(FlowContext flowContext, FlowCallback callback, JSONObject configJson) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] start");
            // Keeps the config under both fields so it is reachable as componentConfig and as
            // config.
            this.componentConfig = configJson;
            this.config = configJson;
            this.context = flowContext;
            flowCallback = callback;
            // Bound to the main looper, so countdown ticks run on the UI thread and may change
            // closeView.
            mainHandler = new Handler(Looper.getMainLooper());

            //获取Activity
            AdActivity adActivity = (AdActivity) context.get("activity");
            // A missing or wrongly typed activity ends up in the outer catch, which reports
            // failure 30102 with the exception message.
            if (null == adActivity) {
                throw new Exception("AdActivity not found or already destroyed");
            }
            activity = adActivity;
            // 读取服务响应数据
            AdResponse adResponse = (AdResponse) context.get("show_ad");
            activity.currentComponent = this;
            // Unboxing into a long throws if "broadcast_id" is absent. The outer catch then
            // reports the whole start as failed.
            broadcastId = (Long) context.get("broadcast_id");

            // The receiver is only created when none exists, so a repeated start on the same
            // instance does not register twice.
            if(lifecycleReceiver ==null) {
                 lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
                lifecycleReceiver.register(lifecycleReceiver,activity.getApplicationContext());

            }

            ViewGroup viewGroup = adActivity.container;
            //清空layout
            viewGroup.removeAllViews();


            // With no ad response the container stays empty, no countdown starts, and start
            // reports nothing back.
            if (adResponse != null) {
                // 构建布局并设置内容
                countdown = adResponse.getCountdown();

                View adView;
                // ort 1 picks the portrait layout and 2 the landscape layout. Any other value,
                // such as 0, falls back to portrait.
                int ort = adResponse.getOrt();
                if((ort == 1)){
                    //竖屏UI
                    adView= adActivity.getLayoutInflater().inflate(R.layout.activity_zm_end_card1, null);
                } else if(ort== 2){
                    //横屏UI
                    adView= adActivity.getLayoutInflater().inflate(R.layout.activity_zm_end_card1_land_scape, null);
                }else{
                    adView= adActivity.getLayoutInflater().inflate(R.layout.activity_zm_end_card1, null);

                }

                viewGroup.addView(adView);

                //发送endcard展示事件
                try {
                    // The flag lives on the activity, so onEndCardShow fires once per activity. It
                    // is set after the emit, so if the emit throws, a later start tries again.
                    if (!activity.endCardShown) {
                        context.put("endcard_type",1);
                        this.context.eventBus.emit("onEndCardShow", null);
                        //标记endcard曝光
                        activity.endCardShown = true;
                    }
                }catch(Exception e){
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] Failed send show endcard: "+e);
                }

                //发送曝光事件
                TrackingApiProvider.invoke("trackEndCardImpression",flowContext);

                //绑定关闭按钮区域的点击事件
                registerControlView(adView);
                //启动倒计时
                try {
                    // Example with countdown 3: the first run sets it to 2 and schedules the next
                    // tick. The tick at 1s sets 1, the tick at 2s sets 0, and the tick at 3s sees
                    // 0 and shows close. A countdown of zero or less shows close at once.
                    countDownRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (countdown <= 0) {
                                    //倒计时结束
                                    backPressEnabled = true;
                                    // backPressEnabled is set first. If closeView is null, the
                                    // exception is caught here, yet back presses can already close
                                    // the card.
                                    closeView.setVisibility(View.VISIBLE);
                                } else {
                                    countdown -= 1; // 每次执行减少1
                                    mainHandler.postDelayed(this, 1000); // 每秒执行一次
                                    // Held false on every tick until the count reaches zero.
                                    backPressEnabled = false;
                                }
                            }catch(Exception e0){
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] countDownRunnable Failed: "+e0);
                            }
                        }
                    };
                    // The first tick runs synchronously on the calling thread. Later ticks come
                    // from the handler.
                    countDownRunnable.run();
                }catch(Exception e){
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent]  assembleCountDownRunnable Failed: "+e);
                }

                // Runs after the countdown has started, so a failure while filling content does
                // not stop the countdown.
                assembleEndCardInfo(adResponse,adView);
            }
        } catch (Exception e) {
            // Clears any scheduled tick before reporting failure, so a half-built card does not
            // keep counting down.
            releaseResources();;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to display endcard", e);

            // This is the only place in start that reports a result. Success is not reported back
            // from here.
            reportResult(callback, false, ComponentError.createCustomInternalMsg(30102,"Failed to display endcard "+e.getMessage()),flowContext);
        }
    }

    /************************************绑定viewcontrol视图****************************************************/
    /**
     * 绑定点击事件
     */
    public final void registerControlView(View adView) {
        try {
            // View control setup only happens when the context provides a provider. Without one,
            // only the close button gets bound.
            if (context != null && context.get("view_control") != null) {
                Object provider =  context.get("view_control");
                ViewControlApiProvider viewController = (ViewControlApiProvider) provider;

                // 初始化视图控制
                viewController.invoke("init",
                        AdFlowConfig.getInstance().getViewControlConfig(),
                        null,
                        null,
                        false, null);

                // 设置点击回调
                viewController.invoke("setClickListener",
                        this,
                        null,
                        null,
                        false, null);

                //绑定视图
                viewController.bindView("brandView","brandView",adView.findViewById(R.id.ed_ad_icon));
            }

            //绑定关闭按钮区域的点击事件
            closeView = adView.findViewById(R.id.ad_close);
            // If any view-control call above throws, control jumps to the catch and skips this
            // binding, leaving closeView null.
            closeView.setOnClickListener(this::onCloseClicked);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] registerControlView Failed: " + e);
        }
    }

    /**
     * view触摸坐标点击事件
     */
    @Override
    public final void onViewClick(View clickView,float clickX,float clickY) {

        try {
            // Views without a tag are ignored. The tag's string form picks the action, and only
            // "brandView" is handled.
            if(clickView==null || clickView.getTag() == null){
                return;
            }
            //获取当前点击的视图
            String clickViewName = String.valueOf(clickView.getTag());
            //判断点击视图类型
            switch (clickViewName) {
                case "brandView":
                    //点击广告Icon区域
                    ClickHandler.handleClick(context);

                    // This click type is forwarded without a result callback, so it never leads to
                    // the click tracking in trackingClickFinal.
                    trackingClick("maticoo_choice_click");
                    break;
            }

        }catch(Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [EndCardComponent] onViewClick Failed: "+e);
        }

    }

    /**
     * 关闭按钮事件
     */
    public final void onCloseClicked(View view) {
        //上报关闭
        trackClose("button_click");
        // 通知流程回调
        if(flowCallback!=null){
            // The config is attached so the flow can tell which component closed. The finish
            // follows right after the event.
            FlowEvent event = new FlowEvent();
            event.name="endcard_close";
            event.params.put("config",config);
            flowCallback.onEvent(event);
            flowCallback.onFinish();
        }
        // Runs even without a flow callback, so the countdown handler is always cleared on a close
        // click.
        releaseResources();

    }

    /************************************上报事件****************************************************/
    /**
     * 上报关闭事件
     */
    public final void trackClose(String closeType){
        //上报事件
        Boolean isReward = null;
        if(context!=null) {
             // A missing flag or any value other than true is reported as is_rewarded false.
             isReward = (Boolean) context.get("reward_available");
        }
        TrackingEventManager event= TrackingEventManager.getInstance();
        TrackEvent closeEvent = new TrackEvent("close",context)
                .put("close_type",closeType)
                .put("is_rewarded", isReward!=null && isReward);
        event.track(closeEvent);
    }

    public final void trackingClick(String clickType){
        try {
            // The choice click is forwarded as a bare event and returns early. Other types attach
            // a callback so the flow's result can produce click tracking.
            if(clickType.equals("maticoo_choice_click")){
                if(flowCallback!=null){
                    FlowEvent event = new FlowEvent();
                    event.name=clickType;
                    event.params.put("config",config);
                    flowCallback.onEvent(event);

                }
                return;
            }

            if(flowCallback!=null){
                FlowEvent event = new FlowEvent();
                event.name=clickType;
                event.params.put("config",config);
                event.callback=new EventCallback() {
                    @Override
                    public void onResult(String action, Object data) {
                        // The action string is ignored. Only the returned data decides whether
                        // click tracking is sent.
                        trackingClickFinal(data);
                    }
                };
                flowCallback.onEvent(event);
            }

        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [EndCardComponent] trackingClick Failed: "+e);
        }
    }

    public final void trackingClickFinal(Object data){
        try{
            if(data!=null) {
                // Only an ApiResult produces a "click" event with its url. Null or other types are
                // silently ignored.
                if (data instanceof ApiResult) {
                    ApiResult apiResult = (ApiResult) data;
                    TrackingEventManager event= TrackingEventManager.getInstance();
                    TrackEvent clickEvent= new TrackEvent("click",context).put("click_url",apiResult.url);

                    event.track(clickEvent);

                }
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [EndCardComponent] trackingClickFinal Failed: "+e);

        }
    }

    /************************************ 广告素材组装****************************************************/
    /**
     * 填充图片
     * @param imageUrl 图片地址
     * @param image imageView
     */
    public final void fillImage(String imageUrl, ImageView image){
        try {

            // A null or empty URL shows the bundled image without starting a download.
            if (TextUtils.isEmpty(imageUrl)){
                image.setImageResource(R.mipmap.endcard_img);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("file_url", imageUrl);
            // The download goes through the API registry. The callback is given the same fallback
            // image used for an empty URL.
            ApiCallConfig apiCallConfig = new ApiCallConfig("@{Storage.downloadFile()}",Boolean.TRUE);
            apiCallConfig.params = params;

            // 调用文件下载接口
            ApiRegistry.instance.call(apiCallConfig, context, new ImageLoadCallback(activity, image,R.mipmap.endcard_img));
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] fillImage Failed: "+e);
        }
    }

    public final void assembleEndCardInfo(AdResponse response,View adView){
        //判断是否绑定视图
        if(adView==null){
            return;
        }
        try{

            // A null JSON body leaves the title and description as the layout's defaults. The CTA
            // becomes "View More" and the icon the bundled one.
            JSONObject apiResponse = response.getJsonBody();

            ImageView endcardIcon = adView.findViewById(R.id.ed_bottom_icon_image);
            String buddonText;
            if(null != apiResponse){

                //title
                String title = apiResponse.optString( "title");
                TextView titleTv = adView.findViewById(R.id.title);
                // optString returns an empty string for a missing key, so this check keeps the
                // layout's text when the key is absent.
                if(!TextUtils.isEmpty(title)){
                    titleTv.setText(title);
                }
                //desc
                String desc = apiResponse.optString( "description");
                TextView descTv = adView.findViewById(R.id.description);
                if(!TextUtils.isEmpty(desc)){
                    descTv.setText(desc);
                }



                //CTA按钮文案
                String cta_text = apiResponse.optString( "cta_text");
                // An empty cta_text leaves the button's layout text unchanged, because of the
                // check further down.
                buddonText = cta_text;

                //图标
                fillIcon(apiResponse.optString("icon_url"),endcardIcon);

                //内容图片
                ImageView endcardContainImg = adView.findViewById(R.id.endcard_container_img);
                // The content image only forwards an endcard_click. Unlike the CTA area, it
                // neither sends an ad click nor calls ClickHandler.
                endcardContainImg.setOnClickListener( (view)->{
                    trackingClick("endcard_click");
                });
                fillImage(apiResponse.optString("image_url"),endcardContainImg);

            }else{

                buddonText = "View More";
                endcardIcon.setImageResource(R.mipmap.vallania_end_card_app_icon_b);
            }



            //背景区域可点击
            View ctaViewWarp = adView.findViewById(R.id.ctaView);
            if(ctaViewWarp!=null){
                // The CTA area emits the ad click and click_start tracking, forwards
                // endcard_click, then hands off to ClickHandler, in that order.
                ctaViewWarp.setOnClickListener( (view)->{

                    sendAdClick();
                    trackingClick("endcard_click");
                    ClickHandler.handleClick(context);

                });
            }

            //cta按钮
            Button ctaBtn = adView.findViewById(R.id.cta_button);
            // Skips layouts without a CTA button and empty text, so the button keeps its layout
            // label.
            if(ctaBtn!=null && !TextUtils.isEmpty(buddonText)){
                //设置按钮文案
                ctaBtn.setText(buddonText);
            }

        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [EndCardComponent] assembleEndCardInfo Failed: "+e );
        }
    }

    public final void fillIcon(String iconUrl, ImageView image){
        try {
            // Only the fallback path forces the icon visible. The download path leaves visibility
            // as the layout sets it.
            if (TextUtils.isEmpty(iconUrl)){
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.mipmap.vallania_end_card_app_icon_b);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("file_url", iconUrl);
            ApiCallConfig apiCallConfig = new ApiCallConfig("@{Storage.downloadFile()}",Boolean.TRUE);
            apiCallConfig.params = params;

            // 调用文件下载接口
            ApiRegistry.instance.call(apiCallConfig, context, new ImageLoadCallback(activity, image,R.mipmap.vallania_end_card_app_icon_b));
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardComponent] fillIcon Failed: "+e);
        }
    }


}
