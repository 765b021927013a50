/*
 * Loads the new-book query form from the server and hands it to the TargetTypeHyLibForm parent to
 * render. onCreate takes the module and method from the arguments and runs a
 * ReaderInfoSynchronizeTask for "module:method". When the parsed result has at least one insert
 * action, the first action's attributes and the tab lists are packed into a bundle, passed to
 * getValueFromBundle and then shown with refeshContentView. The options menu adds a single "確定"
 * item.
 */
package jaltetix.phone.targettype.hylib;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.ReaderInfoSynchronizeTask;
import jaltetix.phone.parser.SAXReaderInfoXmlHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 新書公告,顯示新到圖書資訊
 * 
 **/
public class TargetTypeHyLibNewBookItem extends TargetTypeHyLibForm {
	private String applyModule;
	private String applyMethod;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();

		applyModule = bundle.getString(ConstantClass.XML_ATTRIBUTE_MODULE);
		applyMethod = bundle.getString(ConstantClass.XML_ATTRIBUTE_METHOD);

		Log.d("NewBookItem", "onCreate");

		final ReaderInfoSynchronizeTask tsk;
		tsk = new ReaderInfoSynchronizeTask(getSherlockActivity(), null,
				applyModule + ":" + applyMethod);
		tsk.addAsyncTaskListener(new IAsyncTaskListener() {
			@Override
			public void onPostExecute() {
				// Nothing is shown unless the task both has a parser and reports a result;
				// otherwise the screen stays as the parent set it up.
				if (tsk.getHandler() != null && tsk.isGetResult()) {
					ArrayList<Map<String, Object>> tabList = ((SAXReaderInfoXmlHandler) tsk
							.getHandler()).getTabList();
					Map<String, Object> tabListAttributes = ((SAXReaderInfoXmlHandler) tsk
							.getHandler()).getTabListAttributes();
					List<Map<String, String>> insertActionAttributesList = ((SAXReaderInfoXmlHandler) tsk
							.getHandler()).getInsertActionAttributesList();

					if (insertActionAttributesList != null
							&& (insertActionAttributesList == null || insertActionAttributesList
									.size() != 0)) {
						Map<String, String> data;
						// Only the first insert action is used; any others are ignored.
						data = insertActionAttributesList.get(0);

						Bundle bundle = new Bundle();
						bundle.putString(
								"title",
								(data.get("name").toString()
										.equals("NewBookQueryItem")) ? "新到圖書"
										: data.get("name").toString());
						// The submit target is built as "submitModule:submitMethod", the same form
						// used for the request above.
						bundle.putString("action",
								data.get("submitModule").toString() + ":"
										+ data.get("submitMethod").toString());
						bundle.putString("name", data.get("name").toString());
						bundle.putString("submitType", data.get("submitType")
								.toString());

						bundle.putSerializable("tabList",
								(Serializable) tabList);
						bundle.putSerializable("tabListAttributes",
								(Serializable) tabListAttributes);

						// The parent must receive the bundle before refeshContentView, which
						// rebuilds the view from it.
						getValueFromBundle(bundle);

						getSherlockActivity().setTitle("新到圖書");
						getSherlockActivity()
								.setSupportProgressBarIndeterminateVisibility(
										false);						
						
						refeshContentView();						
					}
				}
			}
		});

		tsk.execute();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "確定").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);		
	}	
}
