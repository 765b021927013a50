package jaltetix.phone.rss;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * The channel of an RSS feed with the items read from it.
 */
public class RSSFeed {

	private String title;
	private String description;
	private String publisher;
	private String lastBuildDate;
	private final List<RSSItem> itemList = new ArrayList<RSSItem>();

	public RSSFeed(Context context) {
	}

	public void addItem(RSSItem item) {
		itemList.add(item);
	}

	public List<RSSItem> getItemList() {
		return itemList;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getLastBuildDate() {
		return lastBuildDate;
	}

	public void setLastBuildDate(String lastBuildDate) {
		this.lastBuildDate = lastBuildDate;
	}
}
