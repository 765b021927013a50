/*
 * Collects a list page description from SAX events into maps and lists that callers read through
 * the getters once parsing ends. startElement starts a fresh text buffer and reads the attributes
 * of the tags it recognizes. characters appends text to that buffer, and endElement stores the
 * trimmed text according to the tag name. The flags inArticles and inFieldList, held between the
 * matching start and end tags, decide whether article and field tags are handled. The article,
 * field and category being built sit in shared temporary fields between their start and end tags,
 * and tag names are compared case-sensitively against localName.
 */
package jaltetix.phone.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXListPageXmlHandler extends DefaultHandler{
	
	//Constants
	private final String TAG_UNITNAME="UnitName", TAG_BACKGROUND="Background", TAG_TITLE="Title", TAG_PROMOTION="Promotion";
	private final String TAG_TEMPLATE="Template", TAG_FIELDLIST="FieldList", TAG_FIELD="Field", TAG_ARTICLES="Articles";
	private final String TAG_ARTICLE="Article", TAG_ARTICLE_TITLE="title", TAG_ARTICLE_SUBTITLE="subtitle";
	private final String TAG_ARTICLE_IMAGE="image", TAG_ARTICLE_ITEMID="itemId";
	private final String TAG_ARTICLE_RIGHT_FOOTER="rightFooter", TAG_ARTICLE_LEFT_FOOTER="leftFooter";
	private final String TAG_ARTICLE_ITEM_IMAGE="itemImage", TAG_ARTICLE_ITEM_ACTION="itemAction";
	private final String TAG_CAT_LIST="CatList", TAG_CAT_ITEM="CatItem", TAG_CAT_CODE="CatCode"
			, TAG_CAT_NAME="CatName", TAG_CAT_COUNT="CatCount"
			, TAG_SEARCH="Search", TAG_PARTIALLY_LOAD = "PartiallyLoadInfo"
			, TAG_LOGININFO = "LoginInfo";
	private final String ATTR_LOGININFO_LOGINED="logined", ATTR_LOGININFO_DISPLAY="display"
			, ATTR_LOGININFO_NAME="name", ATTR_LOGININFO_TOKENID="tokenId";
	
	private final String ATTR_IMAGE="image", ATTR_COLOR="color", ATTR_CELLIMAGE="cellImage", ATTR_CELLCOLOR="cellColor";
	private final String ATTR_COUNT="count", ATTR_DEFAULT="default";
	private final String ATTR_NAME="name", ATTR_MENUTYPE="menuType";
	private final String ATTR_TARGETTYPE="targetType", ATTR_TARGETID="targetId", ATTR_TARGETURL="targetUrl", ATTR_TARGETFEED="targetFeed"
			, ATTR_TARGETPATH="targetPath", ATTR_TARGETCATEGORY="targetCategory",ATTR_GETLPCATEGORY="getLPCategory", ATTR_UPDATEMODE="updateMode";
	private final String ATTR_TYPE="type", ATTR_SORTABLE="sortable", ATTR_TEXTCOLOR="textcolor", ATTR_PREFIX="prefix";
	private final String ATTR_SEARCH_ENABLE = "enabled", ATTR_SEARCH_HINT = "hint", ATTR_SEARCH_CURKEYWORD = "curKeyword";
	private final String ATTR_PARTIAL_LOAD_ALL_ITEM ="allItemCount", ATTR_PARTIAL_LOAD_START_ITEM="startItemIndex"
			, ATTR_PARTIAL_LOAD_END_ITEM="endItemIndex";
	private final String ATTR_OPEN_WITH_BROWSER = "openWithBrowser";
	
	//BackGround
	private Map<String,String> Background= new HashMap<String,String>();
	//Promotion
	private Map<String,String> Promotion= new HashMap<String,String>();
	//Template
	private Map<String,String> Template= new HashMap<String,String>();
	//Article
	private ArrayList<Map<String,Object>> Articles= new ArrayList<Map<String,Object>>();
	/**
	 * Attribute maps of each Article, added at the Article start tag, so entry i lines up with
	 * entry i of Articles, which receives that article's content map at its end tag.
	 */
	private ArrayList<Map<String,String>> Articles_attrs= new ArrayList<Map<String,String>>();
	
	//Search info map
	private Map<String, String> searchInfoMap = new HashMap<String, String>();
	private Map<String, String> partialLoadInfoMap = new HashMap<String, String>();
	
	//FieldList
	private ArrayList<String> FieldList = new ArrayList<String>();
	/**
	 * Field attributes keyed by the name attribute: a second Field with the same name replaces the
	 * earlier entry, and a Field without a name is stored under a null key.
	 */
	private Map<String, Map<String,String>> FieldList_Attrs = new HashMap<String, Map<String,String>>();
	
	//LoginInfo
	private Map<String, String> loginInfoMap;
	
	//Member vars
	private String UnitName, Title;
	/**
	 * Text buffer for the current element, replaced on every start tag, so an element that
	 * contains child elements ends up holding only the text after the start of its last child.
	 */
	private StringBuilder builder;
	private HashMap<String,String> tmpCat;
	/**
	 * Content map of the Article being parsed; article child tags and itemAction write into it
	 * until the Article end tag appends it to Articles.
	 */
	private Map<String, Object> tmpMap_object;
	private Map<String, String> tmpMap;
	private boolean inArticles=false, inFieldList=false;
	/**
	 * Stays null until a CatList start tag creates it, and a second CatList replaces the list
	 * built so far.
	 */
	private ArrayList<Map<String,String>> catList;
	private String columnCount;
	
	public SAXListPageXmlHandler(){
		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		builder = new StringBuilder();
		
		if(localName.equals(TAG_BACKGROUND)){
			//Construct background.
			Background.put("image", attributes.getValue(ATTR_IMAGE));
			Background.put("color", attributes.getValue(ATTR_COLOR));
			Background.put("cellImage", attributes.getValue(ATTR_CELLIMAGE));
			Background.put("cellColor", attributes.getValue(ATTR_CELLCOLOR));
		}
		else if(localName.equals(TAG_PROMOTION)){
			//Construct promotion
			Promotion.put("count", attributes.getValue(ATTR_COUNT));
		}
		else if(localName.equals(TAG_TEMPLATE)){
			//Construct template
			Template.put("default", attributes.getValue(ATTR_DEFAULT));
		}
		else if(localName.equals(TAG_ARTICLES)){
			// Stays true until the Articles end tag; Article, itemAction and the article child
			// tags are ignored outside it.
			inArticles = true;
		}
		else if((inArticles)&&(localName.equals(TAG_ARTICLE))){
			//Construct Article & Articles
			tmpMap = new HashMap<String, String>();
			// One attribute map per Article; latitude and longitude are read by literal names, and
			// openWithBrowser is stored under its own attribute name.
			tmpMap.put("targetType", attributes.getValue(ATTR_TARGETTYPE));
			tmpMap.put("targetId", attributes.getValue(ATTR_TARGETID));
			tmpMap.put("targetUrl", attributes.getValue(ATTR_TARGETURL));
			tmpMap.put("targetCategory", attributes.getValue(ATTR_TARGETCATEGORY));
			tmpMap.put("targetFeed", attributes.getValue(ATTR_TARGETFEED));
			tmpMap.put("targetPath", attributes.getValue(ATTR_TARGETPATH));
			tmpMap.put("getLPCategory", attributes.getValue(ATTR_GETLPCATEGORY));
			tmpMap.put("updateMode", attributes.getValue(ATTR_UPDATEMODE));			
			tmpMap.put(ATTR_OPEN_WITH_BROWSER, attributes.getValue(ATTR_OPEN_WITH_BROWSER));
			tmpMap.put("latitude", attributes.getValue("latitude"));
			tmpMap.put("longitude", attributes.getValue("longitude"));
			Articles_attrs.add(tmpMap);	
			
			// Fresh content map for this article, which the article's child end tags and
			// itemAction then fill.
			tmpMap_object = new HashMap<String, Object>();			
		}
		else if(localName.equals(TAG_FIELDLIST)){
			//Construct FieldList
			inFieldList = true;
		}
		else if(inFieldList&&localName.equals(TAG_FIELD)){
			//Construct Field
			tmpMap = new HashMap<String, String>();
			tmpMap.put("type", attributes.getValue(ATTR_TYPE));
			tmpMap.put("name", attributes.getValue(ATTR_NAME));
			tmpMap.put("sortable", attributes.getValue(ATTR_SORTABLE));
			tmpMap.put("textcolor", attributes.getValue(ATTR_TEXTCOLOR));
			tmpMap.put("prefix", attributes.getValue(ATTR_PREFIX));
			FieldList_Attrs.put(attributes.getValue(ATTR_NAME), tmpMap);	
		}else if(localName.equals(TAG_SEARCH)){
			//Construct SearchInfoMap
			this.searchInfoMap.put(ATTR_SEARCH_ENABLE
					, attributes.getValue(ATTR_SEARCH_ENABLE));
			this.searchInfoMap.put(ATTR_SEARCH_HINT
					, attributes.getValue(ATTR_SEARCH_HINT));
			this.searchInfoMap.put(ATTR_SEARCH_CURKEYWORD
					, attributes.getValue(ATTR_SEARCH_CURKEYWORD));
		}else if(localName.equals(TAG_PARTIALLY_LOAD)){
			// Construct PartiallyLoadInfo
			this.partialLoadInfoMap.put(ATTR_PARTIAL_LOAD_ALL_ITEM
					, attributes.getValue(ATTR_PARTIAL_LOAD_ALL_ITEM));
			this.partialLoadInfoMap.put(ATTR_PARTIAL_LOAD_START_ITEM
					, attributes.getValue(ATTR_PARTIAL_LOAD_START_ITEM));
			this.partialLoadInfoMap.put(ATTR_PARTIAL_LOAD_END_ITEM
					, attributes.getValue(ATTR_PARTIAL_LOAD_END_ITEM));
		}else if(inArticles&&localName.equals(TAG_ARTICLE_ITEM_ACTION)){
			//Construct ItemAction
			HashMap<String, String> tmpMap =  new HashMap<String, String>();
			tmpMap.put("type", attributes.getValue("type"));
			tmpMap.put("url", attributes.getValue("url"));
			tmpMap_object.put("itemAction",tmpMap);
		}else if (localName.equals(TAG_LOGININFO)){
			// A new map per LoginInfo tag, so getLoginInfoMap stays null when the document has
			// none, and the last LoginInfo wins.
			this.loginInfoMap = new HashMap<String, String>();
			
			this.loginInfoMap.put(ATTR_LOGININFO_LOGINED, attributes.getValue(ATTR_LOGININFO_LOGINED));
			this.loginInfoMap.put(ATTR_LOGININFO_DISPLAY, attributes.getValue(ATTR_LOGININFO_DISPLAY));
			this.loginInfoMap.put(ATTR_LOGININFO_NAME, attributes.getValue(ATTR_LOGININFO_NAME));
			this.loginInfoMap.put(ATTR_LOGININFO_TOKENID, attributes.getValue(ATTR_LOGININFO_TOKENID));
			
		}else if (localName.equals(TAG_CAT_ITEM)){
			// Category entry filled by the CatCode, CatName and CatCount end tags and appended to
			// catList at the CatItem end tag.
			tmpCat = new HashMap<String , String>(); 
		}else if (localName.equals(TAG_CAT_LIST)){
			catList = new ArrayList<Map<String,String>>();
		}
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Text can arrive in several calls for one element, so it is appended; this relies on
		// startElement having created builder.
		builder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// 先判斷是否需要Trim
		// 只要有元素的Value不需要trim，
		// 就要把下列的trim的動作拿掉，
		// 在ELSE IF裡面的trim的動作要改成trim
		
		final String tmp = builder.toString().trim();
		
		// Matched case-sensitively, so an article's lowercase title tag does not land here and
		// falls through to the article branch below.
		if(localName.equals(TAG_UNITNAME))
		{
			UnitName = tmp;
		}
		else if(localName.equals(TAG_TITLE))
		{
			Title = tmp;
		}
		else if(localName.equals(TAG_ARTICLES)){
			inArticles = false;
		}
		else if(inArticles&&localName.equals(TAG_ARTICLE_TITLE)){
			tmpMap_object.put("title", tmp);
		}
		else if(inArticles&&localName.equals(TAG_ARTICLE_SUBTITLE)){
			tmpMap_object.put("subtitle", tmp );
		}
		else if(inArticles&&localName.equals(TAG_ARTICLE_IMAGE)){
			tmpMap_object.put("image", tmp);
		}
		else if(inArticles&&localName.equals(TAG_ARTICLE_ITEMID)){
			tmpMap_object.put("itemId", tmp);
		}
		else if(inArticles&&localName.equals(TAG_ARTICLE_RIGHT_FOOTER)){
			tmpMap_object.put("rightFooter", tmp);
		}
		else if(inArticles&&localName.equals(TAG_ARTICLE_LEFT_FOOTER)){
			tmpMap_object.put("leftFooter", tmp);
		}
		else if(inArticles&&localName.equals(TAG_ARTICLE_ITEM_IMAGE)){
			tmpMap_object.put("itemImage", tmp);
		}else if(inArticles&&localName.equals(TAG_ARTICLE)){//endElement of article
			// Closes the article: its content map joins Articles at the same index as its
			// attribute map in Articles_attrs.
			Articles.add(tmpMap_object);
		}else if(inArticles&&localName.equals(TAG_CAT_CODE)){
			tmpMap_object.put(TAG_CAT_CODE, tmp);
		}
		else if(localName.equals(TAG_FIELDLIST)){
			inFieldList = false;
		}
		else if(localName.equals(TAG_FIELD)){
			// Added on every Field end tag, in document order, holding the Field's trimmed text.
			FieldList.add(tmp);
		}else if(localName.equals(TAG_CAT_ITEM)){
			catList.add(tmpCat);
		}else if(localName.equals(TAG_CAT_CODE)){
			tmpCat.put(TAG_CAT_CODE, tmp);
		}else if(localName.equals(TAG_CAT_NAME)){
			// The category name is stored under the key title.
			tmpCat.put("title", tmp);
		}else if(localName.equals(TAG_CAT_COUNT)){
			tmpCat.put(TAG_CAT_COUNT, tmp);
		}
			
	}
	
	public String getUnitName(){
		return UnitName;
	}
	public String getTitle(){
		return Title;
	}
	/**
	 * The getters return the handler's own collections, not copies, so changes made by callers
	 * alter the parsed result.
	 */
	public Map<String,String> getBackground(){
		return Background;
	}
	public Map<String,String> getTemplate(){
		return Template;
	}
	public Map<String,String> getPromotion(){
		return Promotion;
	}
	public ArrayList<Map<String,Object>> getArticles(){
		return Articles;
	}
	public ArrayList<Map<String,String>> getArticlesAttrs(){
		return Articles_attrs;
	}
	public ArrayList<String> getFieldList(){
		return FieldList;
	}
	public Map<String, Map<String,String>> getFieldListAttrs(){
		return FieldList_Attrs;
	}
	public Map<String, String> getSearchInfoMap() {
		return searchInfoMap;
	}
	/**
	 * Replacing the map before parsing makes later Search attributes go into the given map.
	 */
	public void setSearchInfoMap(Map<String, String> searchInfoMap) {
		this.searchInfoMap = searchInfoMap;
	}
	public Map<String, String> getPartialLoadInfoMap() {
		return partialLoadInfoMap;
	}
	public Map<String, String> getLoginInfoMap() {
		return loginInfoMap;
	}
	public void setLoginInfoMap(Map<String, String> loginInfoMap) {
		this.loginInfoMap = loginInfoMap;
	}

	/**
	 * Raw List whose entries are the category maps with CatCode, title and CatCount keys, or null
	 * when no CatList was parsed.
	 */
	public List getCatList() {
		return catList;
	}

	public String getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(String columnCount) {
		this.columnCount = columnCount;
	}
	
	
}
