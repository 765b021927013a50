package jaltetix.phone.hylib.lbs;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The branches that hold a book: {@code <root><rows><row><KeepSiteId>A</KeepSiteId>...</row></rows></root>}.
 * Collects each KeepSiteId once, in the order met.
 */
public class GetAtLibHoldByBidHandler extends DefaultHandler {

	private static final String TAG_KEEP_SITE_ID = "KeepSiteId";

	private final List<String> keepSiteList = new ArrayList<String>();
	private StringBuilder builder = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		builder = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals(TAG_KEEP_SITE_ID)) {
			String keepSiteId = builder.toString().trim();
			if (keepSiteId.length() > 0 && !keepSiteList.contains(keepSiteId)) {
				keepSiteList.add(keepSiteId);
			}
		}
	}

	public List<String> getKeepSiteList() {
		return keepSiteList;
	}
}
