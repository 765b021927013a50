package jaltetix.phone.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The answer to a submitted action (renew, delete, insert, settings...):
 * {@code <root status="success|fail" messageType="normal|error"><msg>text</msg></root>}.
 * The status is never null: a missing one reads as "".
 */
public class SAXActionXmlHandler extends SAXReaderInfoXmlHandler {

	private static final String ATTR_MESSAGE_TYPE = "messageType";

	public String messageType = "normal";

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase(TAG_ROOT) && attributes.getValue(ATTR_MESSAGE_TYPE) != null) {
			messageType = attributes.getValue(ATTR_MESSAGE_TYPE);
		}
	}

	@Override
	public String getStatus() {
		String status = super.getStatus();
		return status == null ? "" : status;
	}
}
