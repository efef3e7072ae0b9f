/*
 * Appends the ZZS10 object's getName() result, then str, to sb and returns sb.
 */
package tech.jalvalor.rtb;

import tech.jalvalor.s10.ZZS10;

public final class NameAppender
{
	public static StringBuilder appendName(ZZS10 zzs10, StringBuilder sb, String str)
	{
		return sb.append(zzs10.getName()).append(str);
	}
}
