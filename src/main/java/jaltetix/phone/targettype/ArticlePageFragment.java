/*
 * Shows one article as a page: its title and subtitle text, an optional background image
 * downloaded from an http URL, and a button that opens the article's target. The owner configures
 * the fragment with setArticle, setSize and setTextSize. onCreateView reads those fields only
 * once, so they must be set before the view is created. The ImageView that receives the download
 * is kept in a field so that onDestroy can recycle its bitmap. With no article set, the page hides
 * its progress bar and text background and shows the rest of the inflated layout as it is.
 */
package jaltetix.phone.targettype;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.module.ListPageDAO;
import jaltetix.phone.utils.DownloadWebPicture;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ArticlePageFragment extends SherlockFragment {

	private ViewGroup rootView;
	/**
	 * Supplies the field map (title, subtitle, image and any other keys) and the targetId; null
	 * gives an empty page.
	 */
	private ListPageDAO.ListArticle article;
	/**
	 * Set only when a background download starts, so it stays null otherwise and
	 * recycleImageMemory then does nothing.
	 */
	private ImageView imageView;
	
	/**
	 * Passed to DownloadWebPicture only when both are positive; the default 0 selects its
	 * no-argument constructor.
	 */
	private int width;
	private int height;
	// Font sizes of the title and subtitle
	private int titleTextSize = 15;  //sp
	private int subtitleTextSize = 12; //sp
	
	@Override
	public void onDestroy()
	{
		// Frees the downloaded bitmap before the fragment itself is torn down.
		recycleImageMemory();
		super.onDestroy();
	}
	
	public void recycleImageMemory() 
	{
		ConstantClass.showLog("ArticlePageFragment", "recycleImageMemory()");
		// Any exception is swallowed so teardown always continues, including a ClassCastException
		// when the drawable is not a BitmapDrawable.
		try	{
			if (imageView != null && imageView.getDrawable() != null )
			{
				final BitmapDrawable bitmapDrawable = (BitmapDrawable)imageView.getDrawable();
				if(bitmapDrawable != null)
				{
					Bitmap bitmap =bitmapDrawable.getBitmap();
					// The isRecycled check stops a second call from recycling the same bitmap
					// twice.
					if (bitmap != null && !bitmap.isRecycled())
					{
						ConstantClass.showLog("ArticlePageFragment", "recycle imageview bitmap");
						bitmap.recycle();
					}
				}
			}
		}
		catch (Exception e){}
}

	/**
	 * The body is empty, so a Bundle passed here is not stored; the setters below carry the
	 * configuration instead.
	 */
	@Override
	public void setArguments(Bundle args)
	{
	}
	
	public void setArticle(ListPageDAO.ListArticle article)
	{
		this.article = article;
	}

	public void setTextSize(int titleTextSize,int subtitleTextSize)
	{
		this.titleTextSize = titleTextSize;
		this.subtitleTextSize = subtitleTextSize;
	}
	
	/**
	 * Like setArticle and setTextSize, this takes effect only if it is called before onCreateView.
	 */
	public void setSize(int width,int height)
	{
		this.width = width;
		this.height = height;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}	
	
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		rootView = (ViewGroup) inflater.inflate(R.layout.article_page_segment, container, false);
		
		if(article == null)
		{
			ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
			progressBar.setVisibility(View.GONE);
			// This is a local variable, not the field, so no bitmap is registered for recycling in
			// this case.
			ImageView imageView = (ImageView) rootView.findViewById(R.id.img_text_bg);
			imageView.setVisibility(View.GONE);
		}
		else
		{
			TextView txtTitle = (TextView) rootView.findViewById(R.id.txt_title);
			TextView txtSubTitle = (TextView) rootView.findViewById(R.id.txt_subtitle);
			// Each text is set only when its key is present; a missing key leaves the layout's own
			// text and size.
			if(article.fieldValues.get("title") != null) 
			{
				txtTitle.setText(article.fieldValues.get("title"));
				txtTitle.setTextSize(titleTextSize);
			}
			if(article.fieldValues.get("subtitle") != null)
			{
				txtSubTitle.setText(article.fieldValues.get("subtitle"));
				txtSubTitle.setTextSize(subtitleTextSize);
			}
			
			String backgroundImageUrl = article.fieldValues.get("image");
			// Only values starting with http start a download; any other value leaves the
			// background and progress bar as the layout defines them.
			if (backgroundImageUrl != null && backgroundImageUrl.startsWith("http"))
			{
				imageView = (ImageView) rootView.findViewById(R.id.img_article_background);
				final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
				progressBar.setVisibility(View.VISIBLE);
				
				ConstantClass.showLog("ArticlePageFragment", "width = " + width +", height = " + height);
				
				final DownloadWebPicture picture;
				// Example: setSize(480, 0) fails this check, so the default constructor is used.
				if(width > 0 && height > 0)
				{
					picture = new DownloadWebPicture(width, height);
				}
				else 
				{
					picture = new DownloadWebPicture();
				}
				
				final Handler mHandler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						// Only message code 1 is handled. It hides the progress bar, shows the
						// picture's image, and calls releaseImage on the picture once the
						// ImageView holds the bitmap.
						switch (msg.what)
						{
							case 1:
								progressBar.setVisibility(View.GONE);
								imageView.setImageBitmap(picture.getImg());
								
								picture.releaseImage();
								break;
						}
						super.handleMessage(msg);
					}
				};
				picture.handleWebPic(backgroundImageUrl, mHandler);
			}
			
			final String targetId = article.targetId;
			Button btnGotoTarget = (Button) rootView.findViewById(R.id.btn_goto_target);
			btnGotoTarget.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Bundle bundle = new Bundle();
					bundle.putString("targetType", "cp");
					bundle.putString("targetId", targetId);
					
			        // Every field entry is copied after targetType and targetId, so a field with
			        // one of those keys replaces them; for example, a field targetType=lp makes
			        // the bundle carry lp instead of cp.
			        Set<Map.Entry<String, String> > fieldValues = article.fieldValues.entrySet();
			        Iterator it = fieldValues.iterator();
			        
			        while(it.hasNext()) 
			        {
			            Map.Entry pair = (Map.Entry)it.next();
			            
			            String key 		= pair.getKey().toString();
			            String value 	= pair.getValue().toString();
			            
			            bundle.putString(key, value);
			        }
			        
					ConstantClass.gotoClass(getActivity(), bundle, 0);
				}
			});
		}
		
		
		
		return rootView;
	}

}
