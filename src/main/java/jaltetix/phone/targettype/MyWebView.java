/*
 * A WebView whose onCheckIsTextEditor always returns true, so the soft keyboard treats it as a
 * text editor.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView
{
    public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
    public boolean onCheckIsTextEditor()
    {
        return true;
    }
}
