/*
 * Loads and shows the current user's absence records as a list. onCreate keeps the page title and
 * the needLogin flag from the fragment arguments. onCreateView either opens the login dialog or
 * starts loading right away. toLoadData downloads the XML on a background thread and parses it
 * there with a SAX handler, then binds the parsed list to the ListView back on the UI thread. A
 * failed download or parse is logged and becomes a "no data" toast.
 */
package jaltetix.phone.targettype.module;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.parser.SAXAbsenceClassHandler;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibPage;
import jaltetix.phone.template.ListAbsenceClassAdapter;
import jaltetix.phone.utils.HttpConnectionFactory;

/**
 * The absence record of the logged-in student: an XHTML table from EXTERNAL_API_ABSENCE_CLASS_LP +
 * the reader id, shown row by row. With needLogin="true" the login dialog comes first.
 */
public class AbsenceClass extends TargetTypeHyLibPage {

	/**
	 * Both come from the arguments in onCreate. needLogin only counts when it equals "true"
	 * exactly, so null or any other value means no forced login.
	 */
	private String title, needLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the fragment was created with an arguments Bundle; without one the getString
		// calls throw a NullPointerException.
		Bundle bundle = getArguments();
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		needLogin = bundle.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.absence_class, container, false);
		MainTabActivity.setNavBarTitle(title);
		User user = User.getUser();
		// the record is asked for by the user id, so without one the login comes first too
		if (("true".equals(needLogin) && (user.getId() == null || user.getPw() == null)) || user.getId() == null) {
			// Example: needLogin "true", id "reader01", pw null leads here. needLogin null with
			// the same user skips the dialog and loads, because only a missing id forces the login
			// then.
			showLoginDialog(true, false, null);
		} else {
			toLoadData();
		}
		return contentView;
	}

	@Override
	protected void toLoadData() {
		// The id is read when the task is built, so a login change while the request runs does not
		// alter this URL.
		final String url = ConstantClass.EXTERNAL_API_ABSENCE_CLASS_LP + User.getUser().getId();
		new AsyncTask<Void, Void, SAXAbsenceClassHandler>() {

			@Override
			protected SAXAbsenceClassHandler doInBackground(Void... params) {
				try {
					InputStream is = new HttpConnectionFactory().getHttpConnectionInputStream(url);
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// With namespace awareness on, the handler gets local names and URIs
					// separately, which an XHTML document with a default namespace needs.
					factory.setNamespaceAware(true);
					SAXParser saxParser = factory.newSAXParser();
					SAXAbsenceClassHandler handler = new SAXAbsenceClassHandler();
					InputSource inputSource = new InputSource(is);
					// Makes the parser decode the byte stream as UTF-8 instead of working out the
					// encoding itself.
					inputSource.setEncoding("UTF-8");
					saxParser.parse(inputSource, handler);
					is.close();
					return handler;
				} catch (Exception e) {
					ConstantClass.showLog("AbsenceClass", "load failed: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(SAXAbsenceClassHandler handler) {
				// The fragment may already be detached when the download ends; getString and
				// getActivity-based calls below would fail without this early return.
				if (getActivity() == null) {
					return;
				}
				// A missing handler and a parse that found no table are treated the same way: one
				// toast and no adapter change.
				if (handler == null || handler.getTOTAL_AbsenceClass() == null) {
					ConstantClass.showToast(getActivity(), getString(R.string.hylib_lp_no_data));
					return;
				}
				ListView listView = (ListView) contentView.findViewById(R.id.absence_class_listview);
				listView.setAdapter(new ListAbsenceClassAdapter(getActivity(), handler.getTOTAL_AbsenceClass(), null));
			}
		}.execute();
	}
}
