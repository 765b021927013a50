package jaltetix.phone.gcm;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Set;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.hylib.lbs.NotificationService;
import jaltetix.phone.utils.HttpConnectionFactory;
import jaltetix.phone.utils.SettingManager;

/**
 * Talks to the app server (ConstantClass.SERVER_URL) about this device's push token. The token is
 * kept in the preferences MyPreferences/gcmTokenId, where the push messages page reads it.
 */
public final class GCMServerUtilities {

	private static final String TAG = "GCMServerUtilities";
	public static final String PREFERENCES = "MyPreferences";
	public static final String PROPERTY_TOKEN = "gcmTokenId";

	private GCMServerUtilities() {
	}

	/**
	 * Sends the token to the app server and keeps it. Blocks: call it off the UI thread.
	 */
	public static boolean register(Context context, String regId) {
		if (!post(ConstantClass.SERVER_URL, "regId=" + encode(regId) + "&OS=Android")) {
			return false;
		}
		getPreferences(context).edit().putString(PROPERTY_TOKEN, regId).commit();
		GCMRegistrar.setRegisteredOnServer(context, true);
		return true;
	}

	/**
	 * Sends the notification nodes chosen in the settings, on a thread of its own. Does nothing
	 * before the device has a token.
	 */
	public static void registerFavoriteNodes(final Context context) {
		final String token = getPreferences(context).getString(PROPERTY_TOKEN, "");
		if (token.length() == 0) {
			return;
		}
		Set<String> nodes = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getStringSet(SettingManager.NOTIFICATION_NODES, null);
		final String nodeList = nodes == null ? "" : TextUtils.join(",", nodes);
		new Thread(new Runnable() {

			@Override
			public void run() {
				post(ConstantClass.SERVER_URL, "regId=" + encode(token) + "&OS=Android&nodes=" + encode(nodeList));
			}
		}).start();
	}

	/**
	 * Binds the logged-in account to this device's token, on a thread of its own.
	 */
	public static void registerWithUserId(final Context context, String account) {
		final String token = getPreferences(context).getString(PROPERTY_TOKEN, "");
		if (token.length() == 0) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				NotificationService.addDevice(context, User.getUser(), token);
			}
		}).start();
	}

	private static boolean post(String url, String body) {
		try {
			HttpConnectionFactory factory = new HttpConnectionFactory();
			factory.setContentType("application/x-www-form-urlencoded; charset=utf-8");
			factory.setTimeout(30000);
			InputStream in = factory.getHttpConnectionInputStream(url, body);
			in.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "post to " + url + " failed: " + e);
			return false;
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
