package misc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Example of the library: for the nick given first, prints its colour as six hex digits and the
 * free key for it when the names given after it are already taken.
 */
public final class Example {
	private Example() {
	}

	public static void main(final String[] args) {
		if (args.length == 0) {
			System.out.println("usage: java misc.Example NICK [TAKEN_NAME ...]");
			return;
		}
		final String nick = args[0];
		final Map<String, Boolean> taken = new HashMap<>();
		Arrays.stream(args, 1, args.length).forEach(name -> taken.put(name, true));
		System.out.println("colour of " + nick + ": " + Utils.getColorString(Utils.getColorFromNick(nick)));
		System.out.println("free key for " + nick + ": " + Utils.getFreeKey(nick, taken));
	}
}
