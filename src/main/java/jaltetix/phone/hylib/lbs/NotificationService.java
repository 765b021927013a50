/*
 * Registers and unregisters this device with a push notification server over HTTP. addDevice posts
 * a JSON body with the user id, platform, device id, manufacturer, model and push token.
 * deleteDevice sends a DELETE whose path carries the user id and device id. Both get the device id
 * from getDeviceId, which hashes hardware identifiers with getMD5, so removal sends the same id as
 * registration while those identifiers stay the same. Each call reads the whole response only to
 * log it, and it reports success when a response stream was obtained and read without an
 * IOException.
 */
package jaltetix.phone.hylib.lbs;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.R;
import jaltetix.phone.utils.HttpConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.MessageDigest;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class NotificationService
{
	public static boolean addDevice(Context context, User user, String gcmToken)
	{
		//---- prepare the request data ---//
		JsonFactory factory=new JsonFactory();
		ObjectMapper om=new ObjectMapper(factory);
		factory.setCodec(om);
		ObjectNode requestObjectNode=om.createObjectNode();
		requestObjectNode.put("userId", user.getId());
		requestObjectNode.put("device", "Android");
		requestObjectNode.put("deviceId", getDeviceId(context));
		requestObjectNode.put("brandName", Build.MANUFACTURER);		
		requestObjectNode.put("modelName", Build.MODEL);
		requestObjectNode.put("token", gcmToken);
		
		// If serialisation fails, the body stays empty and the POST is still sent.
		String request="";
        try
        {
        	StringWriter w=new StringWriter();
			JsonGenerator jsonGenerator=new JsonFactory().createJsonGenerator(w);
			om.writeValue(jsonGenerator, requestObjectNode);
			request=w.toString();				
			w.close();
		}
        catch (IOException e1)
        {
			e1.printStackTrace();
		}
		
		//---- request the response from server---//		
		String serviceUrl = context.getString(R.string.notification_service_url) + "/device/add";

		InputStream is = null;
		try
		{
			HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory();
			httpConnectionFactory.setMethod("POST");
			// Both calls send the same Application-Id header, taken from a string resource, along
			// with the JSON content type.
			httpConnectionFactory.addHeader("Application-Id", context.getString(R.string.gcm_application_id));
			httpConnectionFactory.setContentType("application/json");
			is = httpConnectionFactory.getHttpConnectionInputStream(serviceUrl, request);
		}
		catch (Exception e)
		{
			Log.e("de", "NotificationService add device exception..." + e.toString());
		}

		// result
		boolean success=false;
		byte[] b = new byte[1024];
		String result = "";
		try
		{
			int data;
			// The null check ends the loop at once when no connection stream was obtained, and
			// success then stays false.
			while (is != null && (data = is.read(b)) != -1)
			{
				result += new String(b, 0, data);
			}
			// success shows only that a stream was read to its end; the response content is
			// logged, not inspected.
			success = is != null;
		}
		catch (IOException e)
		{
			Log.e("de", "add device get result exception..." + e.getMessage());
		}
		
		Log.e("de", "NotificationService add device result="+result);
		
		return success;
	}
	
	public static boolean deleteDevice(Context context, User user, String gcmToken)
	{
		String deviceId=getDeviceId(context);
		//---- request the response from server---//		
		String serviceUrl = context.getString(R.string.notification_service_url) + "/device/remove/"+user.getId()+"/"+deviceId;

		InputStream is = null;
		try
		{
			HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory();			
			httpConnectionFactory.setMethod("DELETE");
			httpConnectionFactory.addHeader("Application-Id", context.getString(R.string.gcm_application_id));
			httpConnectionFactory.setContentType("application/json");
			is = httpConnectionFactory.getHttpConnectionInputStream(serviceUrl);
		}
		catch (Exception e)
		{
			Log.e("de", "NotificationService delete device exception..." + e.toString());
		}

		// result
		boolean success=false;
		byte[] b = new byte[1024];
		String result = "";
		try
		{
			int data;
			while (is != null && (data = is.read(b)) != -1)
			{
				result += new String(b, 0, data);
			}
			success = is != null;
		}
		catch (IOException e)
		{
			Log.e("de", "delete device get result exception..." + e.getMessage());
		}
		
		Log.e("de", "NotificationService  delete device result="+result);
		
		return success;
	}
	
	public static String getDeviceId(Context context) 
	{
		/*
		 * The IMEI: 
		 * International Mobile Equipment Identity. It has 15 digits and 
		 * uniquely identifies the mobile phone. 
		 */
		TelephonyManager TelephonyMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The three parts are joined by string concatenation, so a null IMEI or MAC adds the text
        // "null" instead of failing.
        String szImei = TelephonyMgr.getDeviceId(); 
 
        /*
        * Pseudo-Unique ID
        */
       String szDevIDShort = 
       		"35" +
	         Build.BOARD.length()%10 + Build.BRAND.length()%10 + 

	         Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + 

	         Build.BRAND.length()%10 + Build.CPU_ABI.length()%10 + 

	         Build.DEVICE.length()%10 + Build.MANUFACTURER.length()%10 + 

	         Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + 

	         Build.PRODUCT.length()%10 + Build.TYPE.length()%10 + 

	         Build.USER.length()%10; //13 digits 
        
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        String szWifiMAC = wm.getConnectionInfo().getMacAddress();  
        
        String m_szUniqueID = szImei + szDevIDShort + szWifiMAC; 
     
		// Hashing gives a 32-character hexadecimal id whatever the lengths of the parts, and
		// toUpperCase turns its letters into capitals. If getMD5 returns null, this line throws
		// NullPointerException.
		return getMD5(m_szUniqueID.getBytes()).toUpperCase();	
	}
	
	 /**
     * 計算出MD5代碼
     */

    public static String getMD5(byte[] source) { 

            // Holds the result: 32 lowercase hex characters of the MD5 digest of source, or null
            // if the digest cannot be computed.
            String s = null; 

            char hexDigits[] = { // 用來將字節轉換成 16 進制表示的字符 

                            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',

                            'a', 'b', 'c', 'd', 'e', 'f' };

            try { 

                    MessageDigest md = MessageDigest

                                    .getInstance( "MD5" );

                    md.update( source ); 

                    byte tmp[] = md.digest(); // MD5 的計算結果是一個 128 位的長整數，用字節表示就是 16 個字節

                    char str[] = new char[16 * 2]; // 每個字節用 16 進制表示的話，使用兩個字符，所以表示成 16 進制需要 32 個字符

                    int k = 0; // 表示轉換結果中對應的字符位置

                    for ( int i = 0; i < 16; i++) { // 從第一個字節開始，對 MD5 的每一個字節轉換成 16 進制字符的轉換

                            byte byte0 = tmp[i]; // 取第 i 個字節

                            // >>> binds tighter than &, so the byte is promoted to int, shifted,
                            // then masked. For 0xA5 (-91), the promoted 0xFFFFFFA5 shifts to
                            // 0x0FFFFFFA and the mask leaves 0xA, giving 'a'; the next line then
                            // gives '5'.
                            str[k++] = hexDigits[byte0 >>> 4 & 0xf ]; // 取字節中高 4 位的數字轉換

                            str[k++] = hexDigits[byte0 & 0xf ]; // 取字節中低 4 位的數字轉換

                    } 

                    s = new String(str); // 換後的結果轉換為字符串

            } catch (Exception e) { 

                    e.printStackTrace(); 

            } 

            return s; 

    }
}
