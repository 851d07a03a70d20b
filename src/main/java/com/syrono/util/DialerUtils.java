/*
 * Static helpers for the dialer: Base64 round trips for bitmaps, coloured text, contact lookups
 * that return a photo with its label or a call-log entry, a status notification that can be posted
 * and cancelled, call-duration formatting and the app's label. The methods share no state. The
 * notification helpers meet only through the fixed id 215, so each post replaces the previous
 * notification and cancel removes it.
 */
package com.syrono.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.widget.RemoteViews;

import com.syrono.androiddialer.R;
import com.syrono.androiddialer.SplashScreen;
import com.syrono.calllog.ContactPhoto;
import com.welrarel.auth.AuthInfo;
import com.welrarel.session.CallLogEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;

@SuppressLint("InlinedApi")
public class DialerUtils {
	
	/**
	 * Reverses encodeBitmap: the Base64.DEFAULT text becomes bytes, which BitmapFactory decodes;
	 * BitmapFactory returns null when the bytes are not an image.
	 */
	public static Bitmap decodeBitmap(String encodedString){
		byte[] decodedBytes =  android.util.Base64.decode(encodedString, android.util.Base64.DEFAULT);
	    return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
	}
	
	/**
	 * Colours the whole text, from its first character to its last. color is any string
	 * Color.parseColor accepts, such as "#619145"; an unknown one throws IllegalArgumentException.
	 */
	public static SpannableString createColoredText(String text, String color){
		SpannableString spanString = new SpannableString(text);
		spanString.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, text.length(), 0);
		return spanString;
	}
	
	/**
	 * Builds a ContactPhoto from a PhoneLookup filter query: the matched contact's name and photo,
	 * or else a stock drawable with the label "Unknown". isNumber picks the stock drawable (caller
	 * or default_contact); from API 14 it is also passed as openContactPhotoInputStream's
	 * preferHighres flag. A null number returns null before any query is made.
	 */
	public static ContactPhoto loadContactInfo(String number,Context context,boolean isNumber) { 
		if(number==null){
			return null;
		}
		Uri people = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Uri contactUri = null;
		ContactPhoto photo = new ContactPhoto();
		Bitmap bitmap = null; 
		String name = null; 
		 ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query( people,   new String[]{ ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null); 
        
        // Only the first matching row is used. With no match, contactUri stays null and the stock
        // bitmap is chosen.
        if (cursor.moveToFirst()) {
        	long personID = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
        	contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personID);
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            
        } else{
        	 if(isNumber){
        		 bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.caller);
        	 }else{
        		 bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact);
        	 }
        }
        
        if(contactUri!=null){
        	InputStream input = null;
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        		input = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri, isNumber);
        	}else{
        		input = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
        	}
        	
        	// setChecked(true) marks that the contact had a stored photo. decodeStream may still
        	// return null, and the check below then substitutes the stock drawable.
        	if(input!=null){
            	photo.setChecked(true);
            	bitmap = BitmapFactory.decodeStream(input);
            	try{
            		input.close();
            	}catch(IOException e){
            	}
            }
        }else{
        	 if(isNumber){
	       		 bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.caller);
	       	 }else{
	       		 bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact);
	       	 }
        }
        
        // Covers a photo stream that existed but could not be decoded.
        if(bitmap==null){
        	 if(isNumber){
	       		 bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.caller);
	       	 }else{
	       		 bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact);
	       	 }
        }
        if(name==null){
        	name = "Unknown";
        }
        photo.setPhoto(bitmap);
        photo.setLabel(name);
        photo.setNumber(number);
        cursor.close();
        return photo;
    }
	
	/**
     * Looks up the contact name and number type for the given number.
     */

    public static CallLogEntry lookupCallerInfo(Context context,String number) {

        // Defaults for the legacy Contacts provider, replaced below when the PhoneLookup class can
        // be reached.
        Uri lookupuri = Contacts.Phones.CONTENT_FILTER_URL;
        String [] projection = new String[] {Contacts.People.NAME};
        
        // ContactsContract is resolved by reflection; the legacy provider
        // stays in use when it cannot be found.
        
        try {
            Class c = Class.forName("android.provider.ContactsContract$PhoneLookup");
            Field f = c.getField("CONTENT_FILTER_URI");
            // CONTENT_FILTER_URI is a static field, so the argument given to get is ignored. The
            // projection then switches to PhoneLookup's display_name and type columns.
            lookupuri = (Uri) f.get(lookupuri);
            projection = new String[] {"display_name" ,"type"};
        } catch (Exception e) {}
            
        Uri uri = Uri.withAppendedPath(lookupuri,  Uri.encode(number));
        Cursor cursor =  context.getContentResolver().query(
                uri, projection, null, null,null);
        String name = "Unknown";
        // With no matching row, the entry carries the name "Unknown" and the type "-1".
        String type = "-1";
        if (cursor.moveToFirst()) {
        	name = cursor.getString(0);
        	type = cursor.getString(1);
        }

        cursor.close();
        
        CallLogEntry entry = new CallLogEntry();
        entry.setName(name);
        entry.setNumber(number);
        entry.setNumberType(type);
        return entry;
    }
    
	/**
	 * Compresses to JPEG at quality 100, then Base64.DEFAULT, which inserts line breaks;
	 * decodeBitmap reverses this. JPEG drops any transparency.
	 */
	public static String encodeBitmap(Bitmap bm){
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		byte[] data = bytes.toByteArray();
		return android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
    }
    
    /**
     * Removes the notification that showStatusNotification posts under id 215. Any exception, such
     * as one from a missing service, is swallowed.
     */
    public static void cancelNotification(Context context){
		try {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(215);
		} catch (Exception e) {}
	}
    
	
	/**
	 * Posts, or replaces, the id-215 notification using a custom layout. acc_text shows the
	 * signed-in user, or "+" and the number for call statuses. status_text shows the status after
	 * a leading space. Tapping the notification starts SplashScreen as a launcher intent.
	 */
	public static void showStatusNotification(Context context,String text,String number){

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_layout);
		
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(context, SplashScreen.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		SpannableStringBuilder nameBuilder = new SpannableStringBuilder();
		String acc_text = "";
		try {
			// If AuthInfo throws, the account line stays empty.
			acc_text = AuthInfo.getInstance().getUser();

		} catch (Exception e) {

		}
		// For these call statuses, the account line shows "+" plus the number instead of the user.
		if(text!=null && ( text.equals("Connected")  || text.equals("Incoming call") || text.equals("Missed call") )){
			acc_text = "+"+number;
		}
		String statusText = " "+text;
		contentView.setTextViewText(R.id.acc_text, acc_text);
		contentView.setTextViewText(R.id.status_text, statusText);
		int color; 
		// Registered and Connected show in green and Unregistered in red; any other status keeps
		// the layout's default colour.
		if((text!=null) && (text.equals("Registered") || text.equals("Connected")) ){
			color = Color.parseColor("#619145");
			contentView.setTextColor(R.id.status_text, color);
		}else if(text!=null && text.equals("Unregistered")){
			color = Color.RED;
			contentView.setTextColor(R.id.status_text, color);
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.welrarel_icon);
		builder.setContentIntent(contentIntent);
		Notification notification = builder.build();
		
		// The RemoteViews is set on the built Notification itself, so it replaces the content view
		// the builder made.
		notification.contentView = contentView;
		notificationManager.notify(215, notification);
	}
	
	/**
	 * duration is milliseconds as a decimal string. parseLong throws NumberFormatException otherwise.
	 * Example: "3725000" gives 3725 s, or "01:02:05". "65000" gives "01:05", because hours appear
	 * only when non-zero.
	 */
	public static CharSequence formatDuration(String duration) {
		String text="";
		long ms = Long.parseLong(duration);
        // Sub-second remainders are dropped, so 1999 ms gives 1 s.
        long totalSeconds = (long) (ms / 1000.0);
        DecimalFormat twoDigits = new DecimalFormat("00");
        
        int hour = (int) (totalSeconds / 3600);
        // Minutes within the hour: 3725 s gives hour 1 and minutes (3725 - 3600) / 60 = 2.
        int minutes = (int) ((totalSeconds - hour * 60 * 60) / 60);
        int seconds = (int) (totalSeconds % 60);
       
        if (hour > 0) {
            text = text + twoDigits.format(hour);
            text = text + ":";
        } 
        if (minutes > 0) {
            text = text + twoDigits.format(minutes);
            text = text + ":";
        } else {
        	text = text + "00:";
        }
          
        if (seconds == 0) {
            text = text + "00";
        } else {
            text = text + twoDigits.format(seconds);
        }
        return text;
     }
	
	/**
	 * Returns the label the package manager reports for this app, or "(unknown)" when the package
	 * cannot be found.
	 */
	public static String getAppLabel(final Context context) {
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo( context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }


}
