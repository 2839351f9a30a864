package id.co.cynonex.jonec.agent.client.common;

import id.co.cynonex.jonec.agent.client.JAClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.Ansi.Color;

/**
 * Console output and date helpers shared by the client classes.
 */
public final class Util {

	private Util() {
	}

	/**
	 * Prints msg as one line, coloured by its JAClient.MESSAGE_TYPE_*: output plain, errors red,
	 * commands yellow and system messages cyan.
	 */
	public static void print(final String msg, final int msgType) {
		Ansi ansi = Ansi.ansi();
		switch (msgType) {
		case JAClient.MESSAGE_TYPE_ERROR:
			ansi.fg(Color.RED);
			break;
		case JAClient.MESSAGE_TYPE_COMMAND:
			ansi.fg(Color.YELLOW);
			break;
		case JAClient.MESSAGE_TYPE_SYSTEM:
			ansi.fg(Color.CYAN);
			break;
		default:
			break;
		}
		System.out.println(ansi.a(msg).reset());
	}

	public static String dateFormat(final Date date, final String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
