/*
 * Shows list-page articles as rows of text lines, one line per configured field, in field order.
 * Each row builds its text views once, when it is inflated: title fields are bold at size 18,
 * other fields are size 15, and each uses its field's color. The views are kept in a holder stored
 * in the row's tag. Later bindings only set each view's text from the article's fieldValues, keyed
 * by field name.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.module.ListPageDAO;

import java.util.ArrayList;
import java.util.List;

public class TwoLevelListPageTabStyleAdapater extends BaseAdapter {
	
	private Context context;
	private List<ListPageDAO.Field> fields;
	private LayoutInflater layoutInflater;
	private List<ListPageDAO.ListArticle> articles;
	
	public TwoLevelListPageTabStyleAdapater(Context context, List<ListPageDAO.Field> fields, List<ListPageDAO.ListArticle> articles) {
		this.context = context;
		this.fields = fields;
		this.articles = articles;
		layoutInflater = LayoutInflater.from(context);
	}
	
	public void setArticles(List<ListPageDAO.ListArticle> articles) {
		// The previous list object is cleared before it is replaced, so a caller still holding it
		// sees it emptied, and passing the same list back empties it.
		if (this.articles != null)
			this.articles.clear();
		this.articles = articles;
	}
	
	@Override
	public int getCount() {
		
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListPageDAO.ListArticle article = articles.get(position);
		ListItemViewsContainer itemViewsContainer;
		if (convertView == null) {
			itemViewsContainer = new ListItemViewsContainer();
			
			convertView = layoutInflater.inflate(R.layout.two_level_lp_tab_style_item, null);
			itemViewsContainer.textViewsContainer = (LinearLayout) convertView.findViewById(R.id.text_views_conainer);
			itemViewsContainer.textViews = new ArrayList<TextView>();
			// The number and order of text views are fixed when the row is inflated, so recycled
			// rows assume the fields list has not changed.
			for (int i = 0; i < fields.size(); i++) {
				ListPageDAO.Field field = fields.get(i);
				TextView textView = new TextView(context);
				if (field.name.equalsIgnoreCase("title")) { 
					textView.setTextSize(18);
					textView.setTypeface(null, Typeface.BOLD);
				} else {
					textView.setTextSize(15);
				}
				// Color.parseColor throws IllegalArgumentException if textColor cannot be parsed.
				textView.setTextColor(Color.parseColor(field.textColor));
				ViewGroup.LayoutParams textViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(textViewLayoutParams);
				itemViewsContainer.textViews.add(textView);
				itemViewsContainer.textViewsContainer.addView(textView);
			}
			
			convertView.setTag(itemViewsContainer);
		} else {
			itemViewsContainer = (ListItemViewsContainer) convertView.getTag();
		}
		
		// The view at index i shows field i; a field missing from fieldValues sets null text.
		for (int i = 0; i < fields.size(); i++) {
			ListPageDAO.Field field = fields.get(i);
			TextView textView = itemViewsContainer.textViews.get(i);
			if (field.name.equalsIgnoreCase("title"))
				textView.setText(article.fieldValues.get(field.name));
			else
				textView.setText(article.fieldValues.get(field.name));
			
		}
		
		return convertView;
	}
	
	public class ListItemViewsContainer {
		public LinearLayout textViewsContainer;
		public List<TextView> textViews;
	}
}
