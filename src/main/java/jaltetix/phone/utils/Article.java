/*
 * Holds one list entry's fields, with getters and setters and no logic. The 13-argument
 * constructor fills the fields a list row is built from. It leaves image and targetCategory null
 * and openWithBrowser false, so those are set only through their setters.
 */
package jaltetix.phone.utils;

/**
 * An article row of a list page (lp_article in Water.db), nodeId being the list it belongs to.
 */
public class Article {

	private String nodeId;
	private String catCode;
	private String title;
	private String subtitle;
	private String targetType;
	/**
	 * Latitude and longitude are primitives. An article built without them holds 0.0, which cannot
	 * be told apart from a real zero coordinate.
	 */
	private double latitude;
	private double longitude;
	private String targetId;
	private String updateMode;
	private String targetUrl;
	private String targetPath;
	private String targetFeed;
	/**
	 * The field really is named getCategory, so its accessors are getGetCategory and
	 * setGetCategory.
	 */
	private String getCategory;
	private String image;
	private String targetCategory;
	/**
	 * Read through getOpenWithBrowser rather than an is-prefixed getter. It is false until
	 * setOpenWithBrowser is called.
	 */
	private boolean openWithBrowser;

	/**
	 * Every String field stays null and both coordinates stay 0.0 until the setters run.
	 */
	public Article() {
	}

	/**
	 * Arguments are positional, and several neighbours share a type (latitude and longitude, or
	 * the String targets), so swapping two of them still compiles.
	 */
	public Article(String nodeId, String catCode, String title, String subtitle, String targetType,
			double latitude, double longitude, String targetId, String updateMode, String targetUrl,
			String targetPath, String targetFeed, String getCategory) {
		this.nodeId = nodeId;
		this.catCode = catCode;
		this.title = title;
		this.subtitle = subtitle;
		this.targetType = targetType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.targetId = targetId;
		this.updateMode = updateMode;
		this.targetUrl = targetUrl;
		this.targetPath = targetPath;
		this.targetFeed = targetFeed;
		this.getCategory = getCategory;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getCatCode() {
		return catCode;
	}

	public void setCatCode(String catCode) {
		this.catCode = catCode;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getUpdateMode() {
		return updateMode;
	}

	public void setUpdateMode(String updateMode) {
		this.updateMode = updateMode;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getTargetFeed() {
		return targetFeed;
	}

	public void setTargetFeed(String targetFeed) {
		this.targetFeed = targetFeed;
	}

	public String getGetCategory() {
		return getCategory;
	}

	public void setGetCategory(String getCategory) {
		this.getCategory = getCategory;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTargetCategory() {
		return targetCategory;
	}

	public void setTargetCategory(String targetCategory) {
		this.targetCategory = targetCategory;
	}

	public boolean getOpenWithBrowser() {
		return openWithBrowser;
	}

	public void setOpenWithBrowser(boolean openWithBrowser) {
		this.openWithBrowser = openWithBrowser;
	}

}
