/*
 * Handler for one AdColony banner. It forwards view, ad unit, placement, format config and
 * mediation network lookups to its AdViewWrapper. Creative data goes to a StringBuilderFactory
 * created for the wrapper's mediation network. The banner and its container are held only through
 * weak references. onAdLoaded has the helper extract data from the banner reference, and
 * releaseResources clears that reference and releases the wrapper.
 */
package p.haeg.mediation;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class AdColonyBannerAd extends BaseAdHandler {

    /**
     * Weak, so this handler does not keep the banner alive. It is cleared in releaseResources.
     */
    public WeakReference<Object> adRef = null;
    public WeakReference<ViewGroup> containerRef = null;
    public final AdViewWrapper adWrapper;
    public final StringBuilderFactory helper;

    public AdColonyBannerAd(Object bannerAd, ViewGroup adViewContainer, AdViewWrapper adWrapper) {
        adRef = new WeakReference<>(bannerAd);
        containerRef = new WeakReference<>(adViewContainer);
        this.adWrapper = adWrapper;
        this.helper = new StringBuilderFactory(adWrapper.getMediationSdk());
    }

    @Override
    public void onAdDismissed() {

    }

    @Override
    public AdSdk getAdSdk() {
        return AdSdk.ADCOLONY;
    }

    @Override
    public AdDataExtractor getDataExtractor() {
        return helper;
    }

    @Override
    public String getLandingUrl() {
        return helper.getLandingUrl();
    }

    @Override
    public String getCreativeId() {
        return helper.getCreativeId();
    }


    @Override
    public ViewGroup getAdView() {
        // Returns null when the wrapper's view is absent or is not a ViewGroup.
        return adWrapper.getView() instanceof ViewGroup ? (ViewGroup) adWrapper.getView() : null;
    }

    @Override
    public String getAdUnitId() {
        return adWrapper.getAdUnitId();
    }

    @Override
    public void clearData() {
        helper.clearData();
    }

    @Override
    public void releaseResources() {
        // Only the banner reference is cleared here; containerRef keeps its referent.
        adRef.clear();
        adWrapper.release();
    }

    @Override
    public void setActivity(Activity activity) {

    }

    @Override
    public void onAdLoaded(Object adValue) {
        // The loaded value passed in is ignored; extraction reads the banner given to the
        // constructor.
        helper.extract(adRef);
    }

    @Override
    public String getAdditionalInfo() {
        return null;
    }

    @Override
    public String getPlacementId() {
        return adWrapper.getPlacementId();
    }

    @Override
    public AdFormatConfig getAdFormatConfig() {
        return adWrapper.getAdFormatConfig(AdFormat.BANNER);
    }

    @Override
    public AdSdk getMediationSdk() {
        return adWrapper.getMediationSdk();
    }

    @Override
    public String getAdapterVersion(Object object) {
        // The wrapper's version for this mediation network and AdColony is used when it is
        // non-empty. A null or empty value falls back to the helper's version. The argument is not
        // used.
        String adapterVersion = "";
        if (!TextUtils.isEmpty(adWrapper.getAdapterVersion(getMediationSdk(), getAdSdk()))) {
            adapterVersion = adWrapper.getAdapterVersion(getMediationSdk(), getAdSdk());
        } else {
            adapterVersion = helper.getAdapterVersion();
        }
        return adapterVersion;
    }
}
