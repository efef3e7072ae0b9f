/*
 * Shows a full-screen in-house ad described by one semicolon-separated "data" extra. onCreate
 * splits it into store, video, image and icon links, close-button position, video margins, ad type
 * and loop option. It fills the background and icon buttons from local files or background
 * downloads, sizes the layout to the screen and then starts a looping or one-shot video, since
 * SetupVideo scales its margins from the size fields set just before. Close and background taps
 * report to InHouseAdsPlugin.getInstance() and leave the activity; onPause/onResume keep the
 * playback position and onDestroy releases the player and calls the plugin's Reset.
 */
package com.welvolia.inhouseads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The VideoRendererEventListener callbacks in this class do nothing except log video size changes.
 */
public class InHouseAdsActivity extends Activity implements VideoRendererEventListener
{
    private static final String TAG = "MainActivity";
    Context mContext;
    private SimpleExoPlayerView simpleExoPlayerView;
    private SimpleExoPlayer player;
    /**
     * Margins from field 5 of the data string; SetupVideo multiplies left/right by screenW/600 and
     * top/bottom by screenH/1040 before applying them.
     */
    private int vTop = 0,vLeft = 0,vBottom = 0,vRight = 0;
    /**
     * Content size in pixels; these defaults stay in use whenever field 5 does not split into
     * exactly four parts, since only that branch overwrites them.
     */
    private int screenW = 640,screenH = 1136;
    private String storeLink = "";
    private String videoLink = "";
    private String imageLink = "";
    private String iconLink = "";
    private String closestatus="";
    private String showAdsType="";
    /**
     * Written by onPause from the player's position and used by onResume to seek back.
     */
    long currentPos = 0;
    boolean isActiveVideo = false;
    /**
     * Set when the player reaches STATE_READY; the error handler allows one restart per time this
     * becomes true.
     */
    boolean videoReady = false;
    private Button backgroundArea,iconArea;

    public void setContext(Context context){
        this.mContext = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_house_ads);
        // Both close buttons run the same OnClose; which of them is visible is chosen later from
        // field 4.
        Button btclose1 = findViewById(R.id.buttonClose1);
        btclose1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClose();
            }
        });
        Button btclose2 = findViewById(R.id.buttonClose2);
        btclose2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClose();
            }
        });
        backgroundArea = (Button) findViewById(R.id.background);
        backgroundArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClickStore();
            }
        });

        iconArea = (Button) findViewById(R.id.iconarea);
        FrameLayout layoutview = (FrameLayout)findViewById(R.id.inhouselayout);
        // Only a fresh start parses the extra; when the activity is recreated with saved state
        // nothing is read, so no images, player or close-button choice are set up.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
            }
            else {
                String data= extras.getString("data");
                if(data!=null && data.length()>0)
                {
                    // split drops trailing empty strings, so a data string whose last fields are
                    // empty can give fewer than eight parts, and then nothing below runs; indices
                    // 0 to 7 must all exist.
                    String[] linkData = data.split(";");
                    if(linkData!=null && linkData.length>7){
                        storeLink = linkData[0];
                        videoLink = linkData[1];
                        imageLink = linkData[2];
                        iconLink = linkData[3];
                        closestatus = linkData[4];
                        String videowithratio = linkData[5];

                        // An icon value longer than 10 characters containing "http" is downloaded
                        // in the background with the icon hidden until setImage shows it; any
                        // other long value is read as a local file path, and a short or empty
                        // value just shows the icon area as laid out.
                        if(iconLink!=null && iconLink.length()>10){
                            if(iconLink.contains("http")){
                                iconArea.setVisibility(View.INVISIBLE);
                                new DownloadImage().execute(iconLink, "icon");
                            }
                            else{
                                // A missing file only logs and leaves the icon area's visibility
                                // unchanged, while a file that decodes to null still makes the
                                // area visible without a new background.
                                FileInputStream inputStream = null;
                                try {
                                    Bitmap bmp = null;
                                    File imgFile = new File(iconLink);
                                    inputStream = new FileInputStream(imgFile);
                                    bmp = BitmapFactory.decodeStream(inputStream);
                                    if(bmp!=null) {
                                        BitmapDrawable bg = new BitmapDrawable(getResources(), bmp);
                                        if (bmp != null)
                                            iconArea.setBackground(bg);
                                    }
                                    inputStream.close();
                                    iconArea.setVisibility(View.VISIBLE);
                                }
                                catch (FileNotFoundException ex) {
                                    Log.d("AmaCP", "Exception Loading Image:"+ex.getMessage());
                                }
                                catch (IOException ex) {
                                    Log.d("AmaCP", "Exception Loading Image:"+ex.getMessage());
                                }
                                catch (Exception ex)
                                {
                                    Log.d("AmaCP", "Exception Loading Image:"+ex.getMessage());
                                }
                            }
                        }
                        else{
                            iconArea.setVisibility(View.VISIBLE);
                        }

                        //check ads type

                        showAdsType = linkData[6];

                        //check looping option
                        String videooption = linkData[7];
                        // check for the main image
                        if(imageLink.length()>5){
                            // The main image needs more than five characters; "http" values
                            // download asynchronously into the background button, anything else is
                            // decoded from a local path, and any error leaves the button's layout
                            // background.
                            if(imageLink.contains("http")){
                                new DownloadImage().execute(imageLink, "background");
                            }
                            else{
                                FileInputStream inputStream = null;
                                try {
                                    Bitmap bmp = null;
                                    File imgFile = new File(imageLink);
                                    inputStream = new FileInputStream(imgFile);
                                    bmp = BitmapFactory.decodeStream(inputStream);
                                    if(bmp!=null) {
                                        BitmapDrawable bg = new BitmapDrawable(getResources(), bmp);
                                        if (bmp != null)
                                            backgroundArea.setBackground(bg);
                                    }
                                    inputStream.close();
                                }
                                catch (FileNotFoundException ex) {
                                    Log.d("AmaCP", "Exception Loading Image:"+ex.getMessage());
                                }
                                catch (IOException ex) {
                                    Log.d("AmaCP", "Exception Loading Image:"+ex.getMessage());
                                }
                                catch (Exception ex)
                                {
                                    Log.d("AmaCP", "Exception Loading Image:"+ex.getMessage());
                                }
                            }
                        }
                        // Field 5 must hold four comma-separated integers (left, top, right,
                        // bottom); Integer.parseInt throws on anything else and onCreate does not
                        // catch it, while other part counts skip the resizing.
                        if(videowithratio.length()>0)
                        {
                            String[] videomargin = videowithratio.split(",");
                            if(videomargin.length==4)
                            {
                                vLeft = Integer.parseInt(videomargin[0]);
                                vTop = Integer.parseInt(videomargin[1]);
                                vRight = Integer.parseInt(videomargin[2]);
                                vBottom = Integer.parseInt(videomargin[3]);

                                //Check the size of device
                                DisplayMetrics metrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                int h = metrics.heightPixels;
                                int w = metrics.widthPixels;
                                // The side margin is half of width*0.08148148, truncated, and the
                                // content height is the remaining width times 1.6273917. For a
                                // 720x1280 screen: 720*0.08148148 = 58.67 gives 58, m = 29, w =
                                // 720 - 58 = 662, h = (int)(662*1.6273917) = 1077.
                                int m = (int)(w* 0.08148148f );
                                m/=2;
                                w = w - m*2;
                                h= (int)(w * 1.6273917f);
                                screenW = w;
                                screenH = h;
                                // vertical margin centers the content when it is shorter than the screen
                                int mv = m;
                                if(h<metrics.heightPixels)
                                {
                                    // On the example screen mv = (1280 - 1077)/2 = 101; when h is
                                    // at least the screen height, mv stays equal to the side
                                    // margin.
                                    mv = (metrics.heightPixels-h)/2;
                                }
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)layoutview.getLayoutParams();
                                params.setMargins(m, mv,m,mv);
                                layoutview.setLayoutParams(params);
                            }
                        }
                        // Runs after the sizing above so SetupVideo sees the final screenW/screenH
                        // and margins; a link of five characters or fewer creates no player,
                        // leaving player null, which onResume, onPause and onDestroy check.
                        if(videoLink!=null && videoLink.length()>5) {
                            boolean isLoop = false;
                            // Any field 7 containing "loop" repeats the video; every other value
                            // plays it once.
                            if(videooption.contains("loop"))
                                    isLoop = true;
                            SetupVideo(videoLink, isLoop);
                        }


                        //check the close button
                        if(closestatus.toLowerCase().contains("top")) {
                            // A close position containing "top" in any letter case shows the first
                            // close button and hides the second; every other value, including
                            // empty, shows the second.
                            btclose1.setVisibility(View.VISIBLE);
                            btclose2.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            btclose1.setVisibility(View.INVISIBLE);
                            btclose2.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }
    /**
     * Builds an ExoPlayer with adaptive track selection, places the layout's player view with
     * scaled margins, and plays url once or repeatedly through DefaultDataSourceFactory, which
     * handles both network and local URIs.
     */
    public void SetupVideo(String url, boolean isLoop)
    {
        //Setup player
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        simpleExoPlayerView = new SimpleExoPlayerView(this);
        simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.setPlayer(player);
        simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)simpleExoPlayerView.getLayoutParams();
        // Scale factors for the margins from the data string. With screenW 662 and screenH 1077,
        // vLeft 30 becomes (int)(30*1.1033) = 33 and vTop 50 becomes (int)(50*1.0356) = 51.
        float rate1 = (float)screenW/(float)600;
        float rate2 = (float)screenH/(float)1040;
        int left = (int)(vLeft*rate1);
        int right = (int)(vRight*rate1);
        int top = (int)(vTop*rate2);
        int bottom = (int)(vBottom*rate2);
        params.setMargins(left,top,right,bottom);
        simpleExoPlayerView.setLayoutParams(params);

        Uri mp4VideoUri =Uri.parse(url);
        //bandwidthMeter is used for getting default bandwidth
        DefaultBandwidthMeter bandwidthMeter2 = new DefaultBandwidthMeter();
        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "exoplayer2example"), bandwidthMeter2);

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ExtractorMediaSource(mp4VideoUri,
                dataSourceFactory, extractorsFactory, null, null);

        // Integer.MAX_VALUE repetitions serve as endless looping; a count of 1 plays the clip a
        // single time.
        int looptime = Integer.MAX_VALUE;
        if(!isLoop)
            looptime = 1;

        LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource, looptime);
        // Prepare the player with the source.
        player.prepare(loopingSource);
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object o, int i) {
                Log.v(TAG, "Listener-onTimelineChanged...");
            }

            @Override
            public void onPositionDiscontinuity(int i) {
                Log.v(TAG, "Listener-onPositionDiscontinuity...");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean b) {
                Log.v(TAG, "Listener-onShuffleModeEnabledChanged...");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
                Log.v(TAG, "Listener-onTracksChanged...");
            }

            @Override
            public void onLoadingChanged(boolean b) {
                Log.v(TAG, "Listener-onLoadingChanged...isLoading:"+b);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v(TAG, "Listener-onPlayerStateChanged..." + playbackState);
                // Reaching READY is the only place that makes the player view visible and arms the
                // error handler's restart.
                if (playbackState == Player.STATE_READY) {
                    videoReady = true;
                    simpleExoPlayerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRepeatModeChanged(int i) {
                Log.v(TAG, "Listener-onRepeatModeChanged...");
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.v(TAG, "Listener-onPlayerError...");
                // On a playback error the same source is prepared and started again only if it
                // reached the ready state since the last prepare.
                player.stop();
                if (!videoReady)
                    return;
                videoReady = false;
                player.prepare(loopingSource);
                player.setPlayWhenReady(true);
            }

            @Override
            public void onSeekProcessed() {
                Log.v(TAG, "Listener-onSeekProcessed()...");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v(TAG, "Listener-onPlaybackParametersChanged...");
            }
        });
        player.setPlayWhenReady(true);
    }

    @Override
    public void onVideoEnabled(DecoderCounters decoderCounters) {

    }

    @Override
    public void onVideoDecoderInitialized(String s, long l, long l1) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onDroppedFrames(int i, long l) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.v(TAG, "onVideoSizeChanged [ width: " + width + " height: " + height + "]");
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters decoderCounters) {

    }
    public void updateContentSize(){
    }

    public void onStop(){
        super.onStop();
        Log.v(TAG, "onStop()...");
    }
    public void onStart(){
        super.onStart();
        Log.v(TAG, "onStart()...");
    }
    @Override
    public void onResume(){
        super.onResume();
        Log.v(TAG, "onResume()...");
        // On the first resume currentPos is still 0, so playback starts from the beginning; later
        // resumes continue where onPause stopped.
        if(player!=null) {
            player.setPlayWhenReady(true);
            player.seekTo(currentPos);
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        // Saving the position before pausing is what lets onResume seek back to it.
        if(player!=null) {
            isActiveVideo = true;
            currentPos = player.getCurrentPosition();
            player.setPlayWhenReady(false);
        }
        Log.v(TAG, "onPause()...");
    }
    /**
     * The player is released only if a video was set up, but the plugin's Reset is called on every
     * destroy, however the activity ended.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.v(TAG, "onDestroy()...");
        if(player!=null)
            player.release();
        InHouseAdsPlugin.getInstance().Reset();
    }

    /**
     * Reports the close to the plugin before onBackPressed, whose default Activity behaviour
     * finishes this activity; an exception from either call is ignored.
     */
    public void OnClose()
    {
        try{
            Log.d(TAG, "OnClose: ");
            InHouseAdsPlugin.getInstance().OnCloseAds();

            this.onBackPressed();
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * A background tap sends the click report first and then goes through OnClose, so the plugin
     * receives OnClickedAds and then OnCloseAds.
     */
    public void OnClickStore()
    {
        InHouseAdsPlugin.getInstance().OnClickedAds();
        OnClose();
    }



    /**
     * Downloads one image off the UI thread: execute takes the URL and a tag ("icon" or
     * "background"), and onPostExecute passes the result and tag to setImage on the UI thread.
     */
    public class DownloadImage extends AsyncTask<String, Integer, Drawable>
    {
        private String type = "";
        @Override
        protected Drawable doInBackground(String... arg0)
        {

            return downloadImage(arg0[0], arg0[1]);
        }

        @Override
        protected void onPostExecute(Drawable result)
        {

            setImage(result, this.type);
        }


        private Drawable downloadImage(String arg0, String type)
        {
            // The tag is kept in a field because onPostExecute receives only the Drawable and
            // needs it to tell setImage where the image goes.
            this.type = type;
            String url = arg0;

            //The bitmap to load from the network
            Bitmap bitmap = null;
            InputStream in = null;
            BufferedInputStream buf = null;

            try
            {
                in = new URL(url).openStream();
                buf = new BufferedInputStream(in);

                //Convert to the bitmap
                bitmap = BitmapFactory.decodeStream(buf);
                if (in != null)
                {
                    in.close();
                }
                if (buf != null)
                {
                    buf.close();
                }
                BitmapDrawable bd = new BitmapDrawable(bitmap);
                return bd;
            }
            catch (Exception e)
            {
                // Any network or decode exception yields null, which setImage passes to
                // setBackground, removing that button's background.
                Log.e("Error reading file", e.toString());
                return null;
            }
        }
    }

    /**
     * Places the drawable by tag; an icon result also makes the icon area visible, undoing the
     * hiding done before its download. Nothing happens if backgroundArea is null or the tag
     * matches neither value.
     */
    private void setImage(Drawable bmp, String type)
    {
       if(backgroundArea!=null){
           if(type == "background")
                backgroundArea.setBackground(bmp);
           if(type == "icon")
           {
               iconArea.setVisibility(View.VISIBLE);
               iconArea.setBackground(bmp);
           }
       }

    }

}
