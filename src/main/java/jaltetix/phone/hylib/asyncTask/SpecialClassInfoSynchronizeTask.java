/*
 * Runs the shared HylibSynchronizeTask request for the given action and parses the reply with
 * SAXSpecialClassInfoXmlHandler, which callers read back through getHandler.
 */
package jaltetix.phone.hylib.asyncTask;

import android.content.Context;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.parser.SAXSpecialClassInfoXmlHandler;

public class SpecialClassInfoSynchronizeTask extends HylibSynchronizeTask{
	public SpecialClassInfoSynchronizeTask(Context context, User user, String action) {
		super(context, user, action);
	}
	
	@Override
	public void setHandler() {
		this.handler = new SAXSpecialClassInfoXmlHandler();
	}
}
