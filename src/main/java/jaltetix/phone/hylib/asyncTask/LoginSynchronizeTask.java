/*
 * Logs a user in against the given URL while a non-cancelable progress dialog is shown. The
 * background step parses the reply with SAXLoginXmlHandler. On a success status it fills the User
 * singleton, then either writes the encrypted id and pw to a private file or deletes that file,
 * depending on isKeepChecked. A failed status or missing network is reported as a dialog through
 * onProgressUpdate. Listeners run after the progress dialog closes and read isLoginSuccess.
 */
package jaltetix.phone.hylib.asyncTask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.parser.SAXLoginXmlHandler;
import jaltetix.phone.utils.Base64;
import jaltetix.phone.utils.CommonDAO;
import jaltetix.phone.utils.HttpConnectionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class LoginSynchronizeTask extends AsyncTask<Void, Integer, Void>{

	private Context context;
	private List<IAsyncTaskListener> asyncTaskListenerList;
	private String request;
	private String id;
	private String pw;
	/**
	 * When true, closing the login-failed dialog leaves the login screen, either by popping the
	 * back stack or by switching to the first tab.
	 */
	boolean back;
	private ProgressDialog pd;
	
	private boolean isLoginSuccess = false;
	/**
	 * Chooses whether doInBackground writes or deletes the saved credentials file after a
	 * successful login.
	 */
	private boolean isKeepChecked = false;
	
	public LoginSynchronizeTask(Context context, String id, String pw, String url,boolean back,boolean isKeepChecked){
		this.context = context;
		pd = new ProgressDialog(context);
		asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();
		ConstantClass.showLog("url", url);
		// When the isPwUrlEncode resource is "true", pw is URL-encoded here. That encoded form is
		// what goes into the request, into this.pw and into the User object.
		if(context.getString(R.string.isPwUrlEncode).equals("true"))
			pw = URLEncoder.encode(pw); 
		request = url + "&id=" + id 
				+ "&pw=" + pw;
		this.id = id;
		this.pw = pw;
		this.back= back;
		this.isKeepChecked = isKeepChecked;
	}
	
	public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener){
		this.asyncTaskListenerList.add(asyncTaskListener);
	}
	
	@Override
	protected void onPreExecute() {		
		this.pd.setTitle(R.string.common_wait);
		this.pd.setMessage(this.context.getString(R.string.logining));
		this.pd.setCancelable(false);
		this.pd.show();
		
	}

	@Override
	protected Void doInBackground(Void... params) {		
		if(ConstantClass.haveInternet(context)){
			try {
					HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory();
					InputStream is = httpConnectionFactory.getHttpConnectionInputStream(request, "");
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
		            SAXParser saxParse = factory.newSAXParser();
					SAXLoginXmlHandler handler=new SAXLoginXmlHandler();
					InputSource inputSource = new InputSource(is);
					inputSource.setEncoding("UTF-8");
					saxParse.parse(inputSource, handler);
					is.close();
					
					ConstantClass.showLog("LoginSynchronizeTask","login status" + handler.getStatus());
					// The status check ignores case, so SUCCESS or Success also count; any other
					// status shows the login-failed dialog through progress code 1.
					if(handler.getStatus().toLowerCase().equals("success")){
						isLoginSuccess = true;
						ConstantClass.showLog("LoginSynchronizeTask","login status success 1");
						User user = User.getUser();
						user.setId(id);
						user.setPw(pw);
						ConstantClass.showLog("LoginSynchronizeTask","login status success 2");
						
						/*
						 * Save encrypted ID&PW for later comsume
						 */
						ConstantClass.showLog("LoginSynchronizeTask","login status success 4");
						FileOutputStream fos;
						// openFileOutput writes into getFilesDir(), so this name and the full path
						// below refer to the same file.
						String encryTargetFileName = "tmp.data";
						String encryTargetFilePath = context.getFilesDir()
								.getAbsolutePath() + "/" + encryTargetFileName;
						ConstantClass.showLog("encryTargetFilePath",
								"isKeepChecked = " + isKeepChecked);
						if (isKeepChecked) {
							try {
								/*
								 * Encrypt ID & PW
								 */
								String encryString = null;
								// The stored string is "id,pw", encrypted and then Base64-encoded.
								// With URL encoding on, pw is decoded first, so the file holds it
								// as the user entered it.
								if(context.getString(R.string.isPwUrlEncode).equals("true"))
									encryString = new String(
										Base64.encodeBytes(CommonDAO
												.encrypt((id + "," + URLDecoder.decode(pw))
														.getBytes())));
								else
									encryString = new String(
											Base64.encodeBytes(CommonDAO
													.encrypt((id + "," + pw)
															.getBytes())));	
								
								/*
								 * Replace the orignal encry file with a new one.
								 */
								File tmpFile = new File(encryTargetFilePath);
								// The old file is deleted first so the file ends up holding only
								// the new credentials.
								if (tmpFile.exists()) {
									tmpFile.delete();
									ConstantClass.showLog("de", "tmpFile delete in LoginSynchronizeTask");
								}
								
								/*
								 * Write new encry file with encrypted ID&PW
								 */
								fos = context.openFileOutput(encryTargetFileName,Context.MODE_PRIVATE);
								fos.write(encryString.getBytes());
								fos.close();
								ConstantClass.showLog("encryTargetFilePath",
										"pwd file written");
								ConstantClass.showLog("de", "tmpFile replace in LoginSynchronizeTask");
								
							} catch (Exception e) {
								/*
								 * If something goes wrong here, only log it.
								 */
								ConstantClass.showLog("de", e.toString());
								ConstantClass.showLog("encryTargetFilePath",
										"error @ writing pwd file:"
												+ e.getLocalizedMessage());

							}
						} else {
							/*
							 * Always delete the old version file for safty. User don't
							 * want to save the info.
							 */
							File tmpFile = new File(encryTargetFilePath);
							if (tmpFile.exists()) {
								tmpFile.delete();
								ConstantClass.showLog("de", "tmpFile delete in LoginSynchronizeTask");
							}
							
						}
					}else{
						publishProgress(1);
					}
			} catch (Exception e) {
				// A network or parse failure is only logged: no dialog is shown and isLoginSuccess
				// stays false, so listeners see a failed login.
				ConstantClass.showLog("de", "Login Synchronize Task exception..." + e.getMessage());
			} 
		}else{
			publishProgress(0);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if(progress[0] == 0){
			new AlertDialog.Builder(context)				
				.setTitle(context.getResources().getText(R.string.common_networkDisconnectTitle).toString())
				.setMessage(context.getResources().getText(R.string.common_networkDisconnectkMsg).toString())
				.setPositiveButton(R.string.common_confirm, null)
				.show();
		}else if(progress[0] == 1){
			new AlertDialog.Builder(context)
			.setTitle(context.getResources().getText(R.string.common_sorry).toString())
			.setMessage(context.getResources().getText(R.string.login_failed).toString())
			.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(back){
						// context is cast to FragmentActivity here, so back should only be true
						// when it is one. If the back stack has entries, the top one is popped;
						// otherwise the first tab of MainTabActivity is selected.
						if(((FragmentActivity) context).getSupportFragmentManager().getBackStackEntryCount() > 0){
							ConstantClass.showLog("!!!login cancel", "FragmentActivity");
							((FragmentActivity) context).getSupportFragmentManager().popBackStack();
						}else{
							ConstantClass.showLog("!!!login cancel", "cancel");
							MainTabActivity.mTabHost.setCurrentTab(0);
						}
					}
				}				
			})
			.show();
		}
	}
	
	
	@Override
	protected void onPostExecute(Void result) {	
		if(!isCancelled()){
			// The dialog is dismissed before listeners run, and pd is cleared so that onCancelled
			// does not dismiss it again.
			pd.dismiss();
			pd = null;
			for(IAsyncTaskListener asyncTaskListener : asyncTaskListenerList)
				asyncTaskListener.onPostExecute();
		}else{
			//do nothing
		}
	}
	
	/**
	 * False until a reply with a success status has been parsed; read it from a listener once the
	 * task has finished.
	 */
	public boolean isLoginSuccess() {
		return isLoginSuccess;
	}

	@Override
	protected void onCancelled() {
		if(pd != null && pd.isShowing()){
			pd.dismiss();
		}
		super.onCancelled();
	}

}
