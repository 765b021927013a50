/*
 * SAX handler that reads choice groups. Each items element becomes a map holding its id,
 * multiSection and multiValueSeperator attributes. The item children of that element add
 * value/text maps to a list, which is stored in the group's map under "item" when the group
 * closes. Finished groups collect in itemList in document order.
 */
package jaltetix.phone.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXBookQueryItemsXmlHandler extends DefaultHandler{

	final private String TAG_ITEMS = "items";
	final private String TAG_ITEM_ID = "id";
	final private String TAG_ITEM_MULTI_SELECTION = "multiSection";
	final private String TAG_ITEM_MULTI_VALUE_SEP = "multiValueSeperator";
	
	final private String TAG_ITEM = "item";
	final private String TAG_VALUE = "value";
	final private String TAG_TEXT = "text";
	
	private List<Map<String, String>> items;
	/**
	 * Holds one map per closed items element, in document order.
	 */
	private List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
	private Map<String, String> tmpItem;
	private HashMap<String, Object> tmpItemMap;
	
	private StringBuilder builder;
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		builder = new StringBuilder();
		
		if( localName.equals(TAG_ITEMS) ){
			tmpItemMap = new HashMap<String, Object>();
			// A missing attribute is stored as null, since Attributes.getValue returns null for
			// it.
			tmpItemMap.put(TAG_ITEM_ID, attributes.getValue(TAG_ITEM_ID));
			tmpItemMap.put(TAG_ITEM_MULTI_SELECTION, attributes.getValue(TAG_ITEM_MULTI_SELECTION));
			tmpItemMap.put(TAG_ITEM_MULTI_VALUE_SEP, attributes.getValue(TAG_ITEM_MULTI_VALUE_SEP));
			
			items = new ArrayList<Map<String, String>>();
		
		}else if( localName.equals(TAG_ITEM) ){
			// it's to record item (value / text) const
			tmpItem = new HashMap<String, String>();
			
			tmpItem.put(TAG_VALUE, attributes.getValue(TAG_VALUE));
			tmpItem.put(TAG_TEXT, attributes.getValue(TAG_TEXT));
			
			// Requires item to sit inside an items element. Before the first items element, items
			// is null; after a group closes, an item would join that earlier group's list.
			items.add(tmpItem);
		}

	}
	
	public void characters(char[] ch, int start, int length)
    {
    	builder.append(ch, start, length);    
    }
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
    {
		// it's to store items in other value
		if( localName.equals(TAG_ITEMS) ){
			
			// The group map holds the same list that item elements were added to.
			tmpItemMap.put(TAG_ITEM, items);
			itemList.add(tmpItemMap);
		}
    }
	
	
	/**
	 * Returns only the list of the most recently opened items group.
	 */
	public List<Map<String, String>> getItems()
    {
		return items;
    }

	public List<Map<String, Object>> getItemList()
    {
		return itemList;
    }
}
