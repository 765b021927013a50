package jaltetix.phone.hylib.lbs;

/**
 * One library news item; postDate is "yyyy/MM/dd".
 */
public class LibraryNews {

	private String tabName;
	private String title;
	private String devisionName;
	private String postDate;
	private String targetType;
	private String targetUrl;
	private String itemActionType;
	private String itemActionName;
	private String itemActionModule;
	private String itemActionMethod;
	private String paramName;
	private String paramValue;

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDevisionName() {
		return devisionName;
	}

	public void setDevisionName(String devisionName) {
		this.devisionName = devisionName;
	}

	public String getPostDate() {
		return postDate;
	}

	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getItemActionType() {
		return itemActionType;
	}

	public void setItemActionType(String itemActionType) {
		this.itemActionType = itemActionType;
	}

	public String getItemActionName() {
		return itemActionName;
	}

	public void setItemActionName(String itemActionName) {
		this.itemActionName = itemActionName;
	}

	public String getItemActionModule() {
		return itemActionModule;
	}

	public void setItemActionModule(String itemActionModule) {
		this.itemActionModule = itemActionModule;
	}

	public String getItemActionMethod() {
		return itemActionMethod;
	}

	public void setItemActionMethod(String itemActionMethod) {
		this.itemActionMethod = itemActionMethod;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
