/*
 * Passes a / b to the callback; a zero b gives Infinity or NaN rather than an exception.
 */
package tech.jalvalor.admanager;

import kotlin.jvm.functions.Function1;

public final class RatioCalculator
{
	public static void computeRatio(double a, double b, Function1 function1)
	{
		function1.invoke(a / b);
	}
}
