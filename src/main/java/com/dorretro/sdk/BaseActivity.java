/*
 * Base screen for the SDK. onCreate checks connectivity, then copies the saved login, the
 * launching intent's extras and the dev flag into HttpHelper's static fields and the StaticData
 * singleton, where other classes such as the list adapters read them later. The fields context,
 * packageName and res are set only when the network check passes, so code that uses them, like
 * onCreateOptionsMenu, relies on that path having run. SaveFileRunnable fetches item images
 * through saveImageToFile, which names each file with getOutputMediaFile and records the saved
 * path in the "images" preferences under the item's key.
 */
package com.dorretro.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class BaseActivity extends FragmentActivity{

	/**
	 * Names of the launching intent's extras that onCreate reads. They are public static but not
	 * final, so assigning one elsewhere changes which key is looked up.
	 */
	public static String SECRET_KEY = "secret_key";
	public static String GAME_ID = "gameId";
	public static String CREDIT = "credit";
	public static String ITEM_ID = "itemIds";
	public static String ITEM_QUANTITY = "itemQuantity";
	public static String CURRENCY_NAME = "currency_name";
	/**
	 * Passed to the HttpHelper built in onCreate and to the ones the list adapters build, so it
	 * must be set before those run to take effect.
	 */
	public static boolean DEV_MODE = false;

	/**
	 * Set only when the network check passes and left null on the finishing path.
	 */
	Context context;
	HttpHelper httpHelper;
	protected String packageName;
	protected Resources res;



	/**
	 * A null active network, as with no link at all, counts the same as a network that is not
	 * connected.
	 */
	private boolean isNetworkAvailable(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Set to true on both paths that call finish(): the no-network branch of onCreate and
	 * onBackPressed.
	 */
	boolean isFinished = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// With no network the activity finishes at once and skips all setup below, so httpHelper,
		// res and packageName stay null.
		if(!isNetworkAvailable()){
			Toast.makeText(this, "Internet not available!", Toast.LENGTH_SHORT).show();
			isFinished = true;
			finish();
		}
		else{
			context = this;

			packageName = getPackageName();
			res = getResources();
			// A missing login entry gives an empty user name and id -1.
			SharedPreferences pref = this.getSharedPreferences("login", Context.MODE_PRIVATE);
			String userNameString = pref.getString("username", "");
			long userId = pref.getLong("id", -1);
			

			httpHelper = new HttpHelper(this, DEV_MODE);
			// These HttpHelper fields are static, so the values from the most recently created
			// activity are the ones BidListAdapter's top-bidder check compares against.
			HttpHelper.userID = userId;
			HttpHelper.userName = userNameString;

			// Missing extras fall back to Bundle defaults: CREDIT and GAME_ID read as 0, and the
			// arrays and currency name as null. A launch without GAME_ID therefore sets gameId to
			// "0".
			if(getIntent().getExtras()!=null){
				StaticData.getInstance().currentCredit = getIntent().getExtras().getInt(CREDIT);
				StaticData.getInstance().itemId = getIntent().getExtras().getStringArray(ITEM_ID);
				StaticData.getInstance().itemQuantity = getIntent().getExtras().getIntArray(ITEM_QUANTITY);

				StaticData.getInstance().currencyName = getIntent().getExtras().getString(CURRENCY_NAME);

				String secretKey = getIntent().getExtras().getString(SECRET_KEY);
				int gameId = getIntent().getExtras().getInt(GAME_ID);
				HttpHelper.gameId = String.valueOf(gameId);
				// A null or empty key skips setSecretKey entirely rather than passing it on.
				if (secretKey != null && secretKey.length() != 0) {
					HttpHelper.setSecretKey(secretKey);
				}
			}



			// The bid list shared through StaticData is emptied on every creation, so
			// BidListAdapter shows no rows until it is refilled.
			StaticData.getInstance().myBidList.clear();
			getActionBar().setDisplayHomeAsUpEnabled(true);

		}

	}


	@Override
	public void onBackPressed() {
		// Finishing with RESULT_OK and an empty intent replaces the RESULT_CANCELED that default
		// back handling would report to the caller.
		Intent notifyResultsIntent = new Intent();
		setResult(RESULT_OK, notifyResultsIntent);
		isFinished = true;
		finish();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		String linkUrl="https://vendor-page.example/";

		Intent linkintent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
		MenuItem facebook = menu.add("Check Us Out!");
		// The icon is found by name at runtime, using res and packageName from onCreate's
		// connected path. Selecting the item starts the attached ACTION_VIEW intent.
		facebook.setIcon(res.getIdentifier("icon", "drawable", packageName)).setIntent(linkintent);

		return super.onCreateOptionsMenu(menu);
	}



	/**
	 * Not static, so an instance can only be created through an enclosing BaseActivity.
	 */
	public class ListenerException extends Exception {

		private static final long serialVersionUID = -2025836760362515082L;

		public ListenerException(String message) {
			super(message);
		}

	}

	/**
	 * Downloads url on the calling thread into the file from getOutputMediaFile(fileName), then
	 * stores a value under fileName in the "images" preferences. That value is the absolute path
	 * only when the bytes read equal the reported content length; otherwise an empty string is
	 * stored. When an exception is thrown, the stack trace is printed and nothing is stored.
	 */
	private void saveImageToFile(String url, String fileName){
		String resultPath = "";


		try {
			URL locateUrl = new URL(url);
			HttpURLConnection c =  (HttpURLConnection) locateUrl.openConnection();
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.connect();
			File placeFile =getOutputMediaFile(fileName);
			// No usable storage: close the connection and record nothing.
			if(placeFile == null){
				c.disconnect();
				return;
			}

			placeFile.createNewFile();


			FileOutputStream placeFos = new FileOutputStream(placeFile);
			InputStream placeInputStream = c.getInputStream();
			// getContentLength returns -1 when the length is unknown, so such downloads never
			// match chunk and are stored as empty. Example: 2048 bytes read against a length of
			// 2048 records the path; 2000 against 2048 records an empty string.
			final int fileLength = c.getContentLength();
			int readInt = 0;
			byte [] buffer = new byte[1024];
			int chunk = 0;

			try {
				while((readInt = placeInputStream.read(buffer)) > 0){
					placeFos.write(buffer, 0, readInt);
					chunk += readInt;
				}
			} finally {
				placeFos.close();
				placeInputStream.close();
				c.disconnect();
			}
			// Only a complete download is recorded as a usable path
			if(chunk == fileLength){
				resultPath = placeFile.getAbsolutePath();
			}
			SharedPreferences spForImages = getSharedPreferences("images", Context.MODE_PRIVATE);
			spForImages.edit().putString(fileName, resultPath).commit();

		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}



	}

	/** Create a File for saving an image */
	public static File getOutputMediaFile(String imageUrl){

		// Picks the folder by storage state. Mounted storage gives .yes under the public Pictures
		// directory, or .yes at the storage root when SDK_INT is ECLAIR_MR1 or lower. Read-only
		// storage gives .yes under the data directory. Any other state returns null, and so does a
		// failed mkdirs.
		File mediaStorageDir = null;
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		if(mExternalStorageAvailable && mExternalStorageWriteable){
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1)
			{
				mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES) ,".yes");
			}
			else
			{
				mediaStorageDir = new File (Environment.getExternalStorageDirectory(),".yes");
			}
		}
		else 
		{
			if(mExternalStorageAvailable)
			{
				mediaStorageDir = new File (Environment.getDataDirectory(),".yes");
			}
			else{
				return null;
			}
		}

		File mediaFile = null;

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Create a media file name
		mediaFile = new File(mediaStorageDir.getPath() + File.separator +
				"IMG_"+ imageUrl + ".png");
		// The argument becomes part of the name, e.g. "42_7" gives IMG_42_7.png. Only the File
		// object is built here; saveImageToFile creates the file itself.
		return mediaFile;
	}


	/**
	 * The two lists pair by index, so itemIdList needs at least as many entries as imageUrlList.
	 * Every download runs on whichever thread calls run().
	 */
	class SaveFileRunnable implements Runnable {
		ArrayList<String> imageUrlList = new ArrayList<String>();
		ArrayList<String> itemIdList = new ArrayList<String>();

		SharedPreferences imageSP;

		public SaveFileRunnable(ArrayList<String> imageUrl, ArrayList<String> itemIds, SharedPreferences sp){
			imageSP = sp;
			imageUrlList = imageUrl;
			itemIdList = itemIds;
		}

		@Override
		public void run() {

			for(int i=0 ;i<imageUrlList.size(); i++){
				// The key is the item id, "_" and HttpHelper.gameId. Absent or empty entries are
				// fetched again, including those that saveImageToFile stored as empty after a
				// short read.
				if(imageSP.getString(itemIdList.get(i)+"_"+HttpHelper.gameId, "").isEmpty()){
					saveImageToFile(imageUrlList.get(i), itemIdList.get(i)+"_"+ HttpHelper.gameId);
				} 
			}



		}

	}



}
