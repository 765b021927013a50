/*
 * Runs the shared HylibSynchronizeTask request and parses the reply with SAXListPageXmlHandler;
 * callers read the results through getHandler once notified.
 */
package jaltetix.phone.hylib.asyncTask;

import android.content.Context;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.parser.SAXListPageXmlHandler;

public class CommonLpSynchronizeTask extends HylibSynchronizeTask{
	public CommonLpSynchronizeTask(Context context, User user, String action) {
		super(context, user, action);
	}
	
	@Override
	public void setHandler() {
		this.handler = new SAXListPageXmlHandler();
	}
}
