/*
 * Builds a content page model from a SAX parse. startElement captures attributes (background,
 * promotion, template, content URL, field types, tabs, action attributes), and endElement files
 * the trimmed element text. Title, HTML, Text and Image entries go into the latest opened tab once
 * any Tab has started, and otherwise into the page-level list. Inside an Action, every child's
 * text is stored in that action's map under its local name instead of passing through the usual
 * cases. Getters expose the results after parsing.
 */
package jaltetix.phone.parser;

import android.util.Log;

import jaltetix.phone.utils.ActionField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXContentPageXmlHandler extends DefaultHandler {

	private final String TAG_UNITNAME  ="UnitName";
	private final String TAG_BACKGROUND  ="Background";
	private final String TAG_TITLE  ="Title";
	private final String TAG_PAGE_TITLE  ="PageTitle";
	private final String TAG_CONTENT  ="Content";
	private final String TAG_PROMOTION  ="Promotion";
	private final String TAG_TEMPLATE  ="Template";
	private final String TAG_FIELDLIST  ="FieldList";
	private final String TAG_FIELD="Field";
	private final String TAG_TAB="Tab";
	private final String TAG_TAB_NAME="TabName";
	private final String TAG_HTML="HTML";
	private final String TAG_TEXT="Text";
	private final String TAG_IMAGE="Image";
	private final String TAG_ACTIONS ="Actions";
	private final String TAG_ACTION ="Action";
	private final String TAG_SHORTACTIONNAME ="ShortActionName";
	private final String TAG_ACTIONNAME ="ActionName";
	
	/**
	 * ATTR_TYPE and ACTION_ATTR_TYPE hold the same attribute name.
	 */
	private final String ATTR_IMAGE="image";
	private final String ATTR_COLOR="color";
	private final String ATTR_CELLIMAGE="cellImage";
	private final String ATTR_CELLCOLOR="cellColor";
	private final String ATTR_COUNT="count";
	private final String ATTR_DEFAULT="default";
	private final String ATTR_TYPE="type";
	private final String ACTION_ATTR_TYPE="type";
	private final String ACTION_ATTR_TARGETURL="targetUrl";
	private final String ACTION_ATTR_OPENWITHBROWSER="openWithBrowser";
	
	private StringBuilder builder;
	
    // 分段的Tab
 	public class CPTab {
 		/**
 		 * Filled from the text of a TabName element.
 		 */
 		public String tabName;
	    public ArrayList<ContentField> fieldList; 		 
	}
	
	// 原始資料
	private String UnitName;
	private String Title;
	private Map<String, String> Background = new HashMap<String, String>();
	private Map<String, String> Promotion = new HashMap<String, String>();
	private Map<String, String> Template = new HashMap<String, String>();
	private ArrayList<String> FieldList = new ArrayList<String>();
	/**
	 * Holds fields seen before any Tab element.
	 */
	private ArrayList<ContentField> ContentFieldList = new ArrayList<ContentField>();
	/**
	 * Stays null until an Actions element starts, and an Action end before then would have no list
	 * to add to.
	 */
	private ArrayList<HashMap<String,Object>> actions;
	private ArrayList<ActionField> totalActionFieldList = new ArrayList<ActionField>();
	private String webURL;
	/**
	 * -1 means no tab yet, and otherwise it is the index of the latest tab; it never goes back, so
	 * fields after a closed tab still join that tab.
	 */
	private int curTabIndex = -1;
	private ArrayList<CPTab> tabs;
	private String fieldUrlType;
	private ArrayList<Map<String, String>> FieldList_Attrs 
		= new ArrayList<Map<String,String>>();
	/**
	 * Keeps one value per tag name: the first title, and the last HTML and Text.
	 */
	private Map<String,String> contentMap = new HashMap<String, String>();
	
	// 解析過程使用的變數
	private Map<String, String> tmpMap;
	private HashMap<String, Object> tmpAction;
	private boolean inAction;
	private Map<String, String> tmpActionType;
	private Map<String, String> tmpActionTargetUrl;
	private Map<String, String> tmpActionopenWithBrowser;
	private Map<String, Object> tmpMap_object;
	private boolean inFieldList = false;
	// Outside an Action, ShortActionName fills this field and ActionName completes it.
	private ActionField actionField = new ActionField();
	private String curActionType;
	
	/**
	 * Attached to the pending action field at ActionName and then cleared.
	 */
	private ArrayList<Map<String, String>> tempActionFieldAttrList;
	
	public class ContentField {
		public String fieldType;
		public String fieldContent;
		public String urlType;

		public ContentField(String _fieldType, String _fieldContent) {
			this.fieldType = _fieldType;
			this.fieldContent = _fieldContent;
		}
	}	
	
	@Override 
    public void startElement(String uri, String localName, String qName, 
    		Attributes attributes) throws SAXException {
		
		// Reset at every start tag, so a Text's urlType survives to its end tag only if no child
		// element starts inside it.
		fieldUrlType = "";
        builder = new StringBuilder();
        
        if (localName.equals(TAG_BACKGROUND)){
			Background.put(ATTR_IMAGE, attributes.getValue(ATTR_IMAGE));
			Background.put(ATTR_COLOR, attributes.getValue(ATTR_COLOR));
			Background.put(ATTR_CELLIMAGE, attributes.getValue(ATTR_CELLIMAGE));
			Background.put(ATTR_CELLCOLOR, attributes.getValue(ATTR_CELLCOLOR));
        }else if(localName.equals(TAG_CONTENT)) {
        	// A Content element without xURL keeps the earlier webURL.
        	if(attributes.getValue("xURL") != null){
        		webURL = attributes.getValue("xURL");
			}
        }else if(localName.equals(TAG_PROMOTION)){
			Promotion.put(ATTR_COUNT, attributes.getValue(ATTR_COUNT));
        }else if(localName.equals(TAG_TEMPLATE)){
			Template.put(ATTR_DEFAULT, attributes.getValue(ATTR_DEFAULT));
        }else if (localName.equals(TAG_FIELDLIST)){
        	inFieldList = true;
        }else if (inFieldList && localName.equals(TAG_FIELD)) {
        	tmpMap = new HashMap<String, String>();
        	tmpMap.put(ATTR_TYPE, attributes.getValue(ATTR_TYPE));
        	FieldList_Attrs.add(tmpMap);
        }else if (localName.equalsIgnoreCase(TAG_TAB)) {
        	curTabIndex ++;
        	CPTab tab = new CPTab();
        	tab.fieldList = new ArrayList<ContentField>();
        	// Created lazily, so getTabs returns null for a page without tabs.
        	if (tabs == null) {
        		tabs = new ArrayList<CPTab>();
        	}
        	tabs.add(tab);
        }else if(localName.equalsIgnoreCase(TAG_TEXT)){
        	if(attributes.getValue("urlType") != null){
        		fieldUrlType = attributes.getValue("urlType");
			}
        }else if(localName.equals(TAG_ACTIONS)) {
        	// A second Actions element discards the lists built so far.
        	totalActionFieldList = new ArrayList<ActionField>();
        	actions = new ArrayList<HashMap<String, Object>>();
        }else if(localName.equals(TAG_ACTION)) {
        	inAction = true;
        	tmpAction = new HashMap<String, Object>();
        	curActionType = attributes.getValue(ACTION_ATTR_TYPE);
        	// set action attributes into the action node, keyed by QName
        	for(int i=0;i< attributes.getLength();i++){
        		String attrKey = attributes.getQName(i);
        		tmpAction.put(attrKey,attributes.getValue(attrKey));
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
		// For a parent element, this is only the text since the latest start tag, not its whole
		// content.
		String tmp = builder.toString().trim();
		Log.d("mydebug", "tag(localName) = "+ localName);
		
		// Example: <Action type="x"><Name>A</Name></Action> gives the map {type=x, Name=A}, and
		// ActionName inside an Action never reaches the branches below.
		if(inAction && !localName.equalsIgnoreCase(TAG_ACTION)){
			if(tmpAction!=null)
				tmpAction.put(localName, tmp);
			
			
		}else {
			if (localName.equals(TAG_UNITNAME)) {
				UnitName = tmp;
				
			}else if (localName.equalsIgnoreCase(TAG_TITLE)){
				// Only the first Title or PageTitle sets Title, but every Title is still added as
				// a field.
				if(Title==null){
					Title = tmp;
					contentMap.put(TAG_TITLE, tmp);
					Log.d("mydebug", "set CP title = "+Title);
				}
				if (curTabIndex >= 0) {
					tabs.get(curTabIndex).fieldList.add(new ContentField(TAG_TITLE.toLowerCase(), tmp));
				}else {
					ContentFieldList.add(new ContentField(TAG_TITLE.toLowerCase(), tmp));
				}
			}else if(localName.equals(TAG_PAGE_TITLE)){
				if(Title==null){
					Title = tmp;
					contentMap.put(TAG_TITLE, tmp);
					Log.d("mydebug", "set CP title = "+Title);
				}
			}else if (localName.equals(TAG_FIELDLIST)){ 
				inFieldList = false;
			}else if(localName.equals(TAG_FIELD)){
				FieldList.add(tmp);
			}else if (localName.equalsIgnoreCase(TAG_TAB_NAME)) {
				// TabName must come after a Tab start, because it indexes the latest tab.
				tabs.get(curTabIndex).tabName = tmp;
			}else if (localName.equalsIgnoreCase(TAG_HTML)) {
				contentMap.put(TAG_HTML, tmp);
				if (curTabIndex >= 0) {
					tabs.get(curTabIndex).fieldList.add(new ContentField(TAG_HTML.toLowerCase(), tmp));
				}else {
					ContentFieldList.add(new ContentField(TAG_HTML.toLowerCase(), tmp));
				}
			}else if (localName.equalsIgnoreCase(TAG_TEXT)) {
				contentMap.put(TAG_TEXT, tmp);
				// Text with urlType "iTunes" (any case) reaches contentMap but no field list.
				if(fieldUrlType==null || !fieldUrlType.equalsIgnoreCase("iTunes")){
					ContentField contentField =new ContentField(TAG_TEXT.toLowerCase(), tmp);
					if(fieldUrlType!=null && fieldUrlType.length()>0){
						contentField.urlType=fieldUrlType;
					}
					if (curTabIndex >= 0) {
						tabs.get(curTabIndex).fieldList.add(contentField);
					}else {
						ContentFieldList.add(contentField);
					}
				}
			}else if (localName.equalsIgnoreCase(TAG_IMAGE)) {
				if (curTabIndex >= 0) {
					tabs.get(curTabIndex).fieldList.add(new ContentField(TAG_IMAGE.toLowerCase(), tmp));
				}else {
					ContentFieldList.add(new ContentField(TAG_IMAGE.toLowerCase(), tmp));
				}
			}else if (localName.equalsIgnoreCase(TAG_ACTION)) {
				// Closes the action so later end tags go back to the regular branches.
				inAction = false;
				if(tmpAction!=null){
					actions.add(tmpAction);
				}
				
			}else if (localName.equalsIgnoreCase(TAG_ACTIONNAME)) {
				// Completes the pending field; e.g. ShortActionName "Go" then ActionName "Go now"
				// yields one ActionField holding both, and a new empty one is started.
				actionField.setActionName(tmp);
				actionField.setActionAttr(tempActionFieldAttrList);
				tempActionFieldAttrList = null;
				totalActionFieldList.add(actionField);
				actionField = new ActionField();
			}else if (localName.equalsIgnoreCase(TAG_SHORTACTIONNAME)) {
				actionField.setShortActionName(tmp);
			}
		}
		
	}
	
	 public String getUnitName() {
		return UnitName;
	}

	public String getTitle() {
		return Title;
	}

	/**
	 * Replaces "cp.asp" with "ct.asp" and stores the result, so repeated calls return the same
	 * URL.
	 */
	public String getWebURL() {
		if (webURL != null) {
			webURL = webURL.replace("cp.asp", "ct.asp");
		}
		return webURL;
	}

	public ArrayList<CPTab> getTabs() {
		return tabs;
	}
	
	public Map<String, String> getBackground() {
		return Background;
	}
	
	public Map<String, String> getTemplate() {
		return Template;
	}
	
	public Map<String, String> getPromotion() {
		return Promotion;
	}
	
	public ArrayList<String> getFieldList() {
		return FieldList;
	}
	
	public ArrayList<ContentField> getContentFieldList() {
		return ContentFieldList;
	}
	
	public ArrayList<HashMap<String, Object>> getActions() {
		return actions;
	}

	public ArrayList<ActionField> getTotalActionFieldList() {
		return totalActionFieldList;
	}
	
	public ArrayList<Map<String, String>> getFieldListAttrs() {
		return FieldList_Attrs;
	}

	public Map<String, String> getContentMap() {
		return contentMap;
	}
	
}
