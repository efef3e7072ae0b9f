package tech.jalvalor.cracklertbsdk.vast4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class VastResolverTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    /** An inline ad with what a VAST 4 creative can hold. */
    public static String inline(String base) {
        // The skip offset of 2 s is inside the 3 s duration. The seven tracking events end with
        // progress. Both media files point at the WAV. The third extension has a type the resolver
        // does not know.
        return "<VAST version='4.1'><Ad id='a1'><InLine><AdSystem version='2'>DSP</AdSystem><AdTitle>Shoes</AdTitle>"
                + "<Advertiser>Shoe Co</Advertiser><Impression id='i'>" + base + "track/imp?ts=[TIMESTAMP]</Impression>"
                + "<Error>" + base + "track/err?code=[ERRORCODE]</Error>"
                + "<AdVerifications><Verification vendor='iabtechlab.com-omid'><JavaScriptResource apiFramework='omid'>"
                + "<![CDATA[" + base + "omid.js]]></JavaScriptResource><VerificationParameters>p=1</VerificationParameters></Verification></AdVerifications>"
                + "<Creatives><Creative id='c1'><UniversalAdId idRegistry='ad-id.org'>CNPA0484000H</UniversalAdId><Linear skipoffset='00:00:02'>"
                + "<Duration>00:00:03</Duration><TrackingEvents><Tracking event='start'>" + base + "track/start</Tracking>"
                + "<Tracking event='firstQuartile'>" + base + "track/q1</Tracking><Tracking event='midpoint'>" + base + "track/mid</Tracking>"
                + "<Tracking event='thirdQuartile'>" + base + "track/q3</Tracking><Tracking event='complete'>" + base + "track/complete</Tracking>"
                + "<Tracking event='skip'>" + base + "track/skip</Tracking><Tracking event='progress' offset='00:00:01'>" + base + "track/progress</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>https://example.com/shoes</ClickThrough><ClickTracking>" + base + "track/click</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery='progressive' type='video/webm' width='640' height='360'>" + base + "video.wav</MediaFile>"
                + "<MediaFile delivery='progressive' type='video/mp4' width='640' height='360' bitrate='500'>" + base + "video.wav</MediaFile></MediaFiles>"
                + "<Icons><Icon program='AdChoices' width='20' height='20' xPosition='right' yPosition='top'><StaticResource creativeType='image/png'>"
                + base + "icon.png</StaticResource><IconClicks><IconClickThrough>https://example.com/why</IconClickThrough></IconClicks></Icon></Icons>"
                + "</Linear></Creative><Creative><CompanionAds><Companion width='320' height='480'><StaticResource creativeType='image/png'>"
                + base + "card.png</StaticResource><CompanionClickThrough>https://example.com/card</CompanionClickThrough>"
                + "<CompanionClickTracking>" + base + "track/cardclick</CompanionClickTracking><TrackingEvents><Tracking event='creativeView'>"
                + base + "track/cardview</Tracking></TrackingEvents></Companion></CompanionAds></Creative></Creatives>"
                + "<Extensions><Extension type='ActiveView'><Tracking event='viewable_impression'>" + base + "track/av</Tracking></Extension>"
                + "<Extension type='AdServingId'>srv-7</Extension><Extension type='x'><Y>z</Y></Extension></Extensions></InLine></Ad></VAST>";
    }

    public static String wrapper(String base, String uri) {
        // The wrapper's own impression, error and start trackers are collected ahead of the inline
        // ad's.
        return "<VAST version='3.0'><Ad id='w'><Wrapper><AdSystem>SSP</AdSystem><VASTAdTagURI><![CDATA[" + uri + "]]></VASTAdTagURI>"
                + "<Error>" + base + "track/werr?code=[ERRORCODE]</Error><Impression>" + base + "track/wimp</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event='start'>" + base + "track/wstart</Tracking></TrackingEvents>"
                + "</Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    }

    static String quoted(String text) {
        // Backslashes are escaped before quotes. Reversing the order would double the backslashes
        // added for the quotes.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private VastLoadResult resolve(String adm) throws Exception {
        scripts.run("r = new tech.jalvalor.cracklertbsdk.vast4.VastResolver");
        // The whole markup is passed as one quoted script argument.
        return (VastLoadResult) scripts.run("Call $r resolveAdm " + quoted(adm));
    }

    @Test
    public void anInlineAdResolvesWithItsCreativesTrackersIconsCompanionsExtensionsAndVerifications() throws Exception {
        VastLoadResult result = resolve(inline(served.base));
        assertEquals(1, result.getAds().size());
        ResolvedVastAd ad = result.getAds().get(0);
        LinearAd linear = ad.inline.getCreatives().get(0).getLinear();
        assertEquals("00:00:03", linear.getDuration());
        assertEquals("00:00:02", linear.getSkipOffset());
        assertEquals(2, linear.getMediaFiles().getFiles().size());
        // Events keep document order, so progress is at index 6.
        assertEquals(7, linear.getTrackingEvents().size());
        assertEquals(TrackingEventType.PROGRESS, linear.getTrackingEvents().get(6).getEvent());
        assertEquals("https://example.com/why", linear.getIcons().get(0).getIconClicks().getClickThrough());
        assertEquals("https://example.com/shoes", ad.getAdSystemName());
        assertEquals(1, ad.iconsWithResource.size());
        assertEquals(served.base + "card.png", ad.companionsWithResource.get(0).getCompanionAds().getCompanions().get(0).getStaticResource().getUrl());
        // Macros are kept as written at resolve time and are filled in only when fired.
        assertEquals(served.base + "track/imp?ts=[TIMESTAMP]", ad.collectedImpressions.get(0).getUrl());
        assertEquals("iabtechlab.com-omid", ad.collectedVerifications.get(0).getVendor());
        assertEquals(served.base + "track/av", ((ActiveViewExtension) ad.collectedExtensions.get(0)).getViewableUrl());
        assertEquals("srv-7", ((AdServingIdExtension) ad.collectedExtensions.get(1)).getValue());
        // An unknown extension type is kept as UnknownExtension rather than dropped.
        assertTrue(ad.collectedExtensions.get(2) instanceof UnknownExtension);
        assertTrue(result.getErrors().isEmpty());
    }

    @Test
    public void aWrapperChainIsFollowedToItsInlineAdWithTheWrappersTrackersFirst() throws Exception {
        served.file("vast/inline.xml", inline(served.base).getBytes());
        served.file("vast/w2.xml", wrapper(served.base, served.base + "vast/inline.xml").getBytes());
        VastLoadResult result = resolve(wrapper(served.base, served.base + "vast/w2.xml?cb=[CACHEBUSTING]"));
        // The [CACHEBUSTING] macro is replaced before the fetch, leaving a value after "cb=".
        assertTrue(printed.text().contains("backend: GET /vast/w2.xml?cb="));
        assertTrue(printed.text().contains("backend: GET /vast/inline.xml"));
        ResolvedVastAd ad = result.getAds().get(0);
        assertEquals("Shoes", ad.inline.getAdTitle());
        // There are three impressions: one from each of the two wrappers, which come first, and
        // then the inline ad's.
        assertEquals(3, ad.collectedImpressions.size());
        assertEquals(served.base + "track/wimp", ad.collectedImpressions.get(0).getUrl());
        // One start tracker comes from each wrapper.
        assertEquals(2, ad.wrapperLinearTrackingEvents.size());
        // There is one error URL per wrapper, plus the inline ad's.
        assertEquals(3, ad.collectedErrorUrls.size());
    }

    @Test
    public void aChainDeeperThanFiveWrappersFailsWithError302() throws Exception {
        // loop.xml wraps itself, so the chain never reaches an inline ad.
        served.file("vast/loop.xml", wrapper(served.base, served.base + "vast/loop.xml").getBytes());
        VastLoadResult result = resolve(wrapper(served.base, served.base + "vast/loop.xml"));
        assertTrue(result.getAds().isEmpty());
        assertTrue(result.getErrors().contains(new WrapperDepthExceeded(5, served.base + "vast/loop.xml")));
        scripts.run("wait 500");
        // Error trackers fire asynchronously, hence the wait. [ERRORCODE] is filled with 302.
        assertTrue(printed.text().contains("backend: GET /track/werr?code=302"));
        // The chain stops after 5 fetches, the depth limit checked above.
        assertEquals(5, printed.text().split("backend: GET /vast/loop.xml", -1).length - 1);
    }

    @Test
    public void aMissingWrappedAdFailsWithError301AndMarkupThatIsNotVastFails() throws Exception {
        VastLoadResult result = resolve(wrapper(served.base, served.base + "vast/none.xml"));
        assertTrue(result.getAds().isEmpty());
        // The file is not served, so the fetch returns 404 and the wrapper's error tracker gets
        // 301.
        assertEquals(new NetworkError(served.base + "vast/none.xml", 404, null), result.getErrors().get(0));
        scripts.run("wait 500");
        assertTrue(printed.text().contains("backend: GET /track/werr?code=301"));
        // Markup without a <VAST> tag fails on the missing field.
        assertEquals("[MissingRequiredField(source=adm, field=<VAST> , context=Tag missing)]", resolve("<p>Shoes</p>").getErrors().toString());
        // Truncated XML fails to parse.
        assertTrue(resolve("<VAST version='4.0'><Ad><InLine>").getErrors().get(0) instanceof UnexpectedParseError);
        // Whitespace-only markup counts as empty input.
        assertEquals("[EmptyInput(source=adm)]", resolve(" ").getErrors().toString());
    }

    @Test
    public void aResolvedInlineAdSurvivesAParcel() throws Exception {
        InLineAd ad = resolve(inline(served.base)).getAds().get(0).inline;
        Parcel parcel = Parcel.obtain();
        ad.writeToParcel(parcel, 0);
        // The position is rewound so that reading starts where writing began.
        parcel.setDataPosition(0);
        // The copy read back must be equal to the original.
        assertEquals(ad, InLineAd.CREATOR.createFromParcel(parcel));
    }
}
