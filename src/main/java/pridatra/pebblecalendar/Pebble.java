/*
 * Static helpers for the three watch programs, each identified by a UUID string. Lookup methods
 * map each UUID to a store link, a bundled file name, a display string and a notification id.
 * Other methods check that the phone app is installed, that the watch is connected and what
 * firmware it runs, send a ping and launch a program on the watch, and compare the version the
 * watch reports with CURRENT_MAJOR.CURRENT_MINOR. An outdated version leads either to a dialog
 * (UpdateCheck) or to a notification (needsUpdate). Both lead to update, which copies the bundled
 * file from assets and returns an intent to install it.
 */
package pridatra.pebblecalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Pebble{
	
    /**
     * Package name of the Pebble phone app, used to check installation, to read its version and to
     * build its launch intent.
     */
    public static final String PEBBLE_APP_URI = "com.getpebble.android";
    /**
     * Package checked by plus() through a signature comparison, and opened on the store page by
     * openUpgrade.
     */
    public static final String CALENDAR_PLUS_URI = "pridatra.pebblecalendar2";
	/**
	 * The lookup helpers compare strings with equals, so callers must pass these exact constants;
	 * any other string gives null, or 0 from notificationID.
	 */
	public static final String W_FAC_UUID = "8C7718B5-8158-48D9-9D81-1E3AB232C95C",
			W_APP_UUID = "B41E3DCF-6162-4147-9C58-643E1091FB93",
			W_AGE_UUID = "F7AAF1DD-889B-49CB-93DD-D2E36E8FE164",
			W_FAC_STORE = "pebble://appstore/52c5db770a89c8b9ef000082",
			W_APP_STORE = "pebble://appstore/52c5e8771fcbec2b1f000007",
			W_AGE_STORE = "pebble://appstore/52c5db770a89c8b9ef000082";

	


	/**
	 * The values 1 to 5 appear both as GET keys and as SEND keys, so the number alone does not say
	 * which key a dictionary entry is.
	 */
	static final int GET_EVENT_DAYS = 1;	
		static final int SEND_MONTHYEAR_KEY = 1;
		static final int SEND_EVENT_DAYS_DATA_KEY = 3;
		static final int SEND_EVENT_DAYS_NEXT_DATA_KEY = 9;
		static final int SEND_EVENT_DAYS_LAST_DATA_KEY = 10;
	
	static final int GET_SETTINGS = 2;	
		static final int SEND_SETTINGS_KEY = 4;
	
	static final int GET_EVENT_DETAILS = 3;
		static final int SEND_EVENT_DETAILS_KEY = 5;
		static final int SEND_EVENT_DETAILS_TITLELINE_KEY = 6;
		static final int SEND_EVENT_DETAILS_TIMELINE_KEY = 7;
		static final int SEND_EVENT_DETAILS_DATELINE_KEY = 8;
        static final int SEND_EVENT_DETAILS_LENGTH_KEY = 2;
        static final int SEND_EVENT_DETAILS_DESCRIPT_KEY = 11;

	static final int GET_APP_VERSION_MAJOR = 4;
	static final int GET_APP_VERSION_MINOR = 5;

    /**
     * The two parts are compared as separate numbers, so 2.9 counts as older than 2.10.
     */
    public static final int CURRENT_MAJOR = 2;
    public static final int CURRENT_MINOR = 10;
    
	/**
	 * The only key that start puts in the ping dictionary.
	 */
	static final int SEND_PING = 12;
	static final int SEND_WEEKDS_KEY = 13;
	
    public static boolean appInstalledOrNot(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        boolean app_installed = false;
        // Only the lookup result matters; a NameNotFoundException means the package is absent.
        try {
                pm.getPackageInfo(PEBBLE_APP_URI, PackageManager.GET_ACTIVITIES);
                app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
                app_installed = false;
        }
        return app_installed;
    }

    /**
     * Turns a UUID object back into the matching constant string so it can be passed to the
     * string-keyed helpers; an unknown UUID gives null.
     */
    public static String getUUIDString(UUID uuid){
    	if(uuid.equals(UUID.fromString(W_FAC_UUID))){
    		return W_FAC_UUID;
    	} else
		if(uuid.equals(UUID.fromString(W_APP_UUID))){
			return W_APP_UUID;
		} else
			if(uuid.equals(UUID.fromString(W_AGE_UUID))){
				return W_AGE_UUID;
			}
    	return null;
    }

    public static String getStoreURL(String uuid){
    	if(uuid.equals(W_FAC_UUID)){
    		return W_FAC_STORE;
    	} else
		if(uuid.equals(W_APP_UUID)){
			return W_APP_STORE;
		} else
			if(uuid.equals(W_AGE_UUID)){
				return W_AGE_STORE;
			}
    	return null;
    }
	/**
	 * The same name is used for the asset that is read and for the file that update writes.
	 */
	public static String getPBW(String uuid){
		if(uuid.equals(W_FAC_UUID)){
			return "calendarWatch.pbw";
		} else
		if(uuid.equals(W_APP_UUID)){
			return "calendarApp.pbw";
		} else
			if(uuid.equals(W_AGE_UUID)){
				return "agendaWatch.pbw";
			}
    	return null;
	}
	public static String appOrWatchString(Context c, String uuid){
		if(uuid.equals(W_FAC_UUID)){
			return c.getString(R.string.watchface);
		} else
		if(uuid.equals(W_APP_UUID)){
			return c.getString(R.string.app);
		} else
			if(uuid.equals(W_AGE_UUID)){
				return c.getString(R.string.agendaface);
			}
    	return null;
	}

	/**
	 * A distinct id per program, so their update notifications replace only themselves; sideload
	 * cancels the same id.
	 */
	public static int notificationID(String uuid){
		if(uuid.equals(W_FAC_UUID)){
			return 1;
		} else
		if(uuid.equals(W_APP_UUID)){
			return 2;
		} else
			if(uuid.equals(W_AGE_UUID)){
				return 3;
			}
    	return 0;
	}



    public static boolean ready(Context ctx){
    	boolean output = false;
    	// All four conditions must hold. getFWVersion returns 1 when the firmware cannot be read,
    	// so an unknown version also fails the check.
    	if(appInstalledOrNot(ctx) && PebbleKit.isWatchConnected(ctx) && PebbleKit.areAppMessagesSupported(ctx) && Pebble.getFWVersion(ctx) > 1){ 
    		output = true;
    	}
    	return output;
    }

    
    /**
     * Copies the bundled file from assets into the app's external files directory and points an
     * ACTION_VIEW intent at it with type application/pbw. On IOException the intent is returned
     * with no data.
     */
    public static Intent update(Context ctx, String uuid) {
    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    	try{   		
    		File file = new File(ctx.getExternalFilesDir(null), Pebble.getPBW(uuid));
    		InputStream is = ctx.getResources().getAssets().open(Pebble.getPBW(uuid));
    		OutputStream os = new FileOutputStream(file);
    		// The buffer is sized from is.available() and filled by a single read.
    		byte[] pbw = new byte[(is.available())];
    		is.read(pbw);
    		os.write(pbw);
    		is.close();
    		os.close();
    		intent.setDataAndType(Uri.fromFile(file), "application/pbw");	
    	}catch(IOException e){
    	}
    	// NEW_TASK is needed because the intent is started from the application context and from a
    	// notification's PendingIntent.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	return intent;
    }
	
	/**
	 * Returns an empty string when the Pebble app is not installed.
	 */
	public static String appVersion(Context ctx){
		PackageManager pm = ctx.getPackageManager();
		String version = "";
		try {
			version = pm.getPackageInfo(Pebble.PEBBLE_APP_URI, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	public static void openApp(Context ctx) {
		PackageManager manager = ctx.getPackageManager();
		// Requires the Pebble app to be installed, because getLaunchIntentForPackage returns null
		// for a missing package.
		Intent i = manager.getLaunchIntentForPackage(Pebble.PEBBLE_APP_URI);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		ctx.startActivity(i);		
	}
	
	public static void askUpgrade(final Context ctx) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
		 
		// set title
		alertDialogBuilder.setTitle(R.string.upgrade_title);
 
		// set dialog message
		alertDialogBuilder
			.setMessage(R.string.upgrade_message)
			.setCancelable(false)
			.setPositiveButton(ctx.getText(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					openUpgrade(ctx);
				}
			  })
			.setNegativeButton(ctx.getText(R.string.no),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
		
	}

	public static void openUpgrade(Context ctx) {
	      try {
	    	  // Tries the market scheme first; if no activity handles it, the web store page is
	    	  // opened instead.
	    	  ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+Pebble.CALENDAR_PLUS_URI)));
	      } catch (ActivityNotFoundException anfe) {
	    	  ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+Pebble.CALENDAR_PLUS_URI)));
	      }
	}
    
    /**
     * Returns 1 when the version is unavailable or the lookup throws, otherwise the major number,
     * e.g. 2 for firmware 2.x.
     */
    static public int getFWVersion(Context ctx){
    	PebbleKit.FirmwareVersionInfo FWVi = null;
    	int FWV = 1;
    	try{
    		FWVi = PebbleKit.getWatchFWVersion(ctx);
    	} catch (Exception e) {
		}
    	if(FWVi != null ){
        	FWV = FWVi.getMajor();
    	}
    	return FWV;
    }
    
	/**
	 * The ping goes out with the caller's transaction id, so the caller's ack receiver can match
	 * it before the program is launched.
	 */
	public static void start(Activity activity, String uuid, int ping) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint8(SEND_PING, (byte) 1);
		PebbleKit.sendDataToPebbleWithTransactionId(activity, UUID.fromString(uuid), data, ping);
		PebbleKit.startAppOnPebble(activity, UUID.fromString(uuid));
		
	}
	
	
	public static void appStore(Context ctx, String uuid) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(Pebble.getStoreURL(uuid)));
		// CLEAR_TASK only takes effect together with NEW_TASK, which is also required when
		// starting an activity from the application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    ctx.getApplicationContext().startActivity(intent);
		
	}

	public static void sideload(Context ctx, String uuid) {
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any pending update notification for this program before the install intent
		// starts.
		notificationManager.cancel(Pebble.notificationID(uuid));
	    ctx.getApplicationContext().startActivity(Pebble.update(ctx,uuid));
		
	}

	public static boolean plus(Context ctx) {
		boolean plus;
		PackageManager manager = ctx.getPackageManager();
		// Only an exact signature match counts; a missing companion package gives a non-matching
		// result and so false.
		if(manager.checkSignatures( ctx.getPackageName(), CALENDAR_PLUS_URI) == PackageManager.SIGNATURE_MATCH){
			plus = true;
		}else{
			plus = false;
		}

		return plus;
	}

	/**
	 * Acts only when GET_SETTINGS or GET_APP_VERSION_MAJOR is present. With only GET_SETTINGS, the
	 * defaults give version 2.6, which is below 2.10, so an update is offered. After a No, only the
	 * text is updated for this activity.
	 */
	public static void UpdateCheck(MainActivity ctx, PebbleDictionary data, String uuid) {
        long major = 0;
        long minor = 0;
        
		// Messages that carry neither key, such as event requests, leave the screen and dialog
		// untouched.
		if(data.contains(GET_SETTINGS) || data.contains(GET_APP_VERSION_MAJOR)){
			major = Pebble.getMajor(data);
	        minor = Pebble.getMinor(data);

	        // For example, 2.9 gives true because 9 < 10, and 3.0 gives false because its major
	        // number is higher.
	        if((major < CURRENT_MAJOR) || 
	        		(major == CURRENT_MAJOR && minor < CURRENT_MINOR)){ 
				((TextView) ctx.findViewById(R.id.appInstalled)).setText(Html.fromHtml(String.format(ctx.getString(R.string.needsUpdate), Pebble.appOrWatchString(ctx,uuid))));
				// The flag lives on the MainActivity instance and is not saved in
				// onSaveInstanceState, so a recreated activity asks again.
				if(!ctx.dismissedUpdate){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
					 
					// set title
					alertDialogBuilder.setTitle("An update is available");
			 
					// set dialog message
					alertDialogBuilder
						.setMessage("Would you like to update "+Pebble.appOrWatchString(ctx,uuid)+" from "+Long.toString(major)+"."+Long.toString(minor)+" to "+Integer.toString(CURRENT_MAJOR)+"."+Integer.toString(CURRENT_MINOR)+"?")
						.setCancelable(false)
						.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								((TextView) ctx.findViewById(R.id.appInstalled)).setText(Html.fromHtml(String.format(ctx.getString(R.string.appInstalled),Pebble.appOrWatchString(ctx,uuid))));
								Pebble.sideload(ctx,uuid);
							}
						  })
						.setNegativeButton("No",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								ctx.dismissedUpdate = true;
								dialog.cancel();
							}
						});
			 
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
			 
						// show it
						alertDialog.show();
				}
			} else {
				((TextView) ctx.findViewById(R.id.appInstalled)).setText(Html.fromHtml(String.format(ctx.getString(R.string.appInstalled),Pebble.appOrWatchString(ctx,uuid))));
			}
		}
	}

	public static long getMajor(PebbleDictionary data) {
		// Defaults to CURRENT_MAJOR, so a message without a major key is judged by its minor
		// number alone.
		long major = CURRENT_MAJOR;
		if(data.contains(Pebble.GET_APP_VERSION_MAJOR)){            	
			major = data.getUnsignedIntegerAsLong(Pebble.GET_APP_VERSION_MAJOR);
		}
		return major;
	}

	public static long getMinor(PebbleDictionary data) {
		// Default 6 is below CURRENT_MINOR, so a missing minor key makes the version look
		// outdated.
		long minor = 6;
		if(data.contains(Pebble.GET_APP_VERSION_MINOR)){
			minor = data.getUnsignedIntegerAsLong(Pebble.GET_APP_VERSION_MINOR);
		}
		return minor;
	}

	public static void updateNotification(Context ctx, String uuid) {
	    Notification.Builder n = new Notification.Builder(ctx);
	    n.setSmallIcon(R.drawable.ic_notify_s);
	    n.setContentTitle(String.format(ctx.getString(R.string.appName),Pebble.appOrWatchString(ctx,uuid)));
	    n.setAutoCancel(true);
	    n.setContentText(ctx.getString(R.string.update_notify));
	    // Tapping the notification opens the install intent from update; auto-cancel removes the
	    // notification after the tap.
	    n.setContentIntent(PendingIntent.getActivity(ctx, 0, update(ctx,uuid), 0));

	    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(Pebble.notificationID(uuid), n.getNotification());
	    
	}

	/**
	 * Unlike UpdateCheck, this method does not check for any keys first, so an empty dictionary
	 * reads as 2.6, posts the notification and returns true.
	 */
	public static boolean needsUpdate(Context ctx, String uuid, PebbleDictionary data) {
		long major = Pebble.getMajor(data);
		long minor = Pebble.getMinor(data);
		boolean needs = false;
		if((major < CURRENT_MAJOR) || 
				(major == CURRENT_MAJOR && minor < CURRENT_MINOR)){
			updateNotification(ctx, uuid);
			needs = true;
		}
		return needs;
		
	}

}
