/*
 * Search strip with a text field, a search button and a cancel button that passes the trimmed
 * query to an ISearchStrategy. init must run after the child views exist, because it finds them by
 * id and links the text field back to this bar. setSearchStrategy must be called before the first
 * search. searchWord keeps the last submitted query so that cancelSearch can put it back.
 */
package jaltetix.phone.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import jaltetix.phone.gip.R;

public class SearchBar extends RelativeLayout {

	private Button searchIconBtn;
	private Button cancelSearchIconBtn;
	private SearcEditText searchEditText;
	private String searchWord = "";
	private ISearchStrategy searchStrategy;
	private Context context;

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void init() {
		searchEditText = (SearcEditText) findViewById(R.id.searchEditText);
		searchEditText.setSearchBar(this);

		searchIconBtn = (Button) findViewById(R.id.searchIconBtn);
		searchIconBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearch();
			}
		});

		cancelSearchIconBtn = (Button) findViewById(R.id.cancelSearchIconBtn);
		cancelSearchIconBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing first means the strategy receives an empty query.
				searchEditText.setText("");
				doSearch();
			}
		});
		// The cancel button starts hidden. showCancelBtn shows it, and every colseKeyboard call
		// hides it again.
		cancelSearchIconBtn.setVisibility(View.GONE);

	}

	public void colseKeyboard() {
		cancelSearchIconBtn.setVisibility(View.GONE);
		searchEditText.clearFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	public void showCancelBtn() {
		cancelSearchIconBtn.setVisibility(View.VISIBLE);
	}

	public void doSearch() {
		// Trimmed before being stored and passed on, so "  rss " becomes "rss".
		searchWord = searchEditText.getText().toString().trim();
		colseKeyboard();
		searchStrategy.doSearch(searchWord);
	}

	public void setSearchWord(String searchWord) {
		this.searchWord = searchWord;
	}

	public void cancelSearch() {
		// Puts back the last submitted query, dropping any edits that were not submitted.
		searchEditText.setText(searchWord);
		colseKeyboard();
	}

	public void setSearchStrategy(ISearchStrategy searchStrategy) {
		this.searchStrategy = searchStrategy;
	}

	public void setHint(String hint) {
		searchEditText.setHint(hint);
	}
}
