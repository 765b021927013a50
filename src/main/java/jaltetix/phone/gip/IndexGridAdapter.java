/*
 * Feeds a GridView from a list of maps that each hold a Drawable under "image" and a label under
 * "text". getView inflates the item layout only when no recycled view is given and keeps its text
 * and image views in a TagView holder stored as the view's tag, so reused cells skip findViewById.
 * The static ConstantClass.UI_DISPLAY_TEXT_IN_GRIDVIEW flag, which IndexPage may switch off while
 * parsing its menu, decides whether labels show.
 */
package jaltetix.phone.gip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * GridView adaptor
 *
 */
public class IndexGridAdapter extends BaseAdapter {
    private LayoutInflater adapterLayoutInflater;
    /**
     * Held by reference, not copied, so later changes the caller makes to this list appear in the
     * grid.
     */
    private List<Map<String, Object>> items;

    public IndexGridAdapter(Context context, List<Map<String, Object>> items) {
        this.adapterLayoutInflater = LayoutInflater.from(context);
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id; the entry's own "id" value is read by IndexPage from the
        // map instead.
        return position;
    }

    public class TagView {
        TextView text;
        ImageView image;

        public TagView(TextView text, ImageView image) {
            this.text = text;
            this.image = image;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TagView tag = null;

        if (convertView == null) {
            convertView = adapterLayoutInflater.inflate(R.layout.index_page_item, null);

            tag = new TagView((TextView) convertView.findViewById(R.id.text), (ImageView) convertView.findViewById(R.id.image));
            convertView.setTag(tag);
        } else {
            // A recycled view already carries the holder set when it was first inflated.
            tag = (TagView) convertView.getTag();
        }

        Log.d("gridView", "icon image @" + position);
        tag.image.setImageDrawable((Drawable) items.get(position).get("image"));

        if (!ConstantClass.UI_DISPLAY_TEXT_IN_GRIDVIEW) {
            // When labels are off the text view is hidden rather than emptied.
            tag.text.setVisibility(View.GONE);
        } else {
            // The "text" value must be non-null here, because toString is called on it.
            tag.text.setText(items.get(position).get("text").toString());
            tag.text.setTextColor(Color.BLACK);
        }

        return convertView;
    }
}
