package tech.jalvalor.cracklertbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager;
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo;
import tech.jalvalor.cracklertbsdk.vast4.VastResolverTest;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class CrackleRtbVideoTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void init() throws Exception {
        CrackleRtbSdk.INSTANCE.getInitialized().set(false);
        // Logging is on for the same reason as in CrackleRtbTest; the bids below also set
        // logEnabled.
        BidRequestManager.INSTANCE.getLoggingEnabled().set(true);
        // as Android grants the install-time permissions the manifest asks for
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("rtb = GetStatic tech.jalvalor.cracklertbsdk.CrackleRtbSdk INSTANCE");
        scripts.run("Call $rtb setPubId \"pub-42\"");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("Call $rtb init $act $cb");
        // This waits for the callback itself instead of a fixed delay, so the renderer warm-up
        // below starts after init.
        waitFor("Runnable.run()");
        // the web views' renderer starts once a process: here, so an ad's 5 s render timer measures its page only
        scripts.run("warm = new android.webkit.WebView $act");
        scripts.run("Call $warm loadUrl \"about:blank\"");
        scripts.run("Call $warm destroy");
        // 3 s matches the creative's Duration of 00:00:03, and its skip offset falls at 2 s.
        served.file("video.wav", wav(3));
    }

    /** A PCM WAV file of that many seconds of silence, which the page's video element plays. */
    public static byte[] wav(int seconds) {
        // The audio is 8 kHz, 8-bit mono, so one byte per sample. For 3 s, size is 24000 bytes and
        // the file is 24044 bytes.
        int rate = 8000, size = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (file length minus 8), fmt chunk length 16, PCM format
        // 1, 1 channel, sample rate, byte rate (equal to the rate at 1 byte per sample), block
        // align 1, and 8 bits. The data length comes last.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
        // Unsigned 8-bit PCM centres on 128, so every sample is silence.
        for (int i = 0; i < size; i++) b.put((byte) 128);
        return b.array();
    }

    /** A VAST bid for the placement, its trackers at the backend. */
    void videoBid(String placement, double price) throws Exception {
        // The bid's own trackers use paths distinct from the VAST trackers (bidimp against imp,
        // bidcomplete against complete), so each source can be counted on its own.
        served.file("rtb/" + placement + ".json", ("{\"price\":" + price + ",\"admFile\":\"rtb/vast.xml\",\"creativeType\":\"VAST\",\"demandPartner\":\"dsp\",\"logEnabled\":1,"
                + "\"impressionTracker\":\"" + served.base + "track/bidimp\",\"clickTracker\":\"" + served.base + "track/bidclick\","
                + "\"fourthQuarterTracker\":\"" + served.base + "track/bidcomplete\",\"rewardedUrl\":\"" + served.base + "track/reward\"}").getBytes());
        served.file("rtb/vast.xml", VastResolverTest.inline(served.base).getBytes());
    }

    void waitFor(String text) throws Exception {
        // 75 tries of 200 ms allow 15 s, enough for the 3 s video plus page load and end card.
        for (int i = 0; i < 75 && !printed.text().contains(text); i++) scripts.run("wait 200");
    }

    int count(String text) {
        // Pattern.quote is needed because trackers such as "imp?ts=2" hold regex characters. The
        // -1 limit keeps a trailing empty piece, so a match at the very end still counts. For
        // example, "aXbX" split on "X" gives 3 pieces, which is 2 matches.
        return printed.text().split(Pattern.quote(text), -1).length - 1;
    }

    void click(String id) {
        ((ShowFullScreenVideo) Scripts.top()).getWebView().evaluateJavascript("document.getElementById('" + id + "').click()", null);
    }

    @Test
    public void aVideoBidPlaysInTheVideoActivityWithItsTrackersThenItsEndCardAndCloses() throws Exception {
        videoBid("VID_1", 3.0);
        scripts.run("l = proxy tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener");
        scripts.run("ad = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd \"VID_1\" false");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad load $act 1.0 3000L");
        waitFor("onAdLoadSucceeded");
        assertTrue(printed.text().contains("onAdLoadSucceeded(AdDataFullScreen(cpm=3.0, cur=USD, configParams=null))"));
        scripts.run("Call $ad show $act");
        waitFor("backend: GET /track/cardview");
        assertTrue(Scripts.top() instanceof ShowFullScreenVideo);
        assertTrue(printed.text().contains("CrackleRtbInterstitialAdListener.onAdDisplayed()\nCrackleRtbInterstitialAdListener.onAdImpression()"));
        // "imp?ts=2" proves the [TIMESTAMP] macro was filled in, since the raw macro would not
        // match. Every tracker must fire exactly once.
        for (String tracker : new String[] {"bidimp", "imp?ts=2", "start", "q1", "mid", "q3", "progress", "complete", "bidcomplete", "cardview"}) {
            assertEquals(tracker, 1, count("backend: GET /track/" + tracker));
        }
        // The video played to its end, so no skip is reported.
        assertEquals(0, count("backend: GET /track/skip"));
        click("card");
        waitFor("backend: GET /track/cardclick");
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://example.com/..."));
        assertTrue(printed.text().contains("CrackleRtbInterstitialAdListener.onAdClicked()"));
        waitFor("backend: GET /track/bidclick");
        click("closeButton");
        waitFor("onAdDismissed()");
        // This lets the activity finish before checking that it is gone.
        scripts.run("wait 300");
        assertFalse(Scripts.top() instanceof ShowFullScreenVideo);
        assertFalse("a closed ad is used up", (Boolean) scripts.run("Call $ad isReady"));
    }

    private void showRewarded(String placement) throws Exception {
        videoBid(placement, 2.0);
        scripts.run("r = proxy tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener");
        scripts.run("ad = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd \"" + placement + "\" false");
        scripts.run("Call $ad setListener $r");
        scripts.run("Call $ad load $act 1.0 3000L");
        waitFor("onAdLoadSucceeded");
        assertTrue(printed.text().contains("CrackleRtbRewardedAdListener.onAdLoadSucceeded(AdDataFullScreen(cpm=2.0, cur=USD, configParams=null))"));
        assertTrue((Boolean) scripts.run("Call $ad isReady"));
        scripts.run("Call $ad show $act");
    }

    @Test
    public void aRewardedVideoPlayedToTheEndRewardsTheUserAndIsDismissedFromItsEndCard() throws Exception {
        showRewarded("RWD_1");
        waitFor("backend: GET /track/reward");
        assertTrue(printed.text().contains("CrackleRtbRewardedAdListener.onAdDisplayed()\nCrackleRtbRewardedAdListener.onAdImpression()"));
        // The reward is granted exactly once, with amount 1.
        assertEquals(1, count("onUserRewarded(CrackleReward(amount=1, label=crackle-reward))"));
        waitFor("backend: GET /track/complete");
        assertEquals(1, count("backend: GET /track/complete"));
        assertEquals(0, count("backend: GET /track/skip"));
        waitFor("backend: GET /track/cardview");
        click("closeButton");
        waitFor("onAdDismissed()");
        assertFalse("a shown ad is used up", (Boolean) scripts.run("Call $ad isReady"));
    }

    @Test
    public void aRewardedVideoSkippedAtTheCreativesSkipOffsetFiresItsSkipTrackersAndRewardsAsTheSkipControlDoes() throws Exception {
        showRewarded("RWD_2");
        waitFor("backend: GET /track/start");
        // tapped as soon as it skips (at 2 s of the 3 s video)
        for (int i = 0; i < 50 && !printed.text().contains("GET /track/skip") && !printed.text().contains("GET /track/complete"); i++) {
            click("skipButton");
            scripts.run("wait 100");
        }
        waitFor("backend: GET /track/reward");
        // A skipped video never reports complete.
        assertEquals(0, count("backend: GET /track/complete"));
        assertEquals(1, count("onUserRewarded(CrackleReward(amount=1, label=crackle-reward))"));
        waitFor("backend: GET /track/cardview");
        click("closeButton");
        waitFor("onAdDismissed()");
    }

    @Test
    public void vastBidsResolvedAfterTheirLoadTimedOutAreKeptAndServeLaterLoadsCheapestFirstAboveTheFloor() throws Exception {
        scripts.run("l = proxy tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener");
        // The wrapper's target is asked for with a 6 s delay, past the 3000 ms load timeout.
        served.file("rtb/slow.xml", VastResolverTest.wrapper(served.base, served.base + "rtb/vast.xml?delay=6000").getBytes());
        // the second asks above the first's price, so that no kept bid answers it
        for (String[] bid : new String[][] {{"SLOW_A", "2.0", "1.0"}, {"SLOW_B", "3.0", "2.5"}}) {
            videoBid(bid[0], Double.parseDouble(bid[1]));
            // This overwrites the bid file videoBid just served, so the adm is the slow wrapper.
            // rtb/vast.xml from videoBid is what the wrapper finally resolves to.
            served.file("rtb/" + bid[0] + ".json", ("{\"price\":" + bid[1] + ",\"admFile\":\"rtb/slow.xml\",\"creativeType\":\"VAST\"}").getBytes());
            scripts.run("slow = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd \"" + bid[0] + "\" false");
            scripts.run("Call $slow setListener $l");
            scripts.run("Call $slow load $act " + bid[2] + " 3000L");
            // 6500 ms outlasts the 6 s delay, so each VAST is resolved and kept before the next
            // load.
            scripts.run("wait 6500");
        }
        assertEquals("each load timed out", 2, count("onAdLoadFailed(AdError(code=1000, message=Vast Parsing Timeout Error), null)"));
        // This is the baseline. The two loads below must not add to it.
        int bids = count("backend: POST /getBid/v4");
        // At floor 1.0 both kept bids (2.0, 3.0) qualify and the cheaper 2.0 is served. At 2.5
        // only the 3.0 bid is left.
        for (String floor : new String[] {"1.0", "2.5"}) {
            scripts.run("ad = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd \"OTHER\" false");
            scripts.run("Call $ad setListener $l");
            scripts.run("Call $ad load $act " + floor + " 3000L");
            scripts.run("wait 300");
        }
        assertEquals("served from the kept bids", bids, count("backend: POST /getBid/v4"));
        String loads = printed.text();
        assertTrue(loads.indexOf("onAdLoadSucceeded(AdDataFullScreen(cpm=2.0,") < loads.indexOf("onAdLoadSucceeded(AdDataFullScreen(cpm=3.0,"));
        // Both kept bids are used up by now, so this load must make a fresh request. There is no
        // OTHER.json, so it ends in 204.
        scripts.run("ad = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd \"OTHER\" false");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad load $act 1.0 3000L");
        waitFor("onAdLoadFailed(AdError(code=204");
        assertEquals("a kept bid serves once", bids + 1, count("backend: POST /getBid/v4"));
    }
}
