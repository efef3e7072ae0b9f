/*
 * Appends the ZZS10 object's SDK version and str to sb, then reports the text, tagged with str2,
 * through reportSspException.
 */
package tech.jalvalor.rtb;

import tech.jalvalor.core_sdk.core.AppInfo;
import tech.jalvalor.s10.ZZS10;

public final class VersionReporter
{
	public static void reportVersion(ZZS10 zzs10, StringBuilder sb, String str, AppInfo adMediationManager, String str2)
	{
		adMediationManager.reportSspException(str2, sb.append(zzs10.getSdkVersion()).append(str).toString());
	}
}
