/*
 * Downloads one image from a URL into a Bitmap in the background, retrying on failure, and then
 * notifies listeners, who get the result with getImg. A null URL or no network skips the download
 * and leaves getImg null.
 */
package jaltetix.phone.hylib.asyncTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import jaltetix.phone.gip.ConstantClass;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LoadImgSynchronizeTask extends AsyncTask<Void, Integer, Void>{	

	private Context context;
	private String url;
	private File saveToLocalFile;
	private List<IAsyncTaskListener> asyncTaskListenerList;
	private Bitmap img;
	
	public LoadImgSynchronizeTask(Context context, String url){		
		this.context = context;
		asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();
		this.url = url;	
		ConstantClass.showLog("de", "url=" + url);
	}
	
	public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener){
		this.asyncTaskListenerList.add(asyncTaskListener);
	}
	
	@Override
	protected void onPreExecute() {							
	}

	@Override
	protected Void doInBackground(Void... params) {
		if(url != null &&  ConstantClass.haveInternet(context)){			
			// Makes up to three attempts and stops as soon as img is set. A thrown exception, or a
			// stream BitmapFactory cannot decode (it returns null), both lead to another try.
			// Example: attempt 0 throws and attempt 1 decodes, so the loop ends after two attempts
			// with img set.
			for(int i = 0; i < 3 && img == null; i++){
				ConstantClass.showLog("de", "get image..." + i);
				try {	
						URL myFileUrl = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
						conn.setDoInput(true);
						conn.connect();
						InputStream is = conn.getInputStream();
						img = BitmapFactory.decodeStream(is);
				} catch (Exception e) {
					ConstantClass.showLog("de", "LoadImgSynchronizeTask exception..." + e.toString());
				}
			}			
			return null;
		}else{
			return null;
		}		
	}
	
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	/**
	 * Listeners get no argument; they must call getImg, which is null if every attempt failed.
	 */
	@Override
	protected void onPostExecute(Void result) {	
		if(!isCancelled()){
			for(IAsyncTaskListener asyncTaskListener : asyncTaskListenerList)
				asyncTaskListener.onPostExecute();
		}else{
			//do nothing
		}
	}
	
	public Bitmap getImg() {
		return img;
	}

	public void setNeedSave(File localFile){
		this.saveToLocalFile = localFile;
	}
}
