/*
 * Appends the object's getName() result, then str, to sb and returns sb.
 */
package tech.jalvalor.admanager;

public final class NameAppender
{
	public static StringBuilder appendName(ZZS17 zzs17, StringBuilder sb, String str)
	{
		return sb.append(zzs17.getName()).append(str);
	}
}
