/*
 * Checks the misc library through Example's printed output and directly. Colours must print as six
 * lowercase hex digits within the RGB range, and free keys add a number starting at 2.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void examplePrintsTheColourAndAFreeKey() {
		// System.out is swapped for a buffer and restored in finally, so an exception from main
		// cannot leave later tests printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Example.main(new String[] {"nick", "nick", "nick2"});
		} finally {
			System.setOut(out);
		}
		String expected = "colour of nick: 803397" + System.lineSeparator()
				+ "free key for nick: nick3" + System.lineSeparator();
		assertEquals(expected, printed.toString());
	}

	@Test
	void coloursAreSixHexDigitsInTheRgbRange() {
		for (String nick : new String[] {"", "nick", "Notch", "polygenelubricants", "zzzzzzzzzz"}) {
			int color = Utils.getColorFromNick(nick);
			assertTrue(color >= 0 && color <= 0xffffff, nick);
			assertTrue(Utils.getColorString(color).matches("[0-9a-f]{6}"), nick);
		}
		assertEquals("0000ff", Utils.getColorString(0xff));
		// One past 0xffffff prints as ffffff, not 000000.
		assertEquals("ffffff", Utils.getColorString(0x1000000));
	}

	@Test
	void freeKeysCountFromTwo() {
		assertEquals("nick", Utils.getFreeKey("nick", Map.of("other", 1)));
		assertEquals("nick2", Utils.getFreeKey("nick", Map.of("nick", 1)));
		assertEquals("nick3", Utils.getFreeKey("nick", Map.of("nick", 1, "nick2", 1)));
	}
}
