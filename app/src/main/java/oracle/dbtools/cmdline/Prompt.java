package oracle.dbtools.cmdline;

import java.io.IOError;
import java.util.Arrays;

import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * A question asked on the console: its text is a CommandMessages entry, an empty answer takes the
 * default, and with choices it is asked again until one of them is given.
 */
public final class Prompt {
	private Prompt(String messageKey, String defaultAnswer, String[] choices) {
		this.messageKey = messageKey;
		this.defaultAnswer = defaultAnswer;
		this.choices = choices;
	}

	public static Prompt prompt(String messageKey, String defaultAnswer, String... choices) {
		return new Prompt(messageKey, defaultAnswer, choices);
	}

	public String prompt(Console console) {
		String text = CommandMessages.getString(messageKey) + (defaultAnswer == null ? "" : " [" + defaultAnswer + "]") + ": ";
		while (true) {
			String answer;
			try {
				answer = console.readLine(text.replace("%", "%%"));
			} catch (IOError e) {
				// the stream consoles report the end of their input so
				answer = null;
			}
			if (NullOrEmpty.nullOrEmpty(answer == null ? null : answer.trim())) {
				return defaultAnswer;
			}
			answer = answer.trim();
			if (choices.length == 0 || Arrays.asList(choices).contains(answer)) {
				return answer;
			}
		}
	}

	private final String messageKey;
	private final String defaultAnswer;
	private final String[] choices;
}
