/*
 * Turns the SAX events of one XML reply into lists and maps that callers read through getters once
 * parsing is done. startElement copies attributes into fresh maps and sets section flags,
 * characters gathers text, and endElement reads that text, files finished maps into the result
 * lists and clears the flags. Many temporary fields carry a partly built entry from a start tag to
 * its matching end tag, so one instance holds the state of a single parse and must not serve two
 * parses at once. Several results are parallel lists whose entries line up by index, one per row,
 * display field or action.
 */
package jaltetix.phone.parser;

import jaltetix.phone.gip.ConstantClass;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXReaderInfoXmlHandler extends DefaultHandler {

	/**
	 * Element and attribute names the handler matches; several share one string such as "name",
	 * "text" or "type", and the section flag that is set decides which map the value lands in.
	 */
	public final String TAG_ROOT = "root";
	public final String TAG_STATUS = "status";

	public final String TAG_DISP = "display";
	public final String TAG_DISP_FIELD = "field";
	public final String TAG_DISP_TAG = "tag";
	public final String TAG_DISP_TYPE = "type";
	public final String TAG_DISP_SORTABLE = "sortable";
	public final String TAG_DISP_SORT_FIELD_NAME = "sortFieldName";

	public final String TAG_ROW = "row";
	public final String TAG_ROW_TARGETTYPE = "targetType";
	public final String TAG_ROW_MODULE = "module";
	public final String TAG_ROW_METHOD = "method";
	public final String TAG_ROW_NEEDLOGIN = "needLogin";
	public final String TAG_ROW_GROUPKEY = "groupKey";
	public final String TAG_ROWS = "rows";
	public final String TAG_ACTION = "action";
	public final String TAG_ITEM_ACTIONS = "itemActions";
	public final String TAG_ITEM_ACTION = "itemAction";

	public final String TAG_PARAM = "param";
	public final String TAG_PARAMS = "params";
	public final String TAG_NAME = "name";
	public final String TAG_VALUE = "value";
	public final String TAG_PARAMNAME = "paramName";
	public final String TAG_CONFIRMTEXT = "confirmText";
	public final String TAG_BATCHNOTE = "BatchNote";

	public final String TAG_SORTABLEFIELDS = "SortableFields";
	public final String TAG_FILTER_FIELDS = "filterFields";
	public final String TAG_ITEMS = "Items";
	public final String TAG_PARAMETERNAME = "parameterName";
	public final String TAG_ITEM_1 = "Item";
	public final String TAG_REGION = "region";
	public final String TAG_TEXT = "text";
	private final String TAG_OPERATION_HINT = "OperationHint";

	private final String TAG_INSERTACTION = "InsertAction";
	private final String TAG_INSERTACTION_NAME = "name";
	private final String TAG_INSERTACTION_SUBMIT_METHOD = "submitMethod";
	private final String TAG_INSERTACTION_SUBMIT_MODULE = "submitModule";
	private final String TAG_QUERYACTION = "QueryAction";

	private final String TAG_FIELD = "field";
	private final String TAG_FIELD_NAME = "name";
	private final String TAG_FIELD_TEXT = "text";
	private final String TAG_FIELD_TYPE = "type";
	private final String TAG_FIELD_REQUIRED = "required";
	private final String TAG_FIELD_MULTI_VALUE_SEP = "multiValueSeperator";
	private final String TAG_DEFAULTVALUE = "defaultValue";
	private final String TAG_READONLY = "readonly";
	private final String TAG_MINVALUE = "minValue";
	private final String TAG_MAXVALUE = "maxValue";
	private final String TAG_DISABLECITY = "disableCity";
	private final String TAG_FROMID = "fromId";
	private final String TAG_TOID = "toId";
	private final String TAG_MSG = "msg";

	private final String TAG_INSERTA_OPTION = "option";
	private final String TAG_INSERTA_OPTION_TEXT = "text";
	private final String TAG_INSERTA_OPTION_VALUE = "value";
	private final String TAG_INSERTA_OPTION_HIDE_ELEMENT = "hideElement";
	private final String TAG_INSERTA_OPTION_SHOW_ELEMENT = "showElement";

	private final String TAG_BATCHACTIONS = "BatchActions";
	private final String TAG_TAG_BATCHACTIONS_DISABLED = "disabled";
	private final String TAG_TAG_BATCHACTIONS_DISABLEMESSAGE = "disabledMessage";
	private final String TAG_BATCHACTION = "BatchAction";
	private final String TAG_BATCHA_SUBMITMETHOD = "submitMethod";
	private final String TAG_BATCHA_SUBMITMODULE = "submitModule";
	private final String TAG_BATCHA_TYPE = "type";
	private final String TAG_BATCHA_NAME = "name";
	private final String TAG_BATCHA_KEYATTRIBUTE = "KeyAttribute";
	private final String TAG_BATCHA_INPUT_ = "InputFields";
	private final String TAG_BATCHA_INPUTFIELDS = "InputFields";

	private final String TAG_HOLD_ID = "holdId";
	private final String TAG_BARCODE = "barcode";
	private final String TAG_RETURN_DATE = "returnDate";

	private final String TAG_TOP_ACTION = "topAction";
	private final String TAG_SAVE_ACTION = "saveAction";
	private final String TAG_MODEL_CACHE = "ModelCache";
	private final String TAG_RESID = "resid";
	private final String TAG_ITEM = "item";

	/**
	 * Attribute that any element inside a row may carry; its value is kept in parameter until the
	 * next column is stored.
	 */
	private final String ATTR_PARAMETER = "parameter";
	private final String ATTR_DATA_COUNT = "data-count";

	/**
	 * Read from the status attribute of the root element; stays null if that attribute or element
	 * is absent.
	 */
	private String status;
	/**
	 * Replaced at every start tag and appended to by characters, so at an end tag it holds the
	 * text seen since the most recent start tag, which for an element with children includes its
	 * last child's text.
	 */
	private StringBuilder builder;
	private String msg;

	/**
	 * Section flags: most are set at a start tag and cleared at the matching end tag, and the
	 * else-if chains test them to tell apart elements sharing a name, such as field, option, param
	 * and item.
	 */
	private boolean inDispTag = false;
	private boolean inRowTag = false;
	private boolean inRowParams = false;
	private boolean inItemActions = false;

	private boolean inItemAction = false;
	private boolean inTopActionTag = false;

	private boolean inModelCacheTag = false;
	private boolean inInsertAction = false;
	private boolean inOperationHint = false;

	private boolean inBatchActions = false;
	/**
	 * Shared by the InputFields sections of BatchActions and itemActions; the other flag tested
	 * with it decides which list a field joins.
	 */
	private boolean inInputFields = false;
	private boolean inSortableFields = false;
	private boolean inItems = false;
	private boolean inFilterFields = false;

	/**
	 * Parallel per display field: tag and type are added when a field starts and the name from its
	 * text when it ends, so index i in all three lists describes the same column.
	 */
	private List<String> dispTags;
	private List<String> dispTagTypes;
	private List<String> dispNames;
	/**
	 * rows, rowsAttributes, rowsAction, rowsItemActions and rowsBatchNote each gain one entry when
	 * a row ends, so they align by index.
	 */
	private List<Map<String, Object>> rows;
	private List<Map<String, Object>> rowsAttributes;
	private ArrayList<Object> rowsItemActions;
	private List<Map<String, String>> rowsAction;
	private List<String> topActionText;
	private List<String> topActionUrl;
	/**
	 * Attributes of the current item element keyed by qualified name, added to itemList when it
	 * ends.
	 */
	private Map<String, String> tmpMap;

	private List<Map<String, String>> itemList;
	/**
	 * One list per params element inside a row, added when it closes; it lines up with rows only
	 * when each row holds exactly one params element.
	 */
	private ArrayList<ArrayList<Map<String, String>>> rowsParams;

	private List<Map<String, String>> insertActionAttributesList;
	/**
	 * Field lists of InsertAction and QueryAction elements, added at their end tags while the
	 * matching attribute maps are added at their start tags, so both lists gain one entry per
	 * action at the same index.
	 */
	private ArrayList<ArrayList<Map<String, Object>>> insertActionList;

	/**
	 * Collects finished insert-action fields; handed off and replaced whenever a tab or an insert
	 * or query action ends, so each field belongs to whichever of these closes first after it.
	 */
	private ArrayList<Map<String, Object>> filedList;
	private ArrayList<List<Map<String, Object>>> batchActions;
	private Map<String, String> batchActionsAttributes;
	/**
	 * One map per BatchAction: key itemAction holds its attributes, field its input fields and
	 * param its KeyAttribute texts.
	 */
	private ArrayList<Map<String, Object>> batchAction;

	/**
	 * Per row, the disabled and disabledMessage attributes of its BatchNote; the map is empty when
	 * the row has none.
	 */
	private ArrayList<Map<String, String>> rowsBatchNote;

	private ArrayList<Map<String, String>> sortableFieldsList;
	private HashMap<String, String> itemsAttribues;
	private ArrayList<Map<String, String>> filterFieldsList;
	private HashMap<String, String> filterAttribues;
	private ArrayList<Map<String, String>> itemsList;

	private String holdId;
	private String barcode;
	private String returnDate;

	/**
	 * Item actions of the current row; replaced at each row start and added to rowsItemActions at
	 * row end, so itemAction elements need an enclosing row.
	 */
	private ArrayList<Map<String, Object>> itemActions;
	/**
	 * Options of the current insert-action field, replaced at each field start.
	 */
	private List<Map<String, String>> insertActionOption;
	private HashMap<String, Object> fieldDataMap;
	private HashMap<String, Object> tmpRow;
	private HashMap<String, Object> tmpAttributes;
	private HashMap<String, String> tmpAction;
	private HashMap<String, String> tmpHashMapString;
	private HashMap<String, Object> tmpHashMap;
	private ArrayList<Map<String, String>> tmpParamList;
	private List<String> tmpListString;
	private ArrayList<Map<String, Object>> tmpParamObjectList;
	private HashMap<String, String> tmpBatchNote;
	private HashMap<String, String> tmpParam;
	private HashMap<String, Object> tmpBatchAction;

	// used by ITEM_ACTION
	private List<Object> itemAction;
	/**
	 * Attributes, params and input fields of the itemAction being read; the params and fields
	 * lists are replaced at each itemAction start and joined into one map when it ends.
	 */
	private Map<String, Object> itemActionAttributes;
	private List<Map<String, Object>> itemActionParams;
	private List<List<Map<String, Object>>> itemActionFiled;
	private HashMap<String, Object> tmpItemActionParam;
	private HashMap<String, Object> tmpItemActionAttributes;
	private List<Map<String, Object>> tmpItemActionFiled;

	/**
	 * Value of the parameter attribute last seen inside a row; used and cleared by the next in-row
	 * element that is stored as a column.
	 */
	private String parameter;
	private String resid;
	private String action;
	/**
	 * text attribute of the latest action element, used as the map key inside a row or as the
	 * label inside topAction when that action ends.
	 */
	private String actionText;
	private String targetTypeText;
	private String moduleText;
	private String methodText;
	private String needLoginText;

	/**
	 * Parsed from the data-count attribute of rows; -1 when it is absent or not an integer, and 0
	 * when no rows element appears.
	 */
	private int dataCount;

	public List<String> getDispTags() {
		return dispTags;
	}

	public List<String> getDispTagTypes() {
		return dispTagTypes;
	}

	public ArrayList<ArrayList<Map<String, String>>> getRowParams() {
		return rowsParams;
	}

	public List<String> getDispNames() {
		return dispNames;
	}

	/**
	 * Returns one list per row, each holding that row's item-action maps, in the order the rows
	 * ended.
	 */
	public ArrayList<Object> getItemActions() {
		return rowsItemActions;
	}

	/**
	 * Each row maps an element name to its trimmed text; a later element of the same name in that
	 * row replaces the earlier one.
	 */
	public List<Map<String, Object>> getRows() {
		return rows;
	}

	public List<Map<String, Object>> getRowsAttributes() {
		return rowsAttributes;
	}

	/**
	 * Entries are null for rows with no action element, which keeps this list aligned with rows.
	 */
	public List<Map<String, String>> getRowsAction() {
		return rowsAction;
	}

	public List<Map<String, String>> getInsertActionAttributesList() {
		return insertActionAttributesList;
	}

	public ArrayList<ArrayList<Map<String, Object>>> getInsertActionList() {
		return insertActionList;
	}

	public Map<String, String> getBatchActionsAttributes() {
		return batchActionsAttributes;
	}

	/**
	 * Returns the maps of every BatchAction element read, across all BatchActions sections, in
	 * document order.
	 */
	public ArrayList<Map<String, Object>> getBatchAction() {
		return batchAction;
	}

	public ArrayList<Map<String, String>> getBatchNote() {
		return rowsBatchNote;
	}

	public ArrayList<Map<String, String>> getSortableFieldsList() {
		return sortableFieldsList;
	}

	public ArrayList<Map<String, String>> getFilterFieldsList() {
		return filterFieldsList;
	}

	public ArrayList<Map<String, String>> getItemsList() {
		return itemsList;
	}

	/**
	 * Holds the parameterName of the last Items element, or null if none appeared.
	 */
	public Map<String, String> getItemsAttribues() {
		return itemsAttribues;
	}

	/**
	 * holdId, barcode and returnDate are set whenever an element of that name ends anywhere in the
	 * document, matched case-insensitively; the last one wins.
	 */
	public String getHoldId() {
		return holdId;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getReturnDate() {
		return returnDate;
	}

	/**
	 * Creates the result lists empty so their getters return empty lists when a section is
	 * missing; tabList and the map results such as filter, items, batch-action attributes and
	 * settings are made only when their element starts and stay null otherwise.
	 */
	public SAXReaderInfoXmlHandler() {
		dispTags = new ArrayList<String>();
		dispTagTypes = new ArrayList<String>();
		dispNames = new ArrayList<String>();
		rows = new ArrayList<Map<String, Object>>();
		rowsAttributes = new ArrayList<Map<String, Object>>();
		rowsItemActions = new ArrayList<Object>();

		rowsAction = new ArrayList<Map<String, String>>();
		topActionText = new ArrayList<String>();
		topActionUrl = new ArrayList<String>();
		itemList = new ArrayList<Map<String, String>>();
		rowsParams = new ArrayList<ArrayList<Map<String, String>>>();

		insertActionAttributesList = new ArrayList<Map<String, String>>();
		insertActionList = new ArrayList<ArrayList<Map<String, Object>>>();
		filedList = new ArrayList<Map<String, Object>>();

		batchActions = new ArrayList<List<Map<String, Object>>>();
		batchAction = new ArrayList<Map<String, Object>>();
		rowsBatchNote = new ArrayList<Map<String, String>>();

		sortableFieldsList = new ArrayList<Map<String, String>>();
		filterFieldsList = new ArrayList<Map<String, String>>();
		itemsList = new ArrayList<Map<String, String>>();
	}

	@Override
	public void startDocument() throws SAXException {
		// Only logs; no state is reset here, so results from an earlier parse with the same
		// instance would remain.
		ConstantClass.showLog("startDocument", "startDocument");
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A fresh builder per start tag keeps an earlier element's text out of this one.
		builder = new StringBuilder();
		// Branches are tested in order and only the first match runs, so flag-guarded checks for a
		// shared name must stay ahead of broader name checks; some branches lower-case the name
		// first, others compare it exactly.
		if (localName.toLowerCase().equals(TAG_ROOT)) {
			status = attributes.getValue(TAG_STATUS);

		} else if (localName.equals(TAG_SORTABLEFIELDS)) {
			inSortableFields = true;

		} else if (localName.equals(TAG_FILTER_FIELDS)) {
			inFilterFields = true;
			// A new map per filterFields element, so only the last one's defaultValue and name are
			// kept, while its items keep accumulating in filterFieldsList.
			filterAttribues = new HashMap<String, String>();

			filterAttribues.put(TAG_DEFAULTVALUE,
					attributes.getValue(TAG_DEFAULTVALUE));
			filterAttribues.put(TAG_NAME, attributes.getValue(TAG_NAME));

		} else if (localName.equals(TAG_ITEMS)) {
			inItems = true;

			itemsAttribues = new HashMap<String, String>();
			itemsAttribues.put(TAG_PARAMETERNAME,
					attributes.getValue(TAG_PARAMETERNAME));

		} else if (inItems && localName.equals(TAG_ITEM_1)) {
			tmpHashMapString = new HashMap<String, String>();

			tmpHashMapString.put(TAG_REGION, attributes.getValue(TAG_REGION));
			tmpHashMapString.put(TAG_TEXT, attributes.getValue(TAG_TEXT));
			tmpHashMapString.put(TAG_VALUE, attributes.getValue(TAG_VALUE));
			itemsList.add(tmpHashMapString);

		} else if (inSortableFields && localName.equals(TAG_FIELD)) {
			inSortableFields = true;
			tmpHashMapString = new HashMap<String, String>();

			tmpHashMapString
					.put(TAG_PARAMNAME, attributes.getValue(TAG_PARAMNAME));
			tmpHashMapString.put(TAG_NAME, attributes.getValue(TAG_NAME));
			sortableFieldsList.add(tmpHashMapString);

		} else if (inFilterFields && localName.equals(TAG_ITEM)) {
			tmpHashMapString = new HashMap<String, String>();

			tmpHashMapString.put(TAG_VALUE, attributes.getValue(TAG_VALUE));
			tmpHashMapString.put(TAG_TEXT, attributes.getValue(TAG_TEXT));

			filterFieldsList.add(tmpHashMapString);

		} else if (localName.toLowerCase().equals(TAG_DISP)) {
			inDispTag = true;

		} else if (inDispTag && localName.toLowerCase().equals(TAG_DISP_FIELD)) {

			// Attributes.getValue returns null for a missing attribute, so these lists may hold
			// nulls but stay aligned with dispNames.
			dispTags.add(attributes.getValue(TAG_DISP_TAG));
			dispTagTypes.add(attributes.getValue(TAG_DISP_TYPE));
			ConstantClass.showLog("dispTagTypes",
					attributes.getValue(TAG_DISP_TYPE) + "");

		} else if (localName.toLowerCase().equals(TAG_ROWS)) {

			try {
				// Integer.parseInt throws on a missing or non-numeric value and both cases end in
				// -1; for data-count="25" the count is 25, for data-count="many" it is -1.
				dataCount = Integer.parseInt(attributes
						.getValue(ATTR_DATA_COUNT));
			} catch (Exception de) {
				ConstantClass.showLog("de", "parse count fail ="
						+ de.toString());
				dataCount = -1;
			}

		} else if (localName.equals(TAG_BATCHACTIONS)) {
			inBatchActions = true;

			// A fresh map per BatchActions section; only the last section's disabled and
			// disabledMessage survive.
			batchActionsAttributes = new HashMap<String, String>();
			batchActionsAttributes.put(TAG_TAG_BATCHACTIONS_DISABLED,
					attributes.getValue(TAG_TAG_BATCHACTIONS_DISABLED));
			batchActionsAttributes.put(TAG_TAG_BATCHACTIONS_DISABLEMESSAGE,
					attributes.getValue(TAG_TAG_BATCHACTIONS_DISABLEMESSAGE));

		} else if (inBatchActions && localName.equals(TAG_BATCHACTION)) {
			// The attributes go under key itemAction; input fields and key attributes are added to
			// this same map as their elements end.
			tmpBatchAction = new HashMap<String, Object>();
			tmpHashMapString = new HashMap<String, String>();

			tmpHashMapString.put(TAG_BATCHA_SUBMITMETHOD,
					attributes.getValue(TAG_BATCHA_SUBMITMETHOD));
			tmpHashMapString.put(TAG_BATCHA_SUBMITMODULE,
					attributes.getValue(TAG_BATCHA_SUBMITMODULE));
			tmpHashMapString
					.put(TAG_BATCHA_TYPE, attributes.getValue(TAG_BATCHA_TYPE));
			tmpHashMapString.put(TAG_CONFIRMTEXT,
					attributes.getValue(TAG_CONFIRMTEXT));
			tmpHashMapString.put(TAG_BATCHA_NAME,
					attributes.getValue(TAG_BATCHA_NAME));

			tmpBatchAction
					.put(TAG_ITEM_ACTION, tmpHashMapString);

			// Collects the KeyAttribute texts of this BatchAction only.
			tmpListString = new ArrayList<String>();

		} else if (inBatchActions && localName.equals(TAG_BATCHA_INPUT_)) {
			// Each InputFields starts a new field list, which replaces any earlier one stored
			// under field when it ends.
			inInputFields = true;
			tmpParamObjectList = new ArrayList<Map<String, Object>>();
			tmpHashMap = new HashMap<String, Object>();

		} else if (inBatchActions && inInputFields
				&& localName.equals(TAG_FIELD)) {
			tmpHashMapString = new HashMap<String, String>();

			tmpHashMapString.put(TAG_TEXT, attributes.getValue(TAG_TEXT));
			tmpHashMapString.put(TAG_FIELD_TYPE,
					attributes.getValue(TAG_FIELD_TYPE));
			tmpHashMapString.put(TAG_FIELD_REQUIRED,
					attributes.getValue(TAG_FIELD_REQUIRED));
			tmpHashMapString.put(TAG_DEFAULTVALUE,
					attributes.getValue(TAG_DEFAULTVALUE));
			tmpHashMapString.put(TAG_NAME, attributes.getValue(TAG_NAME));

			tmpHashMapString
					.put(TAG_MINVALUE, attributes.getValue(TAG_MINVALUE));
			tmpHashMapString
					.put(TAG_MAXVALUE, attributes.getValue(TAG_MAXVALUE));
			tmpHashMapString
					.put(TAG_READONLY, attributes.getValue(TAG_READONLY));

			tmpHashMap = new HashMap<String, Object>();
			// Each batch input field is wrapped under the key field, like the insert-action field
			// maps.
			tmpHashMap.put(TAG_FIELD, tmpHashMapString);
			tmpParamObjectList.add(tmpHashMap);

		} else if (localName.equals(TAG_INSERTACTION)
				|| localName.equals(TAG_QUERYACTION)) {
			inInsertAction = true;
			tmpHashMapString = new HashMap<String, String>();

			tmpHashMapString.put(TAG_INSERTACTION_NAME,
					attributes.getValue(TAG_INSERTACTION_NAME));
			tmpHashMapString.put(TAG_INSERTACTION_SUBMIT_METHOD,
					attributes.getValue(TAG_INSERTACTION_SUBMIT_METHOD));
			tmpHashMapString.put(TAG_INSERTACTION_SUBMIT_MODULE,
					attributes.getValue(TAG_INSERTACTION_SUBMIT_MODULE));

			// The branch is entered only for these two names, so one of the two values is always
			// stored.
			String submitType = "";
			if (localName.equals(TAG_INSERTACTION)) {
				submitType = "insert";
			} else if (localName.equals(TAG_QUERYACTION)) {
				submitType = "query";
			}

			tmpHashMapString.put("submitType", submitType);

			insertActionAttributesList.add(tmpHashMapString);

		} else if (localName.equalsIgnoreCase(TAG_OPERATION_HINT)) {
			inOperationHint = true;

		} else if (inInsertAction && localName.equals(TAG_FIELD)) {
			// The field map is finished at the end tag, where its option list is attached and it
			// joins filedList.
			fieldDataMap = new HashMap<String, Object>();
			tmpHashMapString = new HashMap<String, String>();

			tmpHashMapString.put(TAG_FIELD_TEXT,
					attributes.getValue(TAG_FIELD_TEXT));
			tmpHashMapString.put(TAG_FIELD_TYPE,
					attributes.getValue(TAG_FIELD_TYPE));
			tmpHashMapString.put(TAG_FIELD_REQUIRED,
					attributes.getValue(TAG_FIELD_REQUIRED));
			tmpHashMapString.put(TAG_DEFAULTVALUE,
					attributes.getValue(TAG_DEFAULTVALUE));
			tmpHashMapString.put(TAG_NAME, attributes.getValue(TAG_NAME));
			tmpHashMapString.put(TAG_FIELD_MULTI_VALUE_SEP,
					attributes.getValue(TAG_FIELD_MULTI_VALUE_SEP));

			tmpHashMapString
					.put(TAG_MINVALUE, attributes.getValue(TAG_MINVALUE));
			tmpHashMapString
					.put(TAG_MAXVALUE, attributes.getValue(TAG_MAXVALUE));
			tmpHashMapString
					.put(TAG_READONLY, attributes.getValue(TAG_READONLY));
			tmpHashMapString.put(TAG_DISABLECITY,
					attributes.getValue(TAG_DISABLECITY));
			tmpHashMapString.put(TAG_MSG, attributes.getValue(TAG_MSG));

			// fromId and toId are only stored when present
			if (attributes.getValue(TAG_FROMID) != null)
				tmpHashMapString
						.put(TAG_FROMID, attributes.getValue(TAG_FROMID));
			if (attributes.getValue(TAG_TOID) != null)
				tmpHashMapString.put(TAG_TOID, attributes.getValue(TAG_TOID));

			fieldDataMap.put(TAG_FIELD, tmpHashMapString);
			// A new option list per field keeps the previous field's options out of this one.
			insertActionOption = new ArrayList<Map<String, String>>();

		} else if (inInsertAction && localName.equals(TAG_INSERTA_OPTION)) {
			tmpHashMapString = new HashMap<String, String>();

			tmpHashMapString.put(TAG_INSERTA_OPTION_TEXT,
					attributes.getValue(TAG_INSERTA_OPTION_TEXT));
			tmpHashMapString.put(TAG_INSERTA_OPTION_VALUE,
					attributes.getValue(TAG_INSERTA_OPTION_VALUE));

			tmpHashMapString
					.put(TAG_INSERTA_OPTION_HIDE_ELEMENT,
							attributes.getValue(TAG_INSERTA_OPTION_HIDE_ELEMENT));
			tmpHashMapString
					.put(TAG_INSERTA_OPTION_SHOW_ELEMENT,
							attributes.getValue(TAG_INSERTA_OPTION_SHOW_ELEMENT));
			insertActionOption.add(tmpHashMapString);

		} else if (inInsertAction
				&& localName.equals(TAG_TABS)) {

			// A new tab list per tabs element, so only the last tabs element of the document is
			// returned by getTabList.
			tabList = new ArrayList<Map<String, Object>>();
			tabListAttributes = new HashMap<String, Object>();

			tabListAttributes.put(TAG_TAB_ATTR_ID,
					attributes.getValue(TAG_TAB_ATTR_ID));

			tabListAttributes.put(TAG_TAB_ATTR_TEXT,
					attributes.getValue(TAG_TAB_ATTR_TEXT));

		} else if (inInsertAction
				&& localName.equals(TAG_TAB)) {

			HashMap<String, Object> tabAttributes = new HashMap<String, Object>();

			tabAttributes.put(TAG_TAB_ATTR_ID,
					attributes.getValue(TAG_TAB_ATTR_ID));

			tabAttributes.put(TAG_TAB_ATTR_TEXT,
					attributes.getValue(TAG_TAB_ATTR_TEXT));

			// The tab's fields are attached when it ends, taken from filedList.
			tabDataMap = new HashMap<String, Object>();
			tabDataMap.put(TAG_TAB_ATTR, tabAttributes);

		} else if (localName.equals(TAG_ITEM_ACTIONS)) {
			inItemActions = true;
			itemAction = new ArrayList<Object>();

		} else if (inItemActions && localName.equals(TAG_BATCHA_INPUTFIELDS)) {
			inInputFields = true;

		} else if (inItemActions && inInputFields
				&& localName.equals(TAG_FIELD)) {
			// The field's attributes wait in tmpHashMap and its options in tmpParamList until the
			// field ends, when both join tmpItemActionFiled.
			tmpHashMap = new HashMap<String, Object>();

			tmpHashMap.put(TAG_TEXT, attributes.getValue(TAG_TEXT));
			tmpHashMap.put(TAG_FIELD_TYPE, attributes.getValue(TAG_FIELD_TYPE));
			tmpHashMap.put(TAG_FIELD_REQUIRED,
					attributes.getValue(TAG_FIELD_REQUIRED));
			tmpHashMap
					.put(TAG_DEFAULTVALUE, attributes.getValue(TAG_DEFAULTVALUE));
			tmpHashMap.put(TAG_NAME, attributes.getValue(TAG_NAME));

			tmpHashMap.put(TAG_MINVALUE, attributes.getValue(TAG_MINVALUE));
			tmpHashMap.put(TAG_MAXVALUE, attributes.getValue(TAG_MAXVALUE));
			tmpHashMap.put(TAG_READONLY, attributes.getValue(TAG_READONLY));

			tmpParamList = new ArrayList<Map<String, String>>();

		} else if (inItemActions && inInputFields
				&& localName.equals(TAG_INSERTA_OPTION)) {
			tmpHashMapString = new HashMap<String, String>();
			tmpHashMapString.put(TAG_INSERTA_OPTION_TEXT,
					attributes.getValue(TAG_INSERTA_OPTION_TEXT));
			tmpHashMapString.put(TAG_INSERTA_OPTION_VALUE,
					attributes.getValue(TAG_INSERTA_OPTION_VALUE));

			tmpParamList.add(tmpHashMapString);

		} else if (inItemActions && localName.equals(TAG_ITEM_ACTION)) {
			inItemAction = true;
			// Attributes are read at the start tag; the params and fields lists are replaced so
			// each action collects only its own.
			tmpItemActionAttributes = new HashMap<String, Object>();

			tmpItemActionAttributes.put(TAG_ROW_MODULE,
					attributes.getValue(TAG_ROW_MODULE));
			tmpItemActionAttributes.put(TAG_ROW_METHOD,
					attributes.getValue(TAG_ROW_METHOD));
			tmpItemActionAttributes.put(TAG_FIELD_TYPE,
					attributes.getValue(TAG_FIELD_TYPE));
			tmpItemActionAttributes.put(TAG_NAME,
					attributes.getValue(TAG_NAME));
			tmpItemActionAttributes.put(TAG_CONFIRMTEXT,
					attributes.getValue(TAG_CONFIRMTEXT));
			tmpItemActionAttributes.put(TAG_ROW_NEEDLOGIN,
					attributes.getValue(TAG_ROW_NEEDLOGIN));

			tmpItemActionAttributes.put(TAG_TAG_BATCHACTIONS_DISABLED,
					attributes.getValue(TAG_TAG_BATCHACTIONS_DISABLED));
			tmpItemActionAttributes.put(TAG_TAG_BATCHACTIONS_DISABLEMESSAGE,
					attributes.getValue(TAG_TAG_BATCHACTIONS_DISABLEMESSAGE));

			itemActionParams = new ArrayList<Map<String, Object>>();
			tmpItemActionFiled = new ArrayList<Map<String, Object>>();

		} else if (inRowTag && localName.equals(TAG_BATCHNOTE)) {

			// tmpBatchNote exists here because inRowTag only becomes true at a row start, which
			// creates it.
			tmpBatchNote.put(TAG_TAG_BATCHACTIONS_DISABLED,
					attributes.getValue(TAG_TAG_BATCHACTIONS_DISABLED));
			tmpBatchNote.put(TAG_TAG_BATCHACTIONS_DISABLEMESSAGE,
					attributes.getValue(TAG_TAG_BATCHACTIONS_DISABLEMESSAGE));

		} else if (inRowTag && !inItemAction && localName.equals(TAG_PARAMS)) {
			inRowParams = true;
			tmpParamList = new ArrayList<Map<String, String>>();

		} else if (inRowParams && localName.equals(TAG_PARAM)) {
			tmpParam = new HashMap<String, String>();
			tmpParam.put(TAG_NAME, attributes.getValue(TAG_NAME));
			tmpParam.put(TAG_VALUE, attributes.getValue(TAG_VALUE));
			tmpParamList.add(tmpParam);

		} else if (inItemAction && localName.equals(TAG_PARAM)) {
			tmpItemActionParam = new HashMap<String, Object>();
			tmpItemActionParam.put(TAG_NAME,
					attributes.getValue(TAG_NAME));
			tmpItemActionParam.put(TAG_VALUE,
					attributes.getValue(TAG_VALUE));
			itemActionParams.add(tmpItemActionParam);

		} else if (localName.toLowerCase().equals(TAG_ROW)) {

			// Per-row maps are replaced at each row start so entries from the previous row are not
			// shared.
			inRowTag = true;
			tmpBatchNote = new HashMap<String, String>();

			tmpRow = new HashMap<String, Object>();
			tmpAttributes = new HashMap<String, Object>();
			tmpAction = new HashMap<String, String>();

			tmpAttributes.put(TAG_ROW_TARGETTYPE,
					attributes.getValue(TAG_ROW_TARGETTYPE));
			tmpAttributes.put(TAG_ROW_MODULE,
					attributes.getValue(TAG_ROW_MODULE));
			tmpAttributes.put(TAG_ROW_METHOD,
					attributes.getValue(TAG_ROW_METHOD));
			tmpAttributes.put(TAG_ROW_NEEDLOGIN,
					attributes.getValue(TAG_ROW_NEEDLOGIN));
			tmpAttributes.put(TAG_ROW_GROUPKEY,
					attributes.getValue(TAG_ROW_GROUPKEY));
			// The target URL, target id and update mode attribute names come from ConstantClass.
			tmpAttributes.put(ConstantClass.XML_ATTRIBUTE_TARGETURL,
					attributes.getValue(ConstantClass.XML_ATTRIBUTE_TARGETURL));
			tmpAttributes.put(ConstantClass.XML_ATTRIBUTE_TARGETID,
					attributes.getValue(ConstantClass.XML_ATTRIBUTE_TARGETID));
			tmpAttributes.put(
					ConstantClass.XML_ATTRIBUTE_UPDATEMODE,
					attributes.getValue(ConstantClass.XML_ATTRIBUTE_UPDATEMODE));

			itemActions = new ArrayList<Map<String, Object>>();

		} else if (localName.toLowerCase().equals(
				TAG_MODEL_CACHE.toLowerCase())) {
			inModelCacheTag = true;

		} else if (localName.toLowerCase().equals(TAG_ACTION)) {
			// Kept until the action ends, when it becomes the map key inside a row or the label
			// inside topAction.
			actionText = attributes.getValue(TAG_TEXT);

		} else if (localName.toLowerCase().equals(TAG_ROW_TARGETTYPE)) {
			targetTypeText = attributes.getValue(TAG_TEXT);

		} else if (localName.toLowerCase().equals(TAG_ROW_MODULE)) {
			moduleText = attributes.getValue(TAG_TEXT);

		} else if (localName.toLowerCase().equals(TAG_ROW_METHOD)) {
			methodText = attributes.getValue(TAG_TEXT);

		} else if (localName.toLowerCase().equals(TAG_ROW_NEEDLOGIN)) {
			needLoginText = attributes.getValue(TAG_TEXT);

		} else if (localName.equals(TAG_TOP_ACTION)) {
			inTopActionTag = true;

		} else if (localName.toLowerCase().equals(TAG_ITEM.toLowerCase())) {
			// Every attribute is copied by its qualified name, so any attribute on an item is kept
			// without listing names.
			tmpMap = new HashMap<String, String>();
			for (int i = 0; i < attributes.getLength(); i++) {
				tmpMap.put(attributes.getQName(i), attributes.getValue(i));
			}
		} else if (localName.equals(TAG_SETTINGS_ON_ROWS)) {
			inSettingsOnRows = true;
		} else if (inSettingsOnRows && localName.equals(TAG_SETTING)) {
			settingHashMap = new HashMap<String, String>();
			settingHashMap.put(TAG_SETTING_NAME,
					attributes.getValue(TAG_SETTING_NAME));
			settingHashMap.put(TAG_SETTING_DEFAULT_VALUE,
					attributes.getValue(TAG_SETTING_DEFAULT_VALUE));
			settingHashMap.put(TAG_SETTING_SUBMIT_MODULE,
					attributes.getValue(TAG_SETTING_SUBMIT_MODULE));
			settingHashMap.put(TAG_SETTING_SUBMIT_METHOD,
					attributes.getValue(TAG_SETTING_SUBMIT_METHOD));
			settingOptionHashMap = new HashMap<String, String>();
		} else if (inSettingsOnRows && localName.equals(TAG_OPTION)) {
			// Options are keyed by their text, so two options with the same text keep only the
			// later value.
			settingOptionHashMap.put(attributes.getValue(TAG_TEXT),
					attributes.getValue(TAG_VALUE));
		}

		// Runs after the chain, so any element inside a row, including the row itself, can set
		// parameter whichever branch matched.
		if (inRowTag && attributes.getValue(ATTR_PARAMETER) != null) {
			parameter = attributes.getValue(ATTR_PARAMETER);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node over several calls, so pieces are appended rather than
		// assigned.
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Trimmed text shared by every branch below; an element without text gives an empty
		// string.
		String tmp = builder.toString().trim();
		if (localName.equals(TAG_SORTABLEFIELDS)) {
			inSortableFields = false;

		} else if (localName.equals(TAG_FILTER_FIELDS)) {
			inFilterFields = false;

		} else if (localName.equals(TAG_ITEMS)) {
			inItems = false;

		} else if (inDispTag && localName.toLowerCase().equals(TAG_DISP_FIELD)) {
			// Added at the same index as the tag and type recorded at this field's start.
			dispNames.add(tmp);
			ConstantClass.showLog("dispNames", tmp);

		} else if (localName.toLowerCase().equals(TAG_DISP)) {
			inDispTag = false;

		} else if (inRowParams && localName.equals(TAG_PARAMS)) {
			inRowParams = false;
			// Added only when a params element closes, so a row without params adds nothing here.
			rowsParams.add(tmpParamList);

		} else if (localName.equals(TAG_TAB)) {
			// Moves the fields that ended since the last tab or action into this tab and starts an
			// empty list for the next.
			tabDataMap.put(TAG_TAB_FIELD, filedList);
			tabList.add(tabDataMap);
			filedList = new ArrayList<Map<String, Object>>();

		} else if (localName.equalsIgnoreCase(TAG_OPERATION_HINT)) {
			inOperationHint = false;
			operationHint = tmp;

		} else if (localName.equals(TAG_INSERTACTION)
				|| localName.equals(TAG_QUERYACTION)) {
			inInsertAction = false;
			// Holds the fields not already moved into a tab, so no field is listed twice.
			insertActionList.add(filedList);
			filedList = new ArrayList<Map<String, Object>>();

		} else if (inInsertAction && localName.equals(TAG_FIELD)) {
			// The option list is attached before the field joins filedList.
			fieldDataMap.put(TAG_INSERTA_OPTION, insertActionOption);
			filedList.add(fieldDataMap);

		} else if (localName.equals(TAG_BATCHACTIONS)) {
			inBatchActions = false;

		} else if (localName.equals(TAG_BATCHACTION)) {
			// Not gated by inBatchActions, so any BatchAction end tag adds the current map.
			batchAction.add(tmpBatchAction);

		} else if (inBatchActions && inInputFields
				&& localName.equals(TAG_BATCHA_INPUTFIELDS)) {
			inInputFields = false;
			tmpBatchAction.put(TAG_FIELD, tmpParamObjectList);

		} else if (inBatchActions && localName.equals(TAG_BATCHA_KEYATTRIBUTE)) {
			// The same list object is put again on each KeyAttribute, so the map keeps one entry
			// holding all texts in order.
			tmpListString.add(tmp);
			tmpBatchAction.put(TAG_PARAM, tmpListString);

		} else if (localName.equals(TAG_ITEM_ACTIONS)) {
			inItemActions = false;

		} else if (inItemActions && inInputFields
				&& localName.equals(TAG_FIELD)) {

			// Pairs the field's attributes with its options; tmpParamList here is the list made at
			// this field's start.
			Map<String, Object> test = new HashMap<String, Object>();
			test.put(TAG_FIELD, tmpHashMap);
			test.put(TAG_INSERTA_OPTION, tmpParamList);

			tmpItemActionFiled.add(test);

		} else if (inItemActions && localName.equals(TAG_BATCHA_INPUTFIELDS)) {
			inInputFields = false;

		} else if (localName.equals(TAG_ITEM_ACTION)) {
			inItemAction = false;

			// Assigning a new map, rather than clearing the old one, leaves the last input field's
			// attribute map, still held in tmpItemActionFiled, untouched.
			tmpHashMap = new HashMap<String, Object>();
			tmpHashMap.put(TAG_ITEM_ACTION, tmpItemActionAttributes);
			tmpHashMap.put(TAG_PARAM, itemActionParams);
			tmpHashMap.put(TAG_FIELD, tmpItemActionFiled);

			itemActions.add(tmpHashMap);

		} else if (localName.toLowerCase().equals(TAG_ROW)) {
			// The appends below still use this row's maps, which stay in place until the next row
			// start replaces them.
			inRowTag = false;
			rows.add(tmpRow);
			rowsAttributes.add(tmpAttributes);

			// A null entry rather than a skip keeps rowsAction aligned with rows.
			if (tmpAction.size() > 0)
				rowsAction.add(tmpAction);
			else
				rowsAction.add(null);

			rowsItemActions.add(itemActions);
			rowsBatchNote.add(tmpBatchNote);

		} else if (localName.equals(TAG_TOP_ACTION)) {
			inTopActionTag = false;

		} else if (inRowTag && localName.toLowerCase().equals(TAG_ACTION)) {
			// For example, <action text="Renew">go</action> inside a row adds Renew mapped to go.
			tmpAction.put(actionText, tmp);

		} else if (inTopActionTag && localName.toLowerCase().equals(TAG_ACTION)) {
			ConstantClass.showLog("de", "top action = " + actionText);
			topActionText.add(actionText);
			topActionUrl.add(tmp);
		} else if (inRowTag && !inRowParams) {
			if (parameter != null) {
				// The column named by the parameter attribute must already have ended earlier in
				// the same row, since its value is read from tmpRow. Example: after <id>42</id>,
				// an element with parameter="id" and body "detail" is stored as
				// "detail&parameter=id:42".
				tmp = tmp + "&" + ATTR_PARAMETER + "=" + parameter + ":"
						+ URLEncoder.encode((String) tmpRow.get(parameter));
				// Cleared so the suffix is applied to one column only.
				parameter = null;

			}
			// A repeated element name in one row overwrites the earlier column.
			tmpRow.put(localName, tmp);
			ConstantClass.showLog("BatchDebug", "put localName:" + localName + ", tmp:" + tmp);

		} else if (inModelCacheTag && localName.toLowerCase().equals(TAG_RESID.toLowerCase())) {
			// Only resid inside ModelCache is taken, and the flag is cleared when resid ends
			// rather than when ModelCache ends.
			resid = tmp;
			inModelCacheTag = false;

		} else if (!(inItems && localName.equals(TAG_ITEM_1))
				&& !(inFilterFields && localName.equals(TAG_ITEM))
				&& localName.toLowerCase().equals(TAG_ITEM.toLowerCase())) {

			itemList.add(tmpMap);

		} else if (localName.toLowerCase().equals(TAG_SAVE_ACTION.toLowerCase())) {
			// The last saveAction text wins.
			action = tmp;

		} else if (localName.toLowerCase().equals(TAG_MSG.toLowerCase())) {
			// A msg element ending inside a row outside params is stored as a column above and
			// does not reach here.
			setMsg(tmp);
		} else if (localName.equals(TAG_SETTINGS_ON_ROWS)) {
			inSettingsOnRows = false;
		}

		// Checked outside the chain, so these values are captured even when the same element was
		// also stored as a row column.
		if (localName.equalsIgnoreCase(TAG_HOLD_ID)) {
			holdId = tmp;
			ConstantClass.showLog("BatchDebug", "got holdId = " + holdId);

		} else if (localName.equalsIgnoreCase(TAG_BARCODE)) {
			barcode = tmp;

		} else if (localName.equalsIgnoreCase(TAG_RETURN_DATE)) {
			returnDate = tmp;

		}
	}

	/**
	 * Return the last Setting's options and attributes; null until a Setting element is read.
	 */
	public HashMap<String, String> getSettingOptionHashMap() {
		return settingOptionHashMap;
	}

	public HashMap<String, String> getSettingHashMap() {
		return settingHashMap;
	}

	public List<String> getTopActionText() {
		return topActionText;
	}

	/**
	 * Replaces the list; later top actions are appended to the list given here.
	 */
	public void setTopActionText(List<String> topActionText) {
		this.topActionText = topActionText;
	}

	public List<String> getTopActionUrl() {
		return topActionUrl;
	}

	public void setTopActionUrl(List<String> topActionUrl) {
		this.topActionUrl = topActionUrl;
	}

	public int getDataCount() {
		return dataCount;
	}

	public String getResid() {
		return resid;
	}

	public List<Map<String, String>> getItemList() {
		return itemList;
	}

	public String getAction() {
		return action;
	}

	public String getOperationHint() {
		return operationHint;
	}

	/**
	 * Null unless a tabs element appeared; each entry holds tab_attr with the tab's id and text,
	 * and tab_field with its fields.
	 */
	public ArrayList<Map<String, Object>> getTabList() {
		return tabList;
	}

	/**
	 * id and text of the last tabs element, or null.
	 */
	public Map<String, Object> getTabListAttributes() {
		return tabListAttributes;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * defaultValue and name of the last filterFields element, or null.
	 */
	public HashMap<String, String> getFilterAttribues() {
		return filterAttribues;
	}

	/**
	 * Trimmed text of the last OperationHint element, matched case-insensitively.
	 */
	private String operationHint;

	private ArrayList<Map<String, Object>> tabList;
	private HashMap<String, Object> tabListAttributes;
	private HashMap<String, Object> tabDataMap;
	private final String TAG_TABS = "tabs";
	private final String TAG_TAB = "tab";
	private final String TAG_TAB_ATTR = "tab_attr";
	private final String TAG_TAB_FIELD = "tab_field";

	private final String TAG_TAB_ATTR_ID = "id";
	private final String TAG_TAB_ATTR_TEXT = "text";

	public String getStatus() {
		return status;
	}

	private boolean inSettingsOnRows = false;
	private final String TAG_SETTINGS_ON_ROWS = "SettingsOnRows";
	private final String TAG_SETTING = "Setting";
	private final String TAG_OPTION = "option";
	private final String TAG_SETTING_NAME = "name";
	private final String TAG_SETTING_DEFAULT_VALUE = "defaultValue";
	private final String TAG_SETTING_SUBMIT_MODULE = "submitModule";
	private final String TAG_SETTING_SUBMIT_METHOD = "submitMethod";

	private HashMap<String, String> settingOptionHashMap;// key: text=value
	private HashMap<String, String> settingHashMap;// name, defaultValue, submitModule, submitMethod
}
