package misc;

import java.util.Map;

public class Utils
{
	// Maps the nick's hash code onto a non-negative value in the 24-bit RGB range
	public static int getColorFromNick(final String nick)
	{
		// Halving first keeps the sum from overflowing; Integer.MIN_VALUE gives -1/128 = 0, and
		// Integer.MAX_VALUE gives 2147483646/128 = 0xffffff.
		return (nick.hashCode()/2+1073741823)/128;
	}

	public static String getColorString(final int color)
	{
		String colorstring = Integer.toString(Math.min(color, 0xffffff), 16);
		// Left-pad to six hex digits, so 0xff becomes "0000ff".
		while(colorstring.length() < 6)
			colorstring = "0" + colorstring;
		return colorstring;
	}

	public static String getFreeKey(final String desired, final Map<String, ?> map)
	{
		if(map.containsKey(desired))
		{
			// The first duplicate gets suffix 2, as in "nick2".
			int number = 2;
			while(map.containsKey(desired+number))
				number++;
			return desired+number;
		}
		return desired;
	}
}
