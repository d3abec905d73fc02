/*
 * Formats whole numbers with grouping separators in the default locale, for example 1234567 as
 * "1,234,567".
 */
package app.common;

import java.text.DecimalFormat;

public class NumberFormatter
{
	public static String formatInt(int i)
	{
		DecimalFormat formatter = new DecimalFormat("###,###");
		return formatter.format(i);
	}
	
	public static String formatLong(long l)
	{
		DecimalFormat formatter = new DecimalFormat("###,###");
		return formatter.format(l);
	}
}
