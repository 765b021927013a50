/*
 * Parses news XML with SAX into a list of LibraryNews items, one per Row element in either
 * spelling. startElement takes attribute data from the row itself, its itemAction child and its
 * param child. Element text is buffered between tags and assigned in endElement. The finished item
 * is appended when its row closes, and getLibraryNewsList returns the collected list.
 */
package jaltetix.phone.hylib.lbs;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXLibraryNewsHandler extends DefaultHandler
{
	private final String TAG_ROW="Row";
	private final String TAG_ROW_LOWER="row";
	private final String TAG_TAB_NAME="tabName";
	private final String TAG_TITLE="title";
	private final String TAG_DEVISION_NAME="devisionName";
	private final String TAG_POST_DATE="postDate";
	private final String TAG_ITEM_ACTION="itemAction";
	private final String TAG_PARAM="param";
	private final String TAG_TARGET_URL="targetUrl";
	private final String TAG_TARGET_TYPE="targetType";
	private final String TAG_X_POST_DATE="xpostdate";//與postDate意思相同,同樣存入postDate
	
	private LibraryNews libraryNews;
	private List<LibraryNews> libraryNewsList;
	private StringBuilder builder;
	
	
	public SAXLibraryNewsHandler()
	{
		libraryNewsList=new ArrayList<LibraryNews>();
	}

    @Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// The buffer restarts at every start tag, so each text element's end tag sees only its own
		// text.
		builder = new StringBuilder();
		// Both Row and row open an item, so feeds using either spelling parse the same way.
		if (localName.equals(TAG_ROW) || localName.equals(TAG_ROW_LOWER))
		{
			libraryNews = new LibraryNews();		
			libraryNews.setTargetUrl(attributes.getValue(TAG_TARGET_URL));
			libraryNews.setTargetType(attributes.getValue(TAG_TARGET_TYPE));
			
			
		}
		else if (localName.equals(TAG_ITEM_ACTION))
		{
			// itemAction and param attributes go to the current row, so these elements must appear
			// inside a row.
			libraryNews.setItemActionMethod(attributes.getValue("method"));
			libraryNews.setItemActionModule(attributes.getValue("module"));
			libraryNews.setItemActionName(attributes.getValue("name"));
			libraryNews.setItemActionType(attributes.getValue("type"));
			
			
		}
		else if (localName.equals(TAG_PARAM))
		{
			// Each item keeps one name/value pair, so with several param elements the last one
			// wins.
			libraryNews.setParamValue(attributes.getValue("value"));
			libraryNews.setParamName(attributes.getValue("name"));
			
			
		}

	}

    @Override
	public void characters(char[] ch, int start, int length)
	{
		builder.append(ch, start, length);

	}

    @Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		String tmp = builder.toString();
		if (localName.equals(TAG_TAB_NAME))
		{
			libraryNews.setTabName(tmp);
		}
		else if (localName.equals(TAG_TITLE))
		{
			libraryNews.setTitle(tmp);
		}
		else if (localName.equals(TAG_DEVISION_NAME))
		{
			libraryNews.setDevisionName(tmp);
		}
		else if (localName.equals(TAG_POST_DATE))
		{
			libraryNews.setPostDate(tmp);
		}
		else if (localName.equals(TAG_X_POST_DATE))
		{
			libraryNews.setPostDate(tmp);
		}
		else if (localName.equals(TAG_ROW) || localName.equals(TAG_ROW_LOWER))
		{
			libraryNewsList.add(libraryNews);
		}
	}
	
	
	public List<LibraryNews> getLibraryNewsList()
	{
		return libraryNewsList;
	}

}
