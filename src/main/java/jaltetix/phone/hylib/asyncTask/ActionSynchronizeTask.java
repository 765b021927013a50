/*
 * Runs the shared HylibSynchronizeTask request and parses the reply with SAXActionXmlHandler.
 */
package jaltetix.phone.hylib.asyncTask;

import android.content.Context;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.parser.SAXActionXmlHandler;

public class ActionSynchronizeTask extends HylibSynchronizeTask{
	public ActionSynchronizeTask(Context context, User user, String action, String dispMsg) {
		super(context, user, action);
		// This is set after super returns, so setHandler, which the base constructor calls, must
		// not read it.
		this.dispMsg = dispMsg;
	}
	
	@Override
	public void setHandler() {
		this.handler = new SAXActionXmlHandler();
	}
}
