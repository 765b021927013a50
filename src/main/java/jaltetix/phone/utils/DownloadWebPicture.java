/*
 * Downloads a web image on a background thread, caches its bytes on external storage under a file
 * named by the MD5 hex of the URL, and decodes the file into a Bitmap. If the constructor was
 * given a target size, the bitmap is subsampled and then scaled to that size. handleWebPic records
 * the URL, starts a thread that runs getUrlPic, stores the result in the shared bmp field and then
 * posts a message with what = 1 to the caller's Handler, so getImg should be read after that
 * message arrives. decodeSampledBitmapFromFile and calculateInSampleSize choose a power-of-two
 * sampling factor from the image's bounds.
 */
package jaltetix.phone.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import jaltetix.phone.gip.ConstantClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadWebPicture {

	/**
	 * Width and height stay 0 with the no-argument constructor, and then getUrlPic decodes the
	 * image at full size.
	 */
	private int									width				= 0;
	private int									height				= 0;
	/**
	 * Written by the background thread in handleWebPic and read by getImg; it is null until that
	 * thread finishes, or if the download or decoding gave nothing.
	 */
	private Bitmap								bmp					= null;
		
	public DownloadWebPicture() {
	}
	public DownloadWebPicture(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * 取得下載圖片的bitmap
	 *@return Bitmap 圖片bitmap
	 */
	public Bitmap getImg() {
		return bmp;
	}
	/**
	 * Set before the thread starts, so a Handler receiving the message can compare it with the URL
	 * it last requested.
	 */
	private String	targetUrl					= null;
	public String targetImageUrl(){
		return targetUrl;
	}

	/**
	 * 下載圖片
	 * @param url 圖片網址
	 * @param handler [thread]取得圖片後，通知thread訊號
	 */
	public void handleWebPic(final String url, final Handler handler) {
		
		targetUrl = url;
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				bmp = getUrlPic(url);
				// The message is posted even when getUrlPic returned null, so the receiver has to
				// check getImg for null.
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}

		}).start();

	}

	/**
	 * Only drops this object's reference; the bitmap is not recycled here.
	 */
	public void releaseImage(){
		
		if(null != bmp){
			bmp = null;
		}
	}
	
	/**
	 * 把網址上的圖片轉存到手機，並回傳bitmap
	 * @param url 圖片網址
	 * @return Bitmap 動作執行成功回傳圖片，失敗回傳null
	 */
	public synchronized Bitmap getUrlPic(String url) {

		Bitmap webImg = null;
		try {

			URL myFileUrl = new URL(url);

			// The cache file name is the 32-character hex MD5 of the URL, so the same URL always
			// maps to the same file, whatever characters the URL holds.
			String md5Url = getMD5EncryptedString(url);

			String folder_path = Environment.getExternalStorageDirectory().getPath() + "/" + ConstantClass.APP_FOLDER_NAME + "/cached_web_images";
			File folder = new File(folder_path);

			// Created on first use; an existing folder is left as it is.
			if (!folder.exists()) {
				folder.mkdir();
			}

			File file = new File(folder_path + "/" + md5Url);

			// A cached file is used as it is, with no network request and no check that the remote
			// image changed.
			if (!file.exists()) {

				ConstantClass.showLog("DownloadWebPicture", "md5Url = " + md5Url);

				int read = -1;
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();

				OutputStream output = new FileOutputStream(file);
				try {
					try {

						byte[] buffer = new byte[4096];
						while ((read = is.read(buffer)) != -1) {
							output.write(buffer, 0, read);
						}
						output.flush();

						ConstantClass.showLog("DownloadWebPicture", "read = " + read);
					}
					finally {
						output.close();
					}
				}
				catch (Exception e) {
					ConstantClass.showLog("DownloadWebPicture", "exception when saving image:" + e.getLocalizedMessage());
					// Removes a partly written file so that a later call downloads again instead
					// of decoding a truncated cache entry.
					file.delete();
				}
				finally {
					// Runs whether or not the copy succeeded, so the connection is always released
					// after it was opened.
					conn.disconnect();
				}
			}

			if(width > 0 && height > 0){
				webImg = decodeSampledBitmapFromFile(file.getAbsolutePath(), width, height);

				// Compares pixel counts, not sides: with a 100x100 target (10,000 pixels), a
				// decoded 240x180 image (43,200) is scaled to exactly 100x100, while a decoded
				// 80x100 image (8,000) is returned unchanged.
				if (null != webImg && (webImg.getWidth() * webImg.getHeight()) > (width*height)) {
					ConstantClass.showLog("DownloadWebPicture", "resize image");

					Matrix matrix = new Matrix();
					matrix.postScale(width, height);

					Bitmap resizedBitmap = Bitmap.createScaledBitmap(webImg, width, height, false);

					// Only the scaled copy is returned, so the intermediate bitmap's pixel memory
					// is freed at once.
					webImg.recycle();

					return resizedBitmap;
				}
				else if(null != webImg) {
					ConstantClass.showLog("DownloadWebPicture", "webImg width = " + webImg.getWidth() + ", height = " + webImg.getHeight());
				}
			}
			else{
				ConstantClass.showLog("DownloadWebPicture", "width = " + width + ", height = " + height);
				webImg = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		catch (IOException e) {
			// Errors outside the copy loop, such as a malformed URL or a failed connect, end up
			// here, and the method returns whatever webImg holds, normally null.
			Log.e("IOException", e.toString());
		}

		return webImg;
	}

	/**
	 * Decodes the image file, subsampling it by a power of two when it is
	 * much larger than the requested size
	 * @param img 圖片檔案路徑
	 * @param width 要縮小的寬度
	 * @param height 要縮小的高度
	 * @return Bitmap the bitmap of the (possibly subsampled) image
	 */
	public Bitmap decodeSampledBitmapFromFile(String img, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight, without allocating pixels, so
		// calculateInSampleSize can work from the real size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(img, options);

		int sampleSize = calculateInSampleSize(options, width, height);
		
		// With a factor of 1 the image is decoded at full size, with no options.
		if (sampleSize > 1) {

			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(img, options);
		}
		else{
			return BitmapFactory.decodeFile(img);
		}
	}

	/**
	 * 用在取得實際要縮小的倍率
	 * @param options Bitmap Factory所下的設定
	 * @param width 要縮小的寬度
	 * @param height 要縮小的高度
	 * @return int 預定要縮小的倍率
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
		final int height_original = options.outHeight;
		final int width_original = options.outWidth;

		int inSampleSize = 1;

		// If the original fits within the target in both sides, the factor stays 1.
		if (height_original > height || width_original > width) {

			final int halfHeight = height_original / 2;
			final int halfWidth = width_original / 2;

			// Doubles while both halved sides, divided by the factor, still exceed the target, so
			// each decoded side stays above the target. For example, 1600x1200 to 200x150 gives
			// halves 800x600 and factors 2 and then 4; at 4 the check 200 > 200 fails, so the
			// image decodes at 400x300.
			while ((halfHeight / inSampleSize) > height && (halfWidth / inSampleSize) > width) {
				inSampleSize *= 2;
			}
		}

		ConstantClass.showLog("DownloadWebPicture", "inSampleSize = " + inSampleSize);
		return inSampleSize;
	}
	
	/**
	 * 把字串做MD5加密
	 * @param target_str 要加密的字串
	 * @return String 加密後的字串
	 */
	public String getMD5EncryptedString(String target_str){
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }

        // Uses the platform default charset to turn the URL into bytes.
        byte[] targetBytes = target_str.getBytes();
        mdEnc.update(targetBytes, 0, targetBytes.length);
        // Signum 1 makes the digest read as a positive number. toString(16) drops leading zeros,
        // so the loop pads back to 32 characters; for example, a digest whose first byte is 0x0a
        // yields 31 digits, and one '0' is added.
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }

        return md5;
    }
}
