/*
 * Base64 encoding and decoding through java.util.Base64. Encoding uses the basic encoder. Decoding
 * uses the MIME decoder, which skips characters outside the alphabet such as line breaks.
 * Malformed input is rethrown as an IOException.
 */
package jaltetix.phone.utils;

import java.io.IOException;

/**
 * Base64 text of bytes and back (standard alphabet, no line breaks).
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(byte[] source) throws IOException {
		try {
			// An IllegalArgumentException from the decoder, such as one for bad padding, is
			// wrapped so callers only handle IOException.
			return java.util.Base64.getMimeDecoder().decode(source);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
