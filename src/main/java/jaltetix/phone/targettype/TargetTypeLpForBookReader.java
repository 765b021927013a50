/*
 * Shows a list page as a three-column book grid in one of two modes, chosen by the inherited
 * showCatList flag: a list of categories, or articles filtered from the parsed list data. The
 * parser, the list data and the reusable fistLevelBundle come from the superclass; this class
 * supplies its own parser through createXmlHandler and fills the list in setListView. Choosing a
 * category or running a local search does not filter in place. Instead it writes filter settings
 * into fistLevelBundle and opens a new page, whose onCreate reads them back. Tapping an article
 * image opens that article's target URL.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.domain.CatItem;
import jaltetix.phone.parser.SAXListPageHandlerForBookReader;
import jaltetix.phone.search.ISearchStrategy;
import jaltetix.phone.template.ListPageAdapterForBookReader;
import jaltetix.phone.utils.Article;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TargetTypeLpForBookReader extends TargetTypeLp
{

	private ListPageAdapterForBookReader adapter;
	private ListView listView;
	private int columnCount;

	private String enableLocalSearch;
	private String searchHint;

	/**
	 * These bundle keys are shared between the code that writes the filter settings (category
	 * click and search) and onCreate, which reads them.
	 */
	private final String FILTER_IS_LIKE = "FILTER_IS_LIKE";
	private final String FILTER_ATTR	= "FILTER_ATTR";
	private final String FILTER_VALUE	= "FILTER_VALUE";
	private String filterAttr;
	private String filterValue;

	private boolean filterIsLike = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		enableLocalSearch = getArguments().getString(ConstantClass.XML_ATTRIBUTE_ENABLE_LOCAL_SEARCH);
		searchHint = getArguments().getString(ConstantClass.XML_ATTRIBUTE_SEARCH_HINT);

		filterAttr = getArguments().getString(FILTER_ATTR);
		filterValue = getArguments().getString(FILTER_VALUE);
		// getBoolean gives false when the key is absent, so a page opened without a filter
		// defaults to exact matching.
		filterIsLike = getArguments().getBoolean(FILTER_IS_LIKE);
	}

	@Override
	protected void createXmlHandler()
	{
		dataHandler = new SAXListPageHandlerForBookReader();
	}

	@Override
	protected void setListView()
	{
		listView = (ListView) contentView.findViewById(R.id.listView);

		// Fixed at three items per row for the adapter.
		columnCount = 3;

		/*
		 * Settings for the list view CatItem List
		 */
		if (showCatList)
		{
			// Category mode passes no column click listener, because taps are handled per row
			// below.
			adapter = new ListPageAdapterForBookReader(getActivity(), columnCount, null);
			adapter.setCatItemList(dataHandler.getCatList());

			// assign the adapter to listView
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// position indexes the same category list that was given to the adapter.
					CatItem cat = (CatItem) dataHandler.getCatList().get(position);
					fistLevelBundle.putSerializable(ConstantClass.XML_ATTRIBUTE_TEXT, cat.getCatName());
					fistLevelBundle.putBoolean("COME_FROM_CAT", true);
					// Filters the next page to articles whose CatCode exactly equals the tapped
					// category's code, and turns local search off there.
					fistLevelBundle.putString(FILTER_VALUE, cat.getCatCode());
					fistLevelBundle.putString(FILTER_ATTR, "CatCode");
					fistLevelBundle.putBoolean(FILTER_IS_LIKE, false);
					fistLevelBundle.putString(ConstantClass.XML_ATTRIBUTE_ENABLE_LOCAL_SEARCH, "false");

					// When this page is updatable, the next page gets a null update mode instead.
					if (updateMode != null && updateMode.equals("updatable"))
						fistLevelBundle.putString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE, null);

					ConstantClass.gotoClass(getActivity(), fistLevelBundle, 0);
				}
			});
		//End CatItem List part,start Article List part
		}
		else
		{
			adapter = new ListPageAdapterForBookReader(getActivity(), columnCount, onClickColumnListener);
			// Without both filterAttr and filterValue the list is empty, so an unfiltered page in
			// article mode shows no articles.
			adapter.setArticleList(getDisplayArticleList(filterAttr, filterValue, filterIsLike));
			listView.setAdapter(adapter);
		}

		if (searchBar != null)
		{
			// Passes the active filter value, such as the previous search word, to the search bar
			// before cancelSearch and invalidate.
			searchBar.setSearchWord(filterValue);
			searchBar.cancelSearch();
			searchBar.invalidate();
		}
	}

	private List<Article> getDisplayArticleList(String filterAttr, String filterValue, boolean isLike)
	{
		List<Article> articleListByCat = new ArrayList<Article>();
		// If either filter part is missing, the result is an empty list, not all articles.
		if (filterAttr == null || filterValue == null)
			return articleListByCat;

		for (int i = 0; i < dataHandler.getArticles().size(); i++)
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> article = (Map<String, Object>) dataHandler.getArticles().get(i);
			// Exact mode uses equals, and like mode uses a case-sensitive substring test. Example:
			// filterValue ab matches the title Cabin (indexOf returns 1) in like mode but not in
			// exact mode, and it matches CABIN in neither mode.
			if ((!isLike && article.get(filterAttr).equals(filterValue))
					|| (isLike && article.get(filterAttr).toString().indexOf(filterValue) > -1))
			{
				@SuppressWarnings("unchecked")
				Map<String, String> articleAttr = (Map<String, String>) dataHandler.getArticlesAttrs().get(i);

				Article articleByCat = new Article();
				// Every result gets this page's catCode, not a code taken from the article.
				articleByCat.setCatCode(catCode);
				articleByCat.setTargetType(articleAttr.get("targetType").toString());
				articleByCat.setTargetUrl(articleAttr.get("targetUrl").toString());
				articleByCat.setTitle(article.get("title").toString());
				articleByCat.setImage(article.get("image").toString());
				articleListByCat.add(articleByCat);
			}
		}
		return articleListByCat;
	}

	private View.OnClickListener onClickColumnListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (!showCatList)
			{
				// The clicked view's tag is taken as an image URL, and the first article with an
				// equal image wins, so two articles sharing one image both open the first one's
				// target.
				String url =(String) v.getTag();
				if(adapter.getArticleList()!=null)
				{
					for (Article article:adapter.getArticleList())
					{
						if(article.getImage() !=null && article.getImage().equals(url))
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(article.getTargetUrl()));
							getActivity().startActivity(browserIntent);
							break;
						}
					}
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// The superclass builds the view first, and contentView is reassigned to its result.
		contentView = super.onCreateView(inflater, container,savedInstanceState);
		// Enable the local search bar
		if (enableLocalSearch != null && enableLocalSearch.equals("true"))
		{
			// Local search is added only when the argument is exactly true. A search reopens this
			// page type filtered by a case-sensitive substring of title, with search still enabled
			// so the results can be searched again.
			enableSearchBar(searchHint, new ISearchStrategy() 
			{
				@Override
				public void doSearch(String word) 
				{
					// The new page keeps this page's title.
					fistLevelBundle.putSerializable(ConstantClass.XML_ATTRIBUTE_TEXT, title);
					fistLevelBundle.putString(ConstantClass.XML_ATTRIBUTE_ENABLE_LOCAL_SEARCH, "true");
					fistLevelBundle.putBoolean("COME_FROM_CAT", true);
					fistLevelBundle.putBoolean(FILTER_IS_LIKE, true);
					fistLevelBundle.putString(FILTER_VALUE, word);
					fistLevelBundle.putString(FILTER_ATTR, "title");
					if (updateMode != null && updateMode.equals("updatable"))
						fistLevelBundle.putString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE, null);
					
					ConstantClass.gotoClass(getActivity(), fistLevelBundle, 0);
				}
			});
		}
		return contentView;
	}
}
