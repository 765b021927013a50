/*
 * SAX callback that builds one RSSFeed and its RSSItems from an RSS document. startDocument
 * creates a fresh feed and item, startElement maps each tag to a numeric state and clears the text
 * buffer, and characters writes the buffered text to the field that state selects. endElement adds
 * the current item to the feed when an item closes. Items are accepted only when the constructor
 * flag is true; otherwise the first item stops the parse, and getFeed returns what was collected.
 */
package jaltetix.phone.rss;

import android.content.Context;

import jaltetix.phone.gip.ConstantClass;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler {
	
	// Feed and Item Objects to use for temporary storage
	RSSFeed rssFeed;
	RSSItem rssItem;
	String lastElementName = "";

	private Context mContext;
	
	final int RSS_TITLE = 1;
	final int RSS_LINK = 2;
	final int RSS_DESCRIPTION = 3;
	final int RSS_CATEGORY = 4;
	final int RSS_PUBDATE = 5;
	final int RSS_GUID = 6;
	final int RSS_LASTBUILDDATE = 7;
	final int RSS_PUBLISHER = 8;
	
	/**
	 * 0 means the text of the current element is ignored; other values are the RSS_ constants
	 * above.
	 */
	int currentstate = 0;
	/**
	 * characters can be called several times for one element, so text is accumulated here and each
	 * call rewrites the target field with the full trimmed text so far.
	 */
	private StringBuffer dataBuf = new StringBuffer();
	/**
	 * Lets later chunks of the same element keep updating a feed field once the first chunk made
	 * its getter non-null. Example: a title arriving as "Tech " then "News" first sets "Tech",
	 * then "Tech News". Reset by every startElement.
	 */
	private boolean feedValueOpen;
	
	boolean itemState;
	
	public RSSHandler(Context context, boolean state) {
		mContext = context;
		itemState = state;
	}

	public RSSFeed getFeed() {
		return rssFeed;
	}

	@Override
	public void startDocument() throws SAXException {
		rssFeed = new RSSFeed(mContext);
		rssItem = new RSSItem();
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		currentstate = 0;
		
		dataBuf.setLength(0);	
		feedValueOpen = false;
		
		if (localName.equals("channel"))
			return;
		else if (localName.equals("item")) {
			if (itemState == true) {

				rssItem = new RSSItem();
			} else {
				// Anything parsed before this point, such as the channel title, is already in
				// rssFeed when the exception ends parsing.
				throw new SAXException("true");
			}
			return;
		} else if (localName.equals("title")) {
			currentstate = RSS_TITLE;
			return;
		} else if (localName.equals("description")) {
			currentstate = RSS_DESCRIPTION;
			return;
		} else if (localName.equals("link")) {
			currentstate = RSS_LINK;
			return;
		} else if (localName.equals("category")) {
			currentstate = RSS_CATEGORY;
			return;
		} else if (localName.equals("pubDate")) {
			currentstate = RSS_PUBDATE;
			return;
		} else if (localName.equals("guid")) {
			currentstate = RSS_GUID;
			return;
		} else if (localName.equals("lastBuildDate")) {
			currentstate = RSS_LASTBUILDDATE;
			return;
		} else if (localName.equals("MetaField") && "DC.Publisher".equals(atts.getValue("name"))) {
			currentstate = RSS_PUBLISHER;
			return;
		} else {
			currentstate = 0;
			return;
		}
		
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// The item is added only at its end tag, after all its child elements have filled it; a
		// new RSSItem is created at each item start, so each added item is a distinct object.
		if (localName.equals("item"))
			rssFeed.addItem(rssItem);
		else
			return;

	}

	@Override
	public void characters(char ch[], int start, int length) {

		dataBuf.append(ch,start,length);
		
		String theString = dataBuf.toString().trim();
		
		switch(currentstate) {
		case 0 :
			break;
		case RSS_TITLE:
			// The feed title is set only while it is still null, so the first title in the
			// document wins. Every title also goes to the current item, including the one created
			// in startDocument.
			if(rssFeed.getTitle() == null || feedValueOpen)
			{
				feedValueOpen = true;
				rssFeed.setTitle(theString);
				ConstantClass.showLog("theString", theString);
			}
			rssItem.setTitle(theString);
			break;
		case RSS_LINK:
			rssItem.setLink(theString);
			break;
		case RSS_DESCRIPTION:
			if(rssFeed.getDescription() == null || feedValueOpen)
			{
				feedValueOpen = true;
				rssFeed.setDescription(theString);
			}
			rssItem.setDescription(theString);
			break;
		case RSS_CATEGORY:
			rssItem.setCategory(theString);
			break;
		case RSS_PUBDATE:
			rssItem.setPubDate(theString);
			break;
		case RSS_GUID:
			rssItem.setGuid(theString);
			break;
		case RSS_LASTBUILDDATE:
			if(rssFeed.getLastBuildDate() == null || feedValueOpen)
			{
				feedValueOpen = true;
				rssFeed.setLastBuildDate(theString);
			}
			break;
		case RSS_PUBLISHER:
			if(rssFeed.getPublisher() == null || feedValueOpen)
			{
				feedValueOpen = true;
				rssFeed.setPublisher(theString);
			}
			break;
		
		default:;
		
		}
		
	}
}
