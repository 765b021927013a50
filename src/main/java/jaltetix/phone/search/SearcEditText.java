/*
 * EditText for SearchBar that turns keyboard input into calls on the bar. The search or
 * unspecified editor action runs the search, done closes the keyboard, and Back pressed before the
 * keyboard handles it cancels the search. Until setSearchBar is called, actions 3, 0 and 6 are
 * consumed with no effect and other keys take the default path.
 */
package jaltetix.phone.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public class SearcEditText extends EditText {
	
	private SearchBar searchBar;

	public SearcEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handFlag = false;
        	
				// search or unspecified action runs the search, done closes the keyboard
				if ((actionId == 3) || (actionId == 0)) {
					if(searchBar != null)
						searchBar.doSearch();
					handFlag = true;
				} else if (actionId == 6) {
					if(searchBar != null)
						searchBar.colseKeyboard();
					handFlag = true;
				}
				// Returning true consumes the action, so the editor's default handling does not
				// run as well.
				return handFlag;
			
			}
		});

		
	}

	public void setSearchBar(SearchBar searchBar) {
		this.searchBar = searchBar;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		if(searchBar != null) {
			// onKeyPreIme sees Back before the keyboard does; consuming it lets cancelSearch
			// restore the last query and close the keyboard itself.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				ret = true;
				searchBar.cancelSearch();
			} else
				ret = super.dispatchKeyEvent(event);
		} else
			ret = super.dispatchKeyEvent(event);
		
		return ret;
	}
}
