package jaltetix.phone.menutype;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base fragment for menu type pages.
 */
public class MenuTypePage extends SherlockFragment{
}
