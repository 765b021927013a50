/*
 * Chooses the text a QR code will carry and keeps the side length it is drawn at. Text comes
 * straight from data, while other types read their value from the bundle under the type string as
 * key.
 */
package jaltetix.phone.utils;

import android.os.Bundle;

/**
 * The contents of a QR code and the side it is drawn at. TEXT_TYPE takes the text as it is; a
 * bundle carries the data of the other types.
 */
public class QRCodeEncoder {

	public static final String TEXT_TYPE = "TEXT_TYPE";

	private String contents;
	private final int dimension;

	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		this.dimension = dimension;
		// A null bundle falls back to data whatever the type is, so a missing bundle cannot cause
		// a failure here.
		if (TEXT_TYPE.equals(type) || bundle == null) {
			contents = data;
		} else {
			// Bundle.getString returns null when no entry has that key, so contents can end up
			// null.
			contents = bundle.getString(type);
		}
	}
}
