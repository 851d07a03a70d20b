package com.syrono.calllog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Holds a contact photo as a Base64 string of a JPEG encoded at quality 100.
 */
public class ContactPhoto {
	private String photoData;
	private String label;
	private boolean checked;
	private String number;
	
	private String encodeBitmap(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		byte[] b = baos.toByteArray();
		String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

		return encodedImage;
	}
	
	private static Bitmap decodeBitmap(String photoData){
		byte[] decodedString = Base64.decode(photoData, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		return decodedByte;
	}
	
	public void setPhoto(Bitmap photo) {
		this.photoData = encodeBitmap(photo);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Decodes the stored string again on each call, so every call returns a new Bitmap.
	 */
	public Bitmap getPhoto() {
		return decodeBitmap(photoData);
	}

	public void setNumber(String number) {
		this.number = number;		
	}

	public String getLabel() {
		return label;
	}

	public String getNumber() {
		return number;
	}
}
