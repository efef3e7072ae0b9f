/*
 * Appends the MobileAds library version and str to sb, then reports the built text, tagged with
 * str2, through reportSspException.
 */
package tech.jalvalor.admanager;

import com.google.android.gms.ads.MobileAds;

import tech.jalvalor.core_sdk.core.AppInfo;

public final class GmsVersionReporter
{
	public static void reportVersion(StringBuilder sb, String str, AppInfo adMediationManager, String str2)
	{
		adMediationManager.reportSspException(str2, sb.append(MobileAds.getVersion()).append(str).toString());
	}
}
