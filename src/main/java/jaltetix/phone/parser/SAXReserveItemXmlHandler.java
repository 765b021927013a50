/*
 * Collects a reservation response. Each item element becomes a map of all its attributes, keyed by
 * qualified name, and is appended to itemList at its end tag. saveAction and reserveDate keep
 * their text, and tag names are compared case-insensitively.
 */
package jaltetix.phone.parser;

import jaltetix.phone.gip.ConstantClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXReserveItemXmlHandler extends DefaultHandler {

	private final String TAG_ACTION = "saveAction";
	private final String TAG_ITEM = "item";
	private final String TAG_RESERVE_DATE = "reserveDate";
	private StringBuilder builder;
	private String action;
	private List<Map<String, String>> itemList;
	private Map<String, String> tmpMap;
	private String reserveDate;
 
	/**
	 * itemList starts empty and is only set here, so getItemList returns an empty list rather than
	 * null when no item tag was parsed.
	 */
	public SAXReserveItemXmlHandler() {
		itemList = new ArrayList<Map<String, String>>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		builder = new StringBuilder();
		if (localName.toLowerCase().equals(TAG_ITEM.toLowerCase())) {
			tmpMap = new HashMap<String, String>();
			for (int i = 0; i < attributes.getLength(); ++i) {
				String key = attributes.getQName(i);
				String value = attributes.getValue(i);
				tmpMap.put(key, value);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		builder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Unlike the other two handlers, the text is not trimmed, so surrounding whitespace and
		// line breaks stay in action and reserveDate.
		final String tmp = builder.toString();
		
		if (localName.toLowerCase().equals(TAG_ACTION.toLowerCase())) {
			action = tmp;
		}else if (localName.toLowerCase().equals(TAG_ITEM.toLowerCase())) {
			itemList.add(tmpMap);
		} else if (localName.toLowerCase().equals(TAG_RESERVE_DATE.toLowerCase())) {
			reserveDate = tmp;
			ConstantClass.showLog("de", "tmp="+tmp);
		}
	}

	public String getAction() {
		return action;
	}

	public List<Map<String, String>> getItemList() {
		return itemList;
	}

	public String getReserveDate() {
		return reserveDate;
	}
	
}
