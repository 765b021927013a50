/*
 * Shows rows of book-cover cells, columnCount cells per row, for a bookshelf-style list. If
 * catItemList is set, each row is one CatItem with a section title and that category's images.
 * Otherwise the articles are packed columnCount to a row with no title. Each cell loads its cover
 * from a copy on external storage using a delayed background thread, or downloads it with
 * LoadImgSynchronizeTask, which saves that copy for later binds. Each cell carries its url as a
 * tag for the shared click listener.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.domain.CatItem;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.LoadImgSynchronizeTask;
import jaltetix.phone.utils.Article;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListPageAdapterForBookReader extends MyBaseAdapter{
	private Context context;
    private LayoutInflater adapterLayoutInflater;
    private List<CatItem> catItemList;
    private List<Article> articleList;
    /**
     * Cells per row. getCount and getImageList use it to split the articles into rows.
     */
    private int columnCount = 3;
    private int imageWidth;
    private int imageHeight;
    private int imagePaddingW;
    private View.OnClickListener onClickColumnListener;

    /**
     * Cell width is a third of the screen width minus a 6% padding. Height is four thirds of the
     * width. For example, on a 1080 px screen the padding is 64, the width 296 and the height 394.
     */
    public ListPageAdapterForBookReader(final Context mContext, int col, View.OnClickListener onClickColumnListener) {
    	this.context = mContext;
        adapterLayoutInflater = LayoutInflater.from(mContext);
        this.columnCount = col;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        imagePaddingW = (int)(screenWidth * 1.0 / 100 * 6);
		imageWidth = (int)(screenWidth * 1.0 / 3) - imagePaddingW ;
		imageHeight = (int)((imageWidth * 1.0/3 * 4));
		this.onClickColumnListener = onClickColumnListener;
    }

    public void setCatItemList(List<CatItem> data){
        catItemList = data;
    }

    /**
     * Uses a smaller 2% padding for article rows. On a 1080 px screen that gives a padding of 21,
     * a width of 339 and a height of 452.
     */
    public void setArticleList(List<Article> data) {
        articleList = data;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        imagePaddingW = (int)(screenWidth * 1.0 / 100 * 2);
		imageWidth = (int)(screenWidth * 1.0 / 3) - imagePaddingW ;
		imageHeight = (int)((imageWidth * 1.0/3 * 4));
    }

    public List<Article> getArticleList() {
        return articleList;
    }

    /**
     * Category rows count one each. Articles count ceil(size / columnCount). For example, 7
     * articles in 3 columns give 3 rows, and the last row holds one cover.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (catItemList != null )
            count = catItemList.size();
        else if (articleList != null )
            count = (int)Math.ceil(articleList.size() * 1.0 / columnCount);
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        if (catItemList != null )
            obj = catItemList.get(position);
        else if (articleList != null)
            obj = articleList.get(position);
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemView itemView = null;

        if (convertView == null) {
            convertView = adapterLayoutInflater.inflate(R.layout.lp_template_book_reader, null);
            itemView = new ItemView((LinearLayout) convertView.findViewById(R.id.imageLayout),
                                    (TextView) convertView.findViewById(R.id.title),
                                    (ImageView) convertView.findViewById(R.id.more_icon)
            );
            convertView.setTag(itemView);
        } else
            itemView = (ItemView) convertView.getTag();

        // Only a CatItem yields a title. Article rows get an empty string and hide both the title
        // and the more icon.
        if (getSectionTitle(position).isEmpty()) {
            itemView.title.setVisibility(View.GONE);
            itemView.moreIcon.setVisibility(View.GONE);
        } else {
            itemView.title.setVisibility(View.VISIBLE);
            itemView.moreIcon.setVisibility(View.VISIBLE);
        }
        itemView.title.setText(getSectionTitle(position));
        // Cells are rebuilt on every bind, so the old ones are removed from the reused row first.
        itemView.imageLayout.removeAllViews();

        final int imageListSize = getImageList(position).size();
        // A cell is made for every column even without an image. An empty url leaves a blank cell,
        // which keeps the widths of the row's cells equal.
        for (int i=0; i < columnCount; i++) {
            final ImageView imv = new ImageView(context);
            imv.setPadding(imagePaddingW/2, 0, imagePaddingW /2, 0);
            imv.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));

            String url = "";
            if (i < imageListSize)
                url = getImageList(position).get(i);
            // The url needs a "/" because the local file name is the part from the last slash
            // onward. For example, ".../covers/a.jpg" maps to <external storage>/<app
            // folder>/a.jpg.
            if (url.length() > 0 && url.indexOf("/") > -1) {
                final String coverUrl = url;
                final String localFilePath = Environment.getExternalStorageDirectory() + "/" + ConstantClass.APP_FOLDER_NAME + coverUrl.substring(coverUrl.lastIndexOf("/"));
                final File localFile = new File(localFilePath);
                if (localFile.exists()) {
                    Thread thread  = new Thread(){
                        @Override
                        public void run() {
                            try {
                                // Delays the decode by (position % 10) * 50 ms. For example, row
                                // 13 waits 150 ms, which spreads the file reads across the visible
                                // rows.
                                int delayTime = (position%10) * 50;
                                Thread.sleep(delayTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Checked again because the file may no longer exist after the delay.
                            if (localFile.exists()) {
                                final Bitmap cover = BitmapFactory.decodeFile(localFilePath);
                                if (cover != null) {
                                    // The bitmap is set on the main looper, since the view may
                                    // only be touched on the UI thread.
                                    Handler mainHandler = new Handler(context.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            imv.setImageBitmap(cover);
                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                            }
                        }
                    };
                    thread.start();

                } else {
                    final LoadImgSynchronizeTask task = new LoadImgSynchronizeTask(context, coverUrl);
                    // Saves the downloaded cover to the local path, so later binds take the file
                    // branch above.
                    task.setNeedSave(localFile);
                    task.addAsyncTaskListener(new IAsyncTaskListener() {
                    @Override
                    public void onPostExecute() {
                        Bitmap bitmap = task.getImg();
                        if (bitmap != null)
                            imv.setImageBitmap(bitmap);
                    }
                    });

                    // From API 11, execute() runs tasks one at a time, so the thread-pool executor
                    // lets several covers download in parallel.
                    if (Build.VERSION.SDK_INT < 11) {
                        task.execute();
                    } else {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            TextView descriptionTv = new TextView(context);
            descriptionTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Shows the title of the first article whose image equals this url. There is no text
            // when no article matches or when the url is empty.
            descriptionTv.setText(url.length() > 0 ? getDescription(url) : null);

            LinearLayout btnLayout = new LinearLayout(context);
            btnLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            btnLayout.setOrientation(LinearLayout.VERTICAL);
            btnLayout.addView(imv, 0);
            btnLayout.addView(descriptionTv, 1);
            if (onClickColumnListener != null) {
                btnLayout.setOnClickListener(onClickColumnListener);
                // The click listener can read this tag to tell which cover was tapped. Blank cells
                // carry an empty string.
                btnLayout.setTag(url);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 shares the row width evenly among the cells, and TOP gravity aligns cells
            // whose descriptions differ in height.
            layoutParams.weight = 1;
            layoutParams.gravity = Gravity.TOP;
            itemView.imageLayout.addView(btnLayout, i, layoutParams);
        }

        return convertView;
    }

    private String getDescription(String imgUrl) {
        if (articleList != null) {
            Iterator<Article> iterator = articleList.iterator();
            while (iterator.hasNext()) {
                Article article = iterator.next();
                if (article.getImage() != null && article.getImage().equals(imgUrl))
                    return article.getTitle();
            }
        }
        return null;
    }

    private List<String> getImageList(int position) {
        List<String> imageList = new ArrayList<>();
        Object obj = getItem(position);
        if (obj instanceof CatItem) {
            imageList = ((CatItem)obj).getImageList();
        } else if (obj instanceof Article){
            // Row position covers articles position*columnCount up to (position+1)*columnCount -
            // 1, capped at the list size. Articles with a null or empty image are skipped, so a
            // row can hold fewer urls than columns.
            for (int i=position*columnCount; i < (position+1)*columnCount && i<articleList.size(); i++) {
                obj = getItem(i);
                if (((Article)obj).getImage() != null && !((Article)obj).getImage().isEmpty())
                    imageList.add(((Article)obj).getImage());
            }
        }
        return imageList;
    }

    private String getSectionTitle(int position) {
        Object obj = getItem(position);
        String sectionTitle = "";
        if (obj instanceof CatItem) {
            sectionTitle = ((CatItem)obj).getCatName();
        }
        return  sectionTitle;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Changing this does not recompute the image sizes set in the constructor or in
     * setArticleList.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public class ItemView{
        public ItemView(LinearLayout _listItem, TextView _title, ImageView _moreIcon){
            imageLayout = _listItem;
            title = _title;
            moreIcon = _moreIcon;
        }
        LinearLayout    imageLayout;
        TextView        title;
        ImageView       moreIcon;
    }
}
