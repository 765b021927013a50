/*
 * Abstract base adapter that leaves the four BaseAdapter methods to subclasses and adds two hooks,
 * reSizeBgView and updateTextColor, which do nothing unless a subclass overrides them.
 */
package jaltetix.phone.template;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class MyBaseAdapter extends BaseAdapter {
	public void reSizeBgView(ListPageAdapter1.ItemView item , int bgHeight)
	{
	}
    public void updateTextColor(String updateCellImage, int selectPosition, Bundle listBackgroundBundle)
    {
    }

	@Override 
    public abstract int getCount() ;

   
	@Override
    public abstract Object getItem(int position);

    @Override
    public abstract long getItemId(int position);
    
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent)  ;
}
