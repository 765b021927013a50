/*
 * Loads the app's XML configuration once and caches its document element in a static field shared
 * by all callers. getInstance lazily creates the single instance, and getRoot parses either a
 * non-empty file in the app folder on external storage or, failing that, the same relative path
 * inside the bundled assets. The root stays cached until reset clears it. Parse and IO failures
 * are only logged, which leaves the root null so that the next getRoot call tries again.
 */
package jaltetix.phone.gip;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * get xml file & set on static Element
 *
 */
public class GetXmlRoot {
	/**
	 * Static, so every caller shares one parsed document; null means it is not loaded yet or the
	 * last load failed.
	 */
	private static Element root = null;
	private static GetXmlRoot mInstance = null;
	private InputStream inputStream;

	private GetXmlRoot() {
	}

	/**
	 * get GetXmlRoot instance
	 * 
	 * @return GetXmlRoot instance
	 */
	public static GetXmlRoot getInstance() {
		if (mInstance == null) {
			mInstance = new GetXmlRoot();
		}
		return mInstance;
	}

	/**
	 * get xml file
	 * 
	 * @param mContext
	 *            resourse
	 * @return Element
	 */
	public Element getRoot(Context mContext) {
		String sdcardXMLPath;
		File file;
		if (root == null) {
			sdcardXMLPath = Environment.getExternalStorageDirectory().getPath()
					+ "/" + ConstantClass.APP_FOLDER_NAME + "/"
					+ ConstantClass.FILE_NAME;
			file = new File(sdcardXMLPath);
			ConstantClass.showLog("sdcardXMLPath", sdcardXMLPath);
			try {
				// A missing or zero-length file on external storage falls through to the asset
				// copy.
				if (file.isFile() && file.length() > 0L) {
					ConstantClass.showLog("sdcardXMLPath", sdcardXMLPath);
					inputStream = new FileInputStream(sdcardXMLPath);
				} else {
					inputStream = mContext.getAssets().open(ConstantClass.APP_FOLDER_NAME + "/"
							+ ConstantClass.FILE_NAME);
					ConstantClass.showLog("sdcardXMLPath aseets", ConstantClass.APP_FOLDER_NAME + "/"
							+ ConstantClass.FILE_NAME);
				}
				
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// the file may come from shared storage, so external entities are not resolved
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					ConstantClass.showLog("GetXmlRoot!!",
							"external entity features not supported");
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(inputStream);
				// Only a successful parse fills the cache; every catch below leaves root null.
				root = document.getDocumentElement();
			} catch (ParserConfigurationException e) {
				ConstantClass.showLog("GetXmlRoot!!",
						"ParserConfigurationException");
			} catch (SAXException e) {
				ConstantClass.showLog("GetXmlRoot!!", "SAXException");
			} catch (IOException e) {
				ConstantClass.showLog("GetXmlRoot!!",
						"IOException:" + e.getMessage());
			} catch (Exception e) {
				ConstantClass.showLog("GetXmlRoot!!", "Exception");
			}
		}
		// Returns null after a failed load, so callers must be ready for it; IndexPage catches the
		// NullPointerException this causes.
		return root;
	}

	/**
	 * Clears the cache, so the next getRoot call reads and parses the file again.
	 */
	public void reset() {
		root = null;
		inputStream = null;
	}
}
