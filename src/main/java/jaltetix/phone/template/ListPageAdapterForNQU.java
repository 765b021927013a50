/*
 * Shows library news titles, one per row, in the lp_template2 layout with the image and subtitle
 * hidden and a fixed row height. getCount and getView read only libraryNewsList, which starts
 * empty and is replaced through setLibraryNewsList. The item maps and background bundle given to
 * the constructor are kept in fields but are not used when binding rows.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.lbs.LibraryNews;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListPageAdapterForNQU extends BaseAdapter{
    private Context context;
    private LayoutInflater layoutInflater;
    private List<LibraryNews> libraryNewsList;
    private List<Map<String, Object>> listItemsData;
    private Map<Integer,Object> bundleItem;
    private Bundle listBackgroundBundle;
    private int ITEM_HEIGHT;
    private String background_cellColor;
    private String background_cellImage;

    @SuppressWarnings("static-access")
    public ListPageAdapterForNQU(Context context, List<Map<String, Object>> listItemsData,Bundle listBackgroundBundle) {
        this.context = context;
        this.listItemsData = listItemsData;
        this.listBackgroundBundle = listBackgroundBundle;
        layoutInflater = LayoutInflater.from(context);
        if(listBackgroundBundle!= null){
            background_cellColor = listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLCOLOR);
            background_cellImage = listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLIMAGE);
            bundleItem = (Map<Integer,Object>) listBackgroundBundle.getSerializable("bundleItem");
        }
        // Row height is one seventh of the screen height. For example, a 1920 px tall screen gives
        // 274 px rows.
        ITEM_HEIGHT = context.getResources().getDisplayMetrics().heightPixels / 7;
        libraryNewsList = new ArrayList<LibraryNews>();
    }

    /**
     * The previous list is emptied before the reference is replaced with the new one.
     */
    public void setLibraryNewsList(List<LibraryNews> libraryNewsList){
        if (this.libraryNewsList != null)
            this.libraryNewsList.clear();
        this.libraryNewsList = libraryNewsList;
    }

    @Override
    public int getCount() {
        return libraryNewsList.size();
    }

    @Override
    public Object getItem(int position) {
        return listItemsData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public LibraryNews getLibraryNews(int position){
        return libraryNewsList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.lp_template2, null);

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LibraryNews libraryNews = libraryNewsList.get(position);

        viewHolder.title.setText(libraryNews.getTitle());
        viewHolder.image.setVisibility(View.GONE);
        viewHolder.subTitle.setVisibility(View.GONE);
        // Set on every bind, so each row, new or recycled, takes the fixed height.
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));

        return convertView;
    }

    /**
     * Holder kept in the row view's tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        ImageView image;
        TextView title;
        TextView subTitle;
    }
}
