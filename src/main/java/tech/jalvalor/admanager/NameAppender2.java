/*
 * Appends the ZZS3 object's getName() result, then str, to sb and returns sb.
 */
package tech.jalvalor.admanager;

import tech.jalvalor.s3.ZZS3;

public final class NameAppender2
{
	public static StringBuilder appendName(ZZS3 zzs3, StringBuilder sb, String str)
	{
		return sb.append(zzs3.getName()).append(str);
	}
}
