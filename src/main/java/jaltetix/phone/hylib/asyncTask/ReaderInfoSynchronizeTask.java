/*
 * Runs the shared HylibSynchronizeTask request with SAXReaderInfoXmlHandler and exposes that
 * handler's status string.
 */
package jaltetix.phone.hylib.asyncTask;

import android.content.Context;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.parser.SAXReaderInfoXmlHandler;

public class ReaderInfoSynchronizeTask extends HylibSynchronizeTask{
	public ReaderInfoSynchronizeTask(Context context, User user, String action) {
		super(context, user, action);
	}
	
	@Override
	public void setHandler() {
		this.handler = new SAXReaderInfoXmlHandler();
	}
	
	/**
	 * Meaningful only after the task has finished; the cast holds because setHandler always
	 * installs this handler type.
	 */
	public String getResultStatus(){
		return ((SAXReaderInfoXmlHandler)handler).getStatus();
	}
}
