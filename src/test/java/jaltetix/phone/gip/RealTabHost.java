package jaltetix.phone.gip;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric, as on a device: the built-in shadow keeps the
 * tabs in a list of its own and never puts their indicators in the TabWidget, where the tab strip
 * of MainTabActivity looks for them. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** The same for the tab specs, whose built-in shadow keeps the indicator to itself. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
