package jaltetix.phone.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Course reserves: {@code <root><row><scId>12</scId><className/><orgName/><teacherName/><count>3</count></row>...</root>}.
 * Each row becomes a map keyed by the child element names.
 */
public class SAXSpecialClassInfoXmlHandler extends DefaultHandler {

	private static final String TAG_ROW = "row";

	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private Map<String, String> row;
	private StringBuilder builder = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		builder = new StringBuilder();
		if (localName.equalsIgnoreCase(TAG_ROW)) {
			row = new HashMap<String, String>();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase(TAG_ROW)) {
			rows.add(row);
			row = null;
		} else if (row != null) {
			row.put(localName, builder.toString().trim());
		}
	}

	public List<Map<String, String>> getRows() {
		return rows;
	}
}
