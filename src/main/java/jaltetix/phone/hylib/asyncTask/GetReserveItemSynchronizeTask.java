/*
 * Runs the shared HylibSynchronizeTask request for the given action and parses the reply with
 * SAXReserveItemXmlHandler; callers cast getHandler to read it.
 */
package jaltetix.phone.hylib.asyncTask;

import android.content.Context;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.parser.SAXReserveItemXmlHandler;

public class GetReserveItemSynchronizeTask extends HylibSynchronizeTask {
    public GetReserveItemSynchronizeTask(Context context, User user, String action) {
        super(context, user, action);
    }
    @Override
    public void setHandler() {
        this.handler = new SAXReserveItemXmlHandler();
    }
}
