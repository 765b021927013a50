/*
 * Parses branch library XML with SAX into a list of BranchLibrary objects and records the status
 * attribute of the Root element. startElement resets a shared text buffer and opens a new
 * BranchLibrary at each Branch tag, and characters fills the buffer. endElement copies the
 * buffered text into the matching field, or appends the finished object at the Branch end tag.
 * getBranchList and getLinkStatus are read after parsing.
 */
package jaltetix.phone.hylib.lbs;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXKeepSiteHandler extends DefaultHandler{
	private final String TAG_ROOT="Root";
	private final String TAG_STATUS="status";
	
	private final String TAG_BRANCH="Branch";
	private final String TAG_NAME="Name";
	private final String TAG_DISTRICT="District";
	private final String TAG_STROKECOUNT="StrokeCount";
	private final String TAG_KEEPSITEDID="KeepsiteId";
	private final String TAG_LONGITUDE="Longitude";
	private final String TAG_LATITUDE="Latitude";
	private final String TAG_ADDRESS="Address";
	private final String TAG_TEL="Tel";
	private final String TAG_PERIOD="Period";
	
	private BranchLibrary branchLibrary;
	private List<BranchLibrary> branchList;
	private StringBuilder builder;
	private String linkStatus;



	public SAXKeepSiteHandler()
	{

		branchList=new ArrayList<BranchLibrary>();
	}

    @Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Resetting the buffer on every start tag keeps each leaf element's buffer to its own
		// text, since characters may be called several times for one element.
		builder = new StringBuilder();
		// Tags are matched on localName, which SAX parsers fill in when namespace processing is
		// on.
		if (localName.equals(TAG_ROOT))
		{
			linkStatus=attributes.getValue(TAG_STATUS);
		}
		else if (localName.equals(TAG_BRANCH))
		{
			branchLibrary=new BranchLibrary();							
		}
	}

    @Override
	public void characters(char[] ch, int start, int length) {
		builder.append(ch, start, length);
	}

    @Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String tmp = builder.toString();
		// Field tags write into the most recent Branch, so they must appear inside one; before the
		// first Branch the object is null.
		if (localName.equals(TAG_NAME)) 
		{
			branchLibrary.setName(tmp);
		}
		else if (localName.equals(TAG_DISTRICT)) 
		{
			branchLibrary.setDistrict(tmp);
		}
		else if (localName.equals(TAG_STROKECOUNT)) 
		{
			branchLibrary.setStrokeCount(tmp);
		}
		else if (localName.equals(TAG_KEEPSITEDID)) 
		{
			branchLibrary.setKeepsiteId(tmp);
		}
		else if (localName.equals(TAG_LONGITUDE)) 
		{
			branchLibrary.setLongitude(tmp);
		}
		else if (localName.equals(TAG_LATITUDE)) 
		{
			branchLibrary.setLatitude(tmp);											
		}
		else if (localName.equals(TAG_ADDRESS)) 
		{
			branchLibrary.setAddress(tmp);
		}
		else if (localName.equals(TAG_TEL)) 
		{
			branchLibrary.setTel(tmp);
		}
		else if (localName.equals(TAG_PERIOD)) 
		{
			branchLibrary.setPeriod(tmp);
		}
		else if (localName.equals(TAG_BRANCH)) 
		{
			// The object is added once at its end tag, after all its fields have been set.
			branchList.add(branchLibrary);
		}
	}
	public List<BranchLibrary> getBranchList()
	{
		return branchList;
	}

	public String getLinkStatus()
	{
		return linkStatus;
	}
	
}
