/*
 * Fetches a list page as XML for one target id and turns it into categories, field definitions and
 * articles, which list screens then read back. getListData starts a request whose callback,
 * httpDataGotten, passes the parsed Document to parseXMLToArticles. Parsing builds categories from
 * CatList, then fields from FieldList, then articles, in that order, because articles are filed
 * into categories by index and keep only child values named as fields. The delegate is notified
 * when parsing ends, and the getters are meant to be used after that. Articles can also be written
 * to JSON strings and rebuilt from them.
 */
package jaltetix.phone.targettype.module;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.utils.NetworkTool;
import jaltetix.phone.utils.NetworkToolResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListPageDAO implements NetworkToolResponse {

	public enum CategoryDisplayType {
		NONE, TAB, SECTION
	}
	/**
	 * Where the added "__ALL__" category, which collects the articles filed under any CatCode,
	 * goes among the tabs.
	 */
	private enum AllArticleTabPosition {
		NONE, FIRST, LAST
	}

	/**
	 * Notified in both listDataGotten forms once parsing ends; may be null.
	 */
	public ListPageDAODelegate delegate;
	private String _targetId;
	/**
	 * Every parsed article in document order; categories refer to articles by their position in
	 * this list.
	 */
	private List<ListArticle> allArticles;
	/**
	 * Categories keyed by code, with cateCodeIndex giving their display order; tab indexes are
	 * positions in cateCodeIndex. Both stay null until a CatList with at least one CatItem is
	 * parsed, and getCategories and getArticlesInCategoryCode need them present.
	 */
	private HashMap<String, Category> categories;
	private List<String> cateCodeIndex;
	/**
	 * Substring that article titles must contain in getArticlesAtTab; an empty or null value turns
	 * filtering off.
	 */
	private String filterText = "";
	private AllArticleTabPosition allArticleTabPosition;
	/**
	 * Set only from a displayType of "tab" or "section-page"; stays null otherwise.
	 */
	private CategoryDisplayType categoryDisplayType;
	
	/**
	 * Field definitions in document order and keyed by name; the map also decides which article
	 * child elements are kept as field values.
	 */
	private List<Field> fieldList;
	private HashMap<String, Field> fields;

	/**
	 * articleIndexes holds positions in allArticles; catCount is the count given in the XML, not
	 * the size of articleIndexes.
	 */
	public class Category {
		public String catCode;
		public String catName;
		public int catCount;
		public String catUrl;
		public List<Integer> articleIndexes;
	}

	/**
	 * attributes copies every XML attribute of the Article element, targetType and targetId
	 * included; fieldValues holds child text only for declared fields; updateMode and noteCount
	 * are filled only from JSON.
	 */
	public class ListArticle {
		public String targetId;
		public String targetType;
		public String updateMode;
		public int noteCount;
		public HashMap<String, String> fieldValues;
		public HashMap<String, String> attributes;
	}
	
	// ---------------------------- 僅在<FieldList>使用
	public class Field {
	    public String   name;
	    public boolean  sortable;
	    public String   textColor;
	    public String   prefix;
	}
	
	public ListPageDAO(String targetId) {
		_targetId = targetId;
		allArticles = new ArrayList<ListArticle>();
	}

	/**
	 * The URL is the fixed list-page base followed by the target id; the response comes back
	 * through httpDataGotten, since this object is set as the tool's delegate.
	 */
	public void getListData() {

		String urlStr = ConstantClass.APP_WEBSITE_LP + _targetId;
		ConstantClass.showLog("ListPageDAO", "urlStr = " + urlStr);
		NetworkTool networkTool = new NetworkTool();
		networkTool.delegate = this;
		networkTool.getXML(urlStr, "GET", null);
	}

	public void setFilterText(String filterText) {
		this.filterText = filterText;
	}

	/**
	 * Builds a new list in display order, so callers can change it without affecting the stored
	 * categories.
	 */
	public List<Category> getCategories() {
		List<Category> categoryList = new ArrayList<Category>();
		for (int i = 0; i < cateCodeIndex.size(); i++) {
			categoryList.add(categories.get(cateCodeIndex.get(i)));
		}
		return categoryList;
	}
	
	/**
	 * The code must belong to a parsed category; the articles come back in the order they appear
	 * in the XML.
	 */
	public List<ListArticle> getArticlesInCategoryCode(String cateCode) {
		Category category = categories.get(cateCode);
		List<ListArticle> articles = new ArrayList<ListArticle>();
		for (int i = 0; i < category.articleIndexes.size(); i++) {
			articles.add(allArticles.get(category.articleIndexes.get(i)));
		}
		return articles;
	}

	public List<ListArticle> getAllArticles() {
		return allArticles;
	}
	
	public List<Field> getFields() {
	    return  fieldList;
	}

	/**
	 * Returns an empty list when there are no categories or the index is past the end. Otherwise
	 * it returns the tab's articles, filtered by a case-sensitive title substring when filterText
	 * is set; e.g. "noodle" keeps "Beef noodle soup" and drops "Noodle bar" and any article with
	 * no title field.
	 */
	public List<ListArticle> getArticlesAtTab(int tabIndex) {
		List<ListArticle> articles = new ArrayList<ListArticle>();
		if (cateCodeIndex == null || tabIndex >= cateCodeIndex.size())
			return articles;
		Category category = categories.get(cateCodeIndex.get(tabIndex));
		ListArticle article;
		int articleCt = category.articleIndexes.size();
		for (int j = 0; j < articleCt; j++) {
			article = allArticles.get(category.articleIndexes.get(j));
			if (filterText != null && filterText.length() > 0) {
				String title = article.fieldValues.get("title");
				if (title != null && title.indexOf(filterText) >= 0) // 有符合的string
					articles.add(article);
				else
					continue;
			} else
				articles.add(article);
		}
		return articles;
	}

	/**
	 * Returns null when no categories were parsed or the index is out of range.
	 */
	public Category getCategoryAtIndex(int index) {
		return (categories != null && index >= 0 && index < cateCodeIndex.size()) 
				? categories.get(cateCodeIndex.get(index)) : null;
	}

	public int getCategoryCount() {

		return (categories == null) ? 0 : cateCodeIndex.size();
	}

	/**
	 * Any exception stops parsing silently and keeps whatever was built so far; either way the
	 * delegate is then called in both forms, always with false.
	 */
	private void parseXMLToArticles(Document xmlDoc) {
		try {
			xmlDoc.getDocumentElement().normalize();

			NodeList nl;
			nl = xmlDoc.getElementsByTagName("CatList");
			if (nl.getLength() > 0) {
				Element e = (Element) nl.item(0);
				buildCategories(e);
			}
			
			
			NodeList	fieldListNdList = xmlDoc.getElementsByTagName("FieldList");
			if(fieldListNdList.getLength()>0){
				Element e = (Element) fieldListNdList.item(0);
				buildFields(e);
			}
			
			NodeList articleNodes = xmlDoc.getElementsByTagName("Article");
			buildArticles(articleNodes);
		} catch (Exception e) {
		}
		if (delegate != null) {
			delegate.listDataGotten(false);
			delegate.listDataGotten(_targetId, false);
		}

	}

	public CategoryDisplayType getCategoryDisplayType() {
		return categoryDisplayType;
	}

	/**
	 * getAttribute returns an empty string for an absent attribute, which matches none of the
	 * cases. Repeated codes keep only their first CatItem, and "__ALL__" is put before or after
	 * the real codes; e.g. with allArticleTab="last" and codes A, B, A, the order is A, B,
	 * __ALL__. Without CatItems the method returns before creating anything.
	 */
	private void buildCategories(Element catListEle) {
		String temp = catListEle.getAttribute("displayType");
		allArticleTabPosition = AllArticleTabPosition.NONE;
		if (temp != null) {
			if (temp.equalsIgnoreCase("tab")) {
				categoryDisplayType = CategoryDisplayType.TAB;
				temp = catListEle.getAttribute("allArticleTab");
				if (temp != null) {
					if (temp.equalsIgnoreCase("first"))
						allArticleTabPosition = AllArticleTabPosition.FIRST;
					else if (temp.equalsIgnoreCase("last"))
						allArticleTabPosition = AllArticleTabPosition.LAST;
				}
			} else if (temp.equalsIgnoreCase("section-page")) {
				categoryDisplayType = CategoryDisplayType.SECTION;
			}
		}
		NodeList itemNodes = catListEle.getElementsByTagName("CatItem");
		int catCt = itemNodes.getLength();
		if (catCt > 0) {
			categories = new HashMap<String, Category>();
			cateCodeIndex = new ArrayList<String>();

			if (allArticleTabPosition == AllArticleTabPosition.FIRST) { // 先插入__ALL__
				Category category = new Category();
				category.catCode = "__ALL__";
				category.catName = "總覽";
				category.articleIndexes = new ArrayList<Integer>();
				categories.put(category.catCode, category);
				cateCodeIndex.add(category.catCode);
			}
		} else
			return;

		for (int i = 0; i < catCt; i++) {
			Element itemEle = (Element) itemNodes.item(i);
			Element ele = (Element) itemEle.getElementsByTagName("CatCode")
					.item(0);
			// CatCode, CatName and CatCount must each have text, and CatCount must be an integer;
			// otherwise the exception ends parsing in the caller.
			String catCode = ele.getChildNodes().item(0).getNodeValue();
			Category category;
			
			ConstantClass.showLog("ListPageDAO", "cateCode = " + catCode);
			// 檢查這個catCode是否已存在
			if(!categories.containsKey(catCode))
			{
				category = new Category();
				category.catCode = catCode;
				ele = (Element) itemEle.getElementsByTagName("CatName").item(0);
				category.catName = ele.getChildNodes().item(0).getNodeValue();
				ele = (Element) itemEle.getElementsByTagName("CatCount").item(0);
				String tt = ele.getChildNodes().item(0).getNodeValue();
				if(tt != null)
				{
					category.catCount = Integer.parseInt(tt);
				}
				
				// Category增加url
				if( itemEle.getElementsByTagName("url").getLength()>0 ){
					ele	=	(Element)itemEle.getElementsByTagName("url").item(0);
					category.catUrl	=	ele.getChildNodes().item(0).getNodeValue();			
				}
				category.articleIndexes = new ArrayList<Integer>();
				categories.put(category.catCode, category);
				cateCodeIndex.add(category.catCode);
			}
		}

		if (allArticleTabPosition == AllArticleTabPosition.LAST) { // 最後插入__ALL__
			Category category = new Category();
			category.catCode = "__ALL__";
			category.catName = "總覽";
			category.articleIndexes = new ArrayList<Integer>();
			categories.put(category.catCode, category);
			cateCodeIndex.add(category.catCode);
		}
	}

	/**
	 * Index i matches the article's position in allArticles only if the list starts empty. Each
	 * CatCode child adds i to that category, if known, and to "__ALL__" when that tab exists;
	 * other children are kept only when they name a declared field and have content.
	 */
	private void buildArticles(NodeList itemNodes) {
		int artNum = itemNodes.getLength();
		ListArticle article;
		Element ele;
		String temp;
		for (int i = 0; i < artNum; i++) {
			ele = (Element) itemNodes.item(i);
			article = new ListArticle();
			article.targetType = ele.getAttribute("targetType");
			article.targetId = ele.getAttribute("targetId");
			article.fieldValues = new HashMap<String, String>();
			article.attributes = new HashMap<String, String>();
			NamedNodeMap atrMap = ele.getAttributes();
			Attr atr;
			for (int j = 0; j < atrMap.getLength(); j++) {
				atr = (Attr) atrMap.item(j);
				article.attributes.put(atr.getNodeName(), atr.getNodeValue());
			}

			NodeList childList = ele.getChildNodes();
			int childNum = childList.getLength();
			Element childEle;
			String nodeName;
			for (int k = 0; k < childNum; k++) {
				if (childList.item(k).getNodeType() == Node.TEXT_NODE)
					continue;
				childEle = (Element) childList.item(k);
				nodeName = childEle.getNodeName();
				if (nodeName.equalsIgnoreCase("CatCode")) {
					temp = childEle.getChildNodes().item(0).getNodeValue();
					Category cat = categories.get(temp);
					if (cat != null)
						cat.articleIndexes.add(i);
					if (allArticleTabPosition != AllArticleTabPosition.NONE)
						categories.get("__ALL__").articleIndexes.add(i);
				} else {
					if (fields != null && fields.containsKey(nodeName)
							&& childEle.getChildNodes().getLength() > 0) {
						temp = childEle.getChildNodes().item(0).getNodeValue();
						article.fieldValues.put(nodeName, temp);
					}
				}

			}
			allArticles.add(article);
		}// end of for article

		return;
	}
	
	/**
	 * Every Field element becomes one Field, and sortable is set only for the value "true", in any
	 * letter case; a repeated name is added to fieldList twice, while the map keeps the last one.
	 */
	private void buildFields( Element fieldListNode ){
	    fieldList   =   new ArrayList<Field>();
	    fields  =   new HashMap<String, ListPageDAO.Field>();
	    
	    NodeList    fieldNodesList  =   fieldListNode.getElementsByTagName( "Field" );
	    int nodeCount;
	    nodeCount   =   fieldNodesList.getLength();
	    if(nodeCount>0){
	        Element fieldNode;
	        Field   field;
	        for(int i=0; i<nodeCount; i++){
	            fieldNode = (Element)fieldNodesList.item(i);
	            if( fieldNode.getAttribute("name")!=null ){
	                field = new Field();
	                field.name  =   fieldNode.getAttribute("name");
	                if(fieldNode.getAttribute("sortable")!=null && fieldNode.getAttribute("sortable").equalsIgnoreCase("true"))
	                    field.sortable  =   true;
	                    
	                // 讀取textcolor及prefix
	                field.textColor =   fieldNode.getAttribute( "textcolor" );
	                field.prefix    =   fieldNode.getAttribute( "prefix" );
	                
	                fieldList.add(field);
	                fields.put(fieldNode.getAttribute("name"), field);
	            }
	        }
	    }
	    return;
	}

	@Override
	public void httpDataGotten(String url, String dataType, Object data,
			Object tag) {

		// The data is cast to a DOM Document, which matches the getXML request made in
		// getListData; url, dataType and tag are not used.
		Document xmlDoc = (Document) data;
		
		parseXMLToArticles(xmlDoc);
		return;
	}

	/**
	 * Writes the four scalar fields and both maps as nested objects; if anything throws, for
	 * example because a map is null, null is returned.
	 */
	public String getJsonStrFromArticle(ListArticle article) {
		String s = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("targetType", article.targetType);
			jsonObj.put("targetId", article.targetId);
			jsonObj.put("updateMode", article.updateMode);
			jsonObj.put("noteCount", article.noteCount);

			JSONObject fieldValuesObj = new JSONObject();
			Map.Entry pairs;
			Iterator<Map.Entry<String, String>> itFieldValues = article.fieldValues
					.entrySet().iterator();
			while (itFieldValues.hasNext()) {
				pairs = itFieldValues.next();
				fieldValuesObj.put(pairs.getKey().toString(), pairs.getValue()
						.toString());
			}
			jsonObj.put("fieldValues", fieldValuesObj);

			JSONObject attributesObj = new JSONObject();
			Iterator<Map.Entry<String, String>> itAttrs = article.attributes
					.entrySet().iterator();
			while (itAttrs.hasNext()) {
				pairs = itAttrs.next();
				attributesObj.put(pairs.getKey().toString(), pairs.getValue()
						.toString());
			}
			jsonObj.put("attributes", attributesObj);
			return jsonObj.toString();
		} catch (Exception e) {

		}

		return s;

	}

	/**
	 * Only keys that are present are read, so missing ones keep their defaults. Both maps are
	 * assigned once either map key exists, and a map whose key is absent is set to null. Malformed
	 * JSON returns null.
	 */
	public ListArticle getArticleFromJsonStr(String jsonStr) {
		try {
			JSONObject articleJson = new JSONObject(jsonStr);
			ListArticle article = new ListArticle();

			if (articleJson.has("targetType"))
				article.targetType = articleJson.getString("targetType");

			if (articleJson.has("targetId"))
				article.targetId = articleJson.getString("targetId");

			if (articleJson.has("updateMode"))
				article.updateMode = articleJson.getString("updateMode");

			if (articleJson.has("noteCount"))
				article.noteCount = articleJson.getInt("noteCount");

			String[] hashMapAttrNames = { "fieldValues", "attributes" };

			for (int i = 0; i < hashMapAttrNames.length; i++) {
				try {
					if (articleJson.has(hashMapAttrNames[i])) {
						JSONObject fieldValuesJson = articleJson
								.getJSONObject(hashMapAttrNames[i]);

						HashMap<String, String> fieldValues = new HashMap<String, String>();
						Iterator<String> it = fieldValuesJson.keys();
						String key;
						while (it.hasNext()) {
							key = (String) it.next();
							fieldValues
									.put(key, fieldValuesJson.get(key)
											.toString());
						}
						article.fieldValues = jsonObjToHashMap(articleJson,
								"fieldValues");
						article.attributes = jsonObjToHashMap(articleJson,
								"attributes");

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return article;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies one nested object into a string map using each value's toString; e.g. {"a":3} under
	 * the tag gives "a" mapped to "3". Returns null when the tag is absent or is not an object.
	 */
	private HashMap<String, String> jsonObjToHashMap(JSONObject jsonObj,
			String tag) {

		try {
			if (jsonObj.has(tag)) {
				JSONObject fieldValuesJson = jsonObj.getJSONObject(tag);

				HashMap<String, String> fieldValues = new HashMap<String, String>();
				Iterator<String> it = fieldValuesJson.keys();
				String key;
				while (it.hasNext()) {
					key = (String) it.next();
					fieldValues.put(key, fieldValuesJson.get(key).toString());
				}
				return fieldValues;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
