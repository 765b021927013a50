package jaltetix.phone.gip.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of a book-reader list page, with the cover images listed under it.
 */
public class CatItem {

	private String catCode;
	private String catName;
	private String catCount;
	private String xqCondition;
	private List<String> imageList = new ArrayList<String>();

	public String getCatCode() {
		return catCode;
	}

	public void setCatCode(String catCode) {
		this.catCode = catCode;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public void setCatCount(String catCount) {
		this.catCount = catCount;
	}

	public void setXqCondition(String xqCondition) {
		this.xqCondition = xqCondition;
	}

	public void addImage(String image) {
		imageList.add(image);
	}

	public List<String> getImageList() {
		return imageList;
	}

}
