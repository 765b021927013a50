/*
 * Reads a login response from SAX events and writes the reader's details into the User returned by
 * User.getUser(), keeping only the status for its own getter. The Root start tag gives the status
 * and reader name, the three list tags give counts from their count attribute, and the trimmed
 * text of leaf tags fills the message, phones and email. At the Root end tag the three counts are
 * summed into the user's notification count, so they must be read before the root closes.
 */
package jaltetix.phone.parser;

import jaltetix.phone.domain.hylib.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXLoginXmlHandler extends DefaultHandler {

	private final String TAG_ROOT="Root", TAG_ROOT_ATTR_STATUS="status",TAG_ROOT_ATTR_READERNAME="readerName", 
			TAG_PHONE_NUMBER="phoneNumber",TAG_HOME_NUMBER="homeNumber",TAG_EMAIL="email";
	private final String TAG_ALERT_MSG="alertMsg";
	private final String TAG_BOOKDEADLINELIST="BookDeadlineList", TAG_CLAIMLIST="BookClaimList", TAG_BOOKARRIVE="BookArrive";
	private final String TAG_COUNT="count";
	
	private String status;
	private StringBuilder builder;
	private User user;
	private int BookDeadlineListCount, BookClaimListCount, BookArriveCount;
		
	public SAXLoginXmlHandler()
	{
		user=User.getUser();
	}
	
	@Override
	public void startDocument() throws SAXException
	{
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if(TAG_ROOT.equals(localName))
		{
			setStatus(attributes.getValue(TAG_ROOT_ATTR_STATUS));
			user.setUserName(attributes.getValue(TAG_ROOT_ATTR_READERNAME));
		}
		
		builder = new StringBuilder();
		
		if(TAG_BOOKDEADLINELIST.equals(localName))
		{
			// Integer.parseInt throws NumberFormatException when count is missing or not a number,
			// which stops the parse; a list tag that never appears leaves its count at 0, and a
			// repeated one keeps its last value.
			BookDeadlineListCount=Integer.parseInt(attributes.getValue(TAG_COUNT));
		}
		if(TAG_CLAIMLIST.equals(localName))
		{
			BookClaimListCount=Integer.parseInt(attributes.getValue(TAG_COUNT));
		}
		if(TAG_BOOKARRIVE.equals(localName))
		{
			BookArriveCount=Integer.parseInt(attributes.getValue(TAG_COUNT));
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		builder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		String tmp=builder.toString().trim();
		
		if(TAG_ALERT_MSG.equals(localName)){
			user.setDispMsg(tmp);
		}
		else if(TAG_PHONE_NUMBER.equals(localName)){
			user.setPhone1(tmp);
		}
		else if(TAG_HOME_NUMBER.equals(localName)){
			user.setPhone2(tmp);
		}
		else if (TAG_EMAIL.equals(localName)){
			user.setEmail(tmp);
		}
		// A separate if, not part of the chain above; counts of 2, 1 and 3 set the notification
		// count to 6.
		if(TAG_ROOT.equals(localName)){
			user.setNotiCount(BookDeadlineListCount+BookClaimListCount+BookArriveCount);
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
