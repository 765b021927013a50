/*
 * Login screen that can prefill saved credentials and, after a successful background login, moves
 * on to IndexPage. onCreate reads the action extra later used to build the login URL. If tmp.data
 * exists in the app's files directory, it decrypts the file with CommonDAO and splits it at the
 * first comma into account and password. onSubmit hands the entered values, the URL and the
 * checkbox state to LoginSynchronizeTask, attaching the listener before execute. On success, an
 * optional display message is shown in a dialog before the switch.
 */
package jaltetix.phone.gip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.LoginSynchronizeTask;
import jaltetix.phone.utils.CommonDAO;

import java.io.File;

/**
 * 登入頁面class
 *
 */
public class LoginActivity extends Activity {
	private CheckBox keepCb;
	private String action;
	private String encryTargetFileName = "tmp.data";
	private String encryTargetFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle abundel = this.getIntent().getExtras();
		// The extras are read without a null check, so this activity expects an intent carrying
		// the action value; it is appended to APP_DATA_SOURCE in onSubmit.
		action = (String)abundel.get(ConstantClass.XML_ATTRIBUTE_ACTION);
		
		setContentView(R.layout.login);

		encryTargetFilePath = getApplicationContext().getFilesDir().getAbsolutePath()+"/"+encryTargetFileName;
		keepCb = (CheckBox)findViewById(R.id.keepCb);

		LinearLayout outly = (LinearLayout)findViewById(R.id.outly);
		
		// Failures loading the background, including Errors such as OutOfMemoryError, are only
		// logged, and the layout keeps its default background.
		try{
		    Drawable bg =  ConstantClass.getDrawable(this, "images/bg02.png");
	    	outly.setBackgroundDrawable(bg);
	    }catch(Exception de){
	    	ConstantClass.showLog("de", de.toString());
	    }catch(Error er){
	    	ConstantClass.showLog("de", er.toString());
	    }

		File tmpFile = new File(encryTargetFilePath);

		if (tmpFile.exists()) {
			byte[] dataByte = CommonDAO.readFile(tmpFile);
			try {
				// A split limit of 2 cuts only at the first comma, so "user1,a,b" gives account
				// "user1" and password "a,b". With no comma the account is filled, data[1] throws,
				// and the password stays empty with the box unchecked.
				String[] data = new String(CommonDAO.decrypt(dataByte)).split(",", 2);
				((EditText) findViewById(R.id.account)).setText(data[0]);
				((EditText) findViewById(R.id.pw)).setText(data[1]);
				keepCb.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onSubmit(View view) {
		String account = ((EditText)findViewById(R.id.account)).getText().toString();
		String pw = ((EditText)findViewById(R.id.pw)).getText().toString();

		final LoginSynchronizeTask tsk = new LoginSynchronizeTask(this, account, pw, ConstantClass.APP_DATA_SOURCE + action, false, keepCb.isChecked());
		tsk.addAsyncTaskListener(new IAsyncTaskListener() {
			public void onPostExecute() {
				// On a failed login the listener does nothing here and the screen stays open.
				if ( tsk.isLoginSuccess() ) {
					ConstantClass.showLog("de", "Hello ~ " + User.getUser().getUserName());

					final Intent intent = new Intent();
					intent.setClass(LoginActivity.this, IndexPage.class);

					// Both paths finish after starting IndexPage, so Back from there does not
					// return to this screen.
					if (User.getUser().getDispMsg() != null) {
						new AlertDialog.Builder(LoginActivity.this)
						.setMessage("Hello ~ " + User.getUser().getUserName() + "\n"+ User.getUser().getDispMsg())
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								LoginActivity.this.startActivity(intent);
								LoginActivity.this.finish();
							}
						}).show();
					} else {
						LoginActivity.this.startActivity(intent);
						LoginActivity.this.finish();
					}
				}
			}
		});
		
		tsk.execute();
	}
	
	@Override
	   public boolean onKeyDown(int keyCode, KeyEvent event){
	   	  // Back without repeat kills the process; other keys go to the superclass.
	   	  if((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)){        	 
	   		  int pid = android.os.Process.myPid(); 
	   		  android.os.Process.killProcess(pid); 
	   	  }		   
		   return super.onKeyDown(keyCode, event);
	   }
}
