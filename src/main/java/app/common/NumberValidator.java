package app.common;

public class NumberValidator
{
	/**
	 * Throws with a message for the user when the text is no whole number within min..max.
	 */
	public static int checkRange(String text, int min, int max)
	{
		int value;
		try
		{
			value = Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Not a number: " + text);
		}
		if (value < min || value > max)
			throw new IllegalArgumentException("Out of range " + min + ".." + max);
		return value;
	}
}
