/*
 * Stand-in for the Simplified/Traditional Chinese converter (not served by any registry): it hands on
 * to the platform's ICU transliterators.
 */
package taobe.tec.jcc;

import java.io.IOException;

import android.icu.text.Transliterator;

public class JChineseConvertor {

	private static JChineseConvertor instance;

	private final Transliterator toTraditional = Transliterator.getInstance("Hans-Hant");
	private final Transliterator toSimplified = Transliterator.getInstance("Hant-Hans");

	private JChineseConvertor() {
	}

	public static synchronized JChineseConvertor getInstance() throws IOException {
		if (instance == null) {
			instance = new JChineseConvertor();
		}
		return instance;
	}

	public String s2t(String text) {
		return toTraditional.transliterate(text);
	}

	public String t2s(String text) {
		return toSimplified.transliterate(text);
	}
}
