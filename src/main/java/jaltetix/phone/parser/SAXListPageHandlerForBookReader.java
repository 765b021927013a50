/*
 * Turns a list-page XML document into maps and lists through SAX callbacks, and exposes them
 * through getters once parsing ends. startElement clears the shared text buffer, copies attributes
 * of page-level elements and opens a record for each Article or Field. It also raises the
 * inArticles and inFieldList flags that steer later callbacks. characters fills the buffer, and
 * endElement reads it to store each child's text in the current article map, the field-name list
 * or the current CatItem. Each Article's attributes and its child text land in two lists that pair
 * by index.
 */
package jaltetix.phone.parser;

import jaltetix.phone.gip.domain.CatItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SAXListPageHandlerForBookReader extends SAXListPageXmlHandler {

	/**
	 * Each constant is matched against localName, never qName, and the attribute constants double
	 * as keys in the result maps, so callers look up values such as "targetId" by the same string.
	 */
	private final String TAG_UNITNAME = "UnitName";
	private final String TAG_BACKGROUND = "Background";
	private final String TAG_TITLE = "Title";
	private final String TAG_PROMOTION = "Promotion";
	private final String TAG_TEMPLATE = "Template";
	private final String TAG_FIELDLIST = "FieldList";
	private final String TAG_FIELD = "Field";
	private final String TAG_ARTICLES = "Articles";
	private final String TAG_ARTICLE = "Article";
	private final String TAG_ARTICLE_TITLE = "title";
	private final String TAG_ARTICLE_SUBTITLE = "subtitle";
	private final String TAG_ARTICLE_ITEMID = "itemId";
	private final String TAG_ARTICLE_RIGHT_FOOTER = "rightFooter";
	private final String TAG_ARTICLE_LEFT_FOOTER = "leftFooter";
	private final String TAG_ARTICLE_ITEM_IMAGE = "itemImage";
	private final String TAG_ARTICLE_ITEM_ACTION = "itemAction";
	private final String TAG_ARTICLE_IMAGE = "image";
	private final String TAG_CAT_LIST = "CatList";
	private final String TAG_CAT_ITEM = "CatItem";
	private final String TAG_CAT_CODE = "CatCode";
	private final String TAG_CAT_NAME = "CatName";
	private final String TAG_CAT_COUNT = "CatCount";
	private final String TAG_SEARCH = "Search";
	private final String TAG_PARTIALLY_LOAD = "PartiallyLoadInfo";
	private final String TAG_LOGININFO = "LoginInfo";
	private final String ATTR_LOGININFO_LOGINED = "logined";
	private final String ATTR_LOGININFO_DISPLAY = "display";
	private final String ATTR_LOGININFO_NAME = "name";
	private final String ATTR_LOGININFO_TOKENID = "tokenId";
	private final String ATTR_IMAGE = "image";
	private final String ATTR_COLOR = "color";
	private final String ATTR_CELLIMAGE = "cellImage";
	private final String ATTR_CELLCOLOR = "cellColor";
	private final String ATTR_COUNT = "count";
	private final String ATTR_DEFAULT = "default";
	private final String ATTR_NAME = "name";
	private final String ATTR_MENUTYPE = "menuType";
	private final String ATTR_TARGETTYPE = "targetType";
	private final String ATTR_TARGETID = "targetId";
	private final String ATTR_TARGETURL = "targetUrl";
	private final String ATTR_TARGETFEED = "targetFeed";
	private final String ATTR_TARGETPATH = "targetPath";
	private final String ATTR_TARGETCATEGORY = "targetCategory";
	private final String ATTR_GETLPCATEGORY = "getLPCategory";
	private final String ATTR_UPDATEMODE = "updateMode";
	private final String ATTR_TYPE = "type";
	private final String ATTR_SORTABLE = "sortable";
	private final String ATTR_TEXTCOLOR = "textcolor";
	private final String ATTR_PREFIX = "prefix";
	private final String ATTR_SEARCH_ENABLE = "enabled";
	private final String ATTR_SEARCH_HINT = "hint";
	private final String ATTR_SEARCH_CURKEYWORD = "curKeyword";
	private final String ATTR_PARTIAL_LOAD_ALL_ITEM = "allItemCount";
	private final String ATTR_PARTIAL_LOAD_START_ITEM = "startItemIndex";
	private final String ATTR_PARTIAL_LOAD_END_ITEM = "endItemIndex";
	private final String ATTR_COLUMN_COUNT = "columnCount";
	/**
	 * These stay null until the matching element is seen; columnCount comes from the Articles
	 * attribute rather than from element text.
	 */
	private String UnitName, Title, columnCount;
	/**
	 * tmpMap is scratch for the Article or Field being read. The three page maps are created once
	 * and only written to, so a repeated element overwrites earlier keys, and a missing attribute
	 * is stored as a null value because Attributes.getValue returns null.
	 */
	private Map<String, String> tmpMap, Background = new HashMap<String, String>(), Promotion = new HashMap<String, String>(), Template = new HashMap<String, String>();
	/**
	 * Content of the current Article, replaced at each Article start tag; values are Strings
	 * except the nested itemAction map.
	 */
	private Map<String, Object> tmpMap_object;
	/**
	 * Articles.get(i) holds the child text and Articles_attrs.get(i) the attributes of the same
	 * Article, because the attribute map is added at its start tag and the content map at its end
	 * tag.
	 */
	private ArrayList<Map<String, Object>> Articles = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, String>> Articles_attrs = new ArrayList<Map<String, String>>();
	private ArrayList<String> FieldList = new ArrayList<String>();
	/**
	 * Recreated at every start tag, so at an end tag it holds only the text read since the most
	 * recent start tag; for an element with children that is just the text after the last child
	 * began.
	 */
	private StringBuilder builder;
	private boolean inArticles = false, inFieldList = false;
	/**
	 * Keyed by each Field's name attribute, so two Fields with the same name keep only the later
	 * attribute map.
	 */
	private Map<String, Map<String, String>> FieldList_Attrs = new HashMap<String, Map<String, String>>();
	/**
	 * tmpCat is not cleared when its CatItem closes.
	 */
	private CatItem tmpCat;
	private List<CatItem> catList;
	private Map<String, String> searchInfoMap = new HashMap<String, String>();
	private Map<String, String> partialLoadInfoMap = new HashMap<String, String>();
	/**
	 * Unlike the other maps this starts null and is built only when a LoginInfo element appears,
	 * so the getter returns null for pages without one.
	 */
	private Map<String, String> loginInfoMap;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Starting a fresh buffer here is what keeps text from a previous sibling or parent out of
		// this element's value.
		builder = new StringBuilder();

		if (localName.equals(TAG_BACKGROUND)) {
			Background.put(ATTR_IMAGE, attributes.getValue(ATTR_IMAGE));
			Background.put(ATTR_COLOR, attributes.getValue(ATTR_COLOR));
			Background.put(ATTR_CELLIMAGE, attributes.getValue(ATTR_CELLIMAGE));
			Background.put(ATTR_CELLCOLOR, attributes.getValue(ATTR_CELLCOLOR));
		} else if (localName.equals(TAG_PROMOTION)) {
			Promotion.put(ATTR_COUNT, attributes.getValue(ATTR_COUNT));
		} else if (localName.equals(TAG_TEMPLATE)) {
			Template.put(ATTR_DEFAULT, attributes.getValue(ATTR_DEFAULT));
		} else if (localName.equals(TAG_ARTICLES)) {
			// Stored through the setter, so a later setColumnCount call overrides the parsed
			// value.
			setColumnCount(attributes.getValue(ATTR_COLUMN_COUNT));
			inArticles = true;
		} else if (inArticles && localName.equals(TAG_ARTICLE)) {
			tmpMap = new HashMap<String, String>();
			tmpMap.put(ATTR_TARGETTYPE, attributes.getValue(ATTR_TARGETTYPE));
			tmpMap.put(ATTR_TARGETID, attributes.getValue(ATTR_TARGETID));
			tmpMap.put(ATTR_TARGETURL, attributes.getValue(ATTR_TARGETURL));
			tmpMap.put(ATTR_TARGETCATEGORY, attributes.getValue(ATTR_TARGETCATEGORY));
			tmpMap.put(ATTR_TARGETFEED, attributes.getValue(ATTR_TARGETFEED));
			tmpMap.put(ATTR_TARGETPATH, attributes.getValue(ATTR_TARGETPATH));
			tmpMap.put(ATTR_GETLPCATEGORY, attributes.getValue(ATTR_GETLPCATEGORY));
			tmpMap.put(ATTR_UPDATEMODE, attributes.getValue(ATTR_UPDATEMODE));
			tmpMap.put("latitude", attributes.getValue("latitude"));
			tmpMap.put("longitude", attributes.getValue("longitude"));

			// The attribute map is recorded now, but the content map below joins Articles only at
			// the Article end tag.
			Articles_attrs.add(tmpMap);

			tmpMap_object = new HashMap<String, Object>();
		} else if (localName.equals(TAG_FIELDLIST)) {
			inFieldList = true;
		} else if (inFieldList && localName.equals(TAG_FIELD)) {
			tmpMap = new HashMap<String, String>();
			tmpMap.put(ATTR_TYPE, attributes.getValue(ATTR_TYPE));
			tmpMap.put(ATTR_NAME, attributes.getValue(ATTR_NAME));
			tmpMap.put(ATTR_SORTABLE, attributes.getValue(ATTR_SORTABLE));
			tmpMap.put(ATTR_TEXTCOLOR, attributes.getValue(ATTR_TEXTCOLOR));
			tmpMap.put(ATTR_PREFIX, attributes.getValue(ATTR_PREFIX));
			// The map is keyed by the name attribute here, while endElement separately appends the
			// Field's text to FieldList.
			FieldList_Attrs.put(attributes.getValue(ATTR_NAME), tmpMap);
		} else if (localName.equals(TAG_SEARCH)) {
			searchInfoMap.put(ATTR_SEARCH_ENABLE, attributes.getValue(ATTR_SEARCH_ENABLE));
			searchInfoMap.put(ATTR_SEARCH_HINT, attributes.getValue(ATTR_SEARCH_HINT));
			searchInfoMap.put(ATTR_SEARCH_CURKEYWORD, attributes.getValue(ATTR_SEARCH_CURKEYWORD));
		} else if (localName.equals(TAG_PARTIALLY_LOAD)) {
			partialLoadInfoMap.put(ATTR_PARTIAL_LOAD_ALL_ITEM, attributes.getValue(ATTR_PARTIAL_LOAD_ALL_ITEM));
			partialLoadInfoMap.put(ATTR_PARTIAL_LOAD_START_ITEM, attributes.getValue(ATTR_PARTIAL_LOAD_START_ITEM));
			partialLoadInfoMap.put(ATTR_PARTIAL_LOAD_END_ITEM, attributes.getValue(ATTR_PARTIAL_LOAD_END_ITEM));
		} else if (inArticles && localName.equals(TAG_ARTICLE_ITEM_ACTION)) {
			// This local map shadows the field tmpMap, so the Article's attribute map is left
			// alone; the action is nested under the key itemAction in the current article content.
			HashMap<String, String> tmpMap = new HashMap<String, String>();
			tmpMap.put("type", attributes.getValue("type"));
			tmpMap.put("url", attributes.getValue("url"));
			tmpMap_object.put(TAG_ARTICLE_ITEM_ACTION, tmpMap);
		} else if (localName.equals(TAG_LOGININFO)) {
			// A new map per LoginInfo element, so only the last one in the document is kept.
			loginInfoMap = new HashMap<String, String>();
			loginInfoMap.put(ATTR_LOGININFO_LOGINED, attributes.getValue(ATTR_LOGININFO_LOGINED));
			loginInfoMap.put(ATTR_LOGININFO_DISPLAY, attributes.getValue(ATTR_LOGININFO_DISPLAY));
			loginInfoMap.put(ATTR_LOGININFO_NAME, attributes.getValue(ATTR_LOGININFO_NAME));
			loginInfoMap.put(ATTR_LOGININFO_TOKENID, attributes.getValue(ATTR_LOGININFO_TOKENID));
		} else if (localName.equals(TAG_CAT_ITEM)) {
			tmpCat = new CatItem();
		} else if (localName.equals(TAG_CAT_LIST)) {
			catList = new ArrayList<CatItem>();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may deliver one text node across several calls, so the pieces are appended
		// rather than assigned.
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// For example, <title>Book</title> inside Articles gives tmp = "Book", stored under key
		// "title".
		String tmp = builder.toString();

		if (localName.equals(TAG_UNITNAME)) {
			UnitName = tmp;
		} else if (localName.equals(TAG_TITLE)) {
			Title = tmp;
		} else if (localName.equals(TAG_ARTICLES)) {
			inArticles = false;
		} else if (inArticles && localName.equals(TAG_ARTICLE_TITLE)) {
			tmpMap_object.put(TAG_ARTICLE_TITLE, tmp);
		} else if (inArticles && localName.equals(TAG_ARTICLE_SUBTITLE)) {
			tmpMap_object.put(TAG_ARTICLE_SUBTITLE, tmp);
		} else if (inArticles && localName.equals(TAG_ARTICLE_ITEMID)) {
			tmpMap_object.put(TAG_ARTICLE_ITEMID, tmp);
		} else if (inArticles && localName.equals(TAG_ARTICLE_RIGHT_FOOTER)) {
			tmpMap_object.put(TAG_ARTICLE_RIGHT_FOOTER, tmp);
		} else if (inArticles && localName.equals(TAG_ARTICLE_LEFT_FOOTER)) {
			tmpMap_object.put(TAG_ARTICLE_LEFT_FOOTER, tmp);
		} else if (inArticles && localName.equals(TAG_ARTICLE_ITEM_IMAGE)) {
			tmpMap_object.put(TAG_ARTICLE_ITEM_IMAGE, tmp);
		} else if (inArticles && localName.equals(TAG_ARTICLE_IMAGE)) {
			tmpMap_object.put(TAG_ARTICLE_IMAGE, tmp);
		} else if (inArticles && localName.equals(TAG_ARTICLE)) {
			// The finished content map is appended here, keeping its index equal to that of its
			// attribute map.
			Articles.add(tmpMap_object);
		} else if (inArticles && localName.equals(TAG_CAT_CODE)) {
			tmpMap_object.put(TAG_CAT_CODE, tmp);
		} else if (localName.equals(TAG_FIELDLIST)) {
			inFieldList = false;
		} else if (localName.equals(TAG_FIELD)) {
			// Unlike the start-tag side, this is not gated by inFieldList, so a Field end tag
			// anywhere outside Articles adds its text.
			FieldList.add(tmp);
		} else if (tmpCat != null) {
			if (localName.equals(TAG_CAT_CODE)) {
				tmpCat.setCatCode(tmp);
			} else if (localName.equals(TAG_CAT_NAME)) {
				tmpCat.setCatName(tmp);
			} else if (localName.equals(TAG_CAT_COUNT)) {
				tmpCat.setCatCount(tmp);
			} else if (localName.equals("xqCondition")) {
				tmpCat.setXqCondition(tmp);
			} else if (localName.equals(TAG_ARTICLE_IMAGE)) {
				// Called once per image element, so a CatItem with several image children collects
				// them all.
				tmpCat.addImage(tmp);
			} else if (localName.equals(TAG_CAT_ITEM)) {
				// Adds the category to the list created at the CatList start tag.
				catList.add(tmpCat);
			}
		}
	}

	@Override
	public String getUnitName() {
		return UnitName;
	}

	@Override
	public String getTitle() {
		return Title;
	}

	@Override
	public Map<String, String> getBackground() {
		return Background;
	}

	@Override
	public Map<String, String> getTemplate() {
		return Template;
	}

	@Override
	public Map<String, String> getPromotion() {
		return Promotion;
	}

	@Override
	public ArrayList<Map<String, Object>> getArticles() {
		// The getters hand out the handler's own collections, and these collections are only ever
		// added to, so results from one handler instance build up over several parses.
		return Articles;
	}

	@Override
	public ArrayList<Map<String, String>> getArticlesAttrs() {
		return Articles_attrs;
	}

	@Override
	public ArrayList<String> getFieldList() {
		return FieldList;
	}

	@Override
	public Map<String, Map<String, String>> getFieldListAttrs() {
		return FieldList_Attrs;
	}

	@Override
	public Map<String, String> getSearchInfoMap() {
		return searchInfoMap;
	}

	@Override
	public void setSearchInfoMap(Map<String, String> searchInfoMap) {
		// Replaces the whole map, so entries parsed from Search are no longer returned.
		this.searchInfoMap = searchInfoMap;
	}

	@Override
	public Map<String, String> getPartialLoadInfoMap() {
		return partialLoadInfoMap;
	}

	@Override
	public Map<String, String> getLoginInfoMap() {
		return loginInfoMap;
	}

	@Override
	public void setLoginInfoMap(Map<String, String> loginInfoMap) {
		// Replaces the parsed LoginInfo map outright; passing null makes the getter return null.
		this.loginInfoMap = loginInfoMap;
	}

	@Override
	public List getCatList() {
		// Null unless a CatList element was parsed.
		return catList;
	}

	@Override
	public String getColumnCount() {
		return columnCount;
	}

	@Override
	public void setColumnCount(String columnCount) {
		this.columnCount = columnCount;
	}
}
