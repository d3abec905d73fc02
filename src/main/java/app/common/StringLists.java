/*
 * Tells by equals whether the item is in the array; null matches nothing.
 */
package app.common;

public class StringLists
{
	public static boolean contains(String item, String[] list)
	{
		for (String s : list)
			if (s.equals(item))
				return true;
		return false;
	}
}
