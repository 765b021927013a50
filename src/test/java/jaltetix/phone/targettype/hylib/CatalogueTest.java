package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jaltetix.phone.gip.AppHarness;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	private static ListView list(MainTabActivity tabs) {
		AppHarness.idle();
		return (ListView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.listView);
	}

	@Test
	public void eResourcesOfTheOuterEbooksKeepTheirIconAndOpenTheSite() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(list(tabs), "電子資源");
		View resources = AppHarness.shownFragment(tabs).getView();
		resources.findViewById(R.id.typeLayout2).performClick(); // off campus
		resources.findViewById(R.id.ebookTextView).performClick();

		TargetTypeHyLibLpForCommonLp ebooks = (TargetTypeHyLibLpForCommonLp) AppHarness.shownFragment(tabs);
		assertEquals("&parameter=nodeID:6", ebooks.getArguments().getString("tmpParams"));
		assertEquals(R.drawable.e_resource_ebook_icon, ebooks.getArguments().getInt("image"));
		AppHarness.waitUntil(() -> list(tabs).getAdapter() != null && list(tabs).getAdapter().getCount() == 1);
		AppHarness.tapRow(list(tabs), "遠距電子書平台");
		assertEquals("http://127.0.0.1:8765/pages/ebooks.html",
				shadowOf((android.webkit.WebView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.web)).getLastLoadedUrl());
	}
}
