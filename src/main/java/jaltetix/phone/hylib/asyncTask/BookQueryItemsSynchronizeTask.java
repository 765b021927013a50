/*
 * Runs the shared HylibSynchronizeTask request for the given action and parses the reply with
 * SAXBookQueryItemsXmlHandler, which callers read through getHandler.
 */
package jaltetix.phone.hylib.asyncTask;

import android.content.Context;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.parser.SAXBookQueryItemsXmlHandler;

public class BookQueryItemsSynchronizeTask extends HylibSynchronizeTask{
	public BookQueryItemsSynchronizeTask(Context context, User user, String action) {
		super(context, user, action);
	}
	
	@Override
	public void setHandler() {
		this.handler = new SAXBookQueryItemsXmlHandler();
	}
}
