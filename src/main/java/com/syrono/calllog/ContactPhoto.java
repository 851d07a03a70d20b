/*
 * Carries one contact lookup result: a number, a label, a checked flag and a photo kept as a
 * Base64 string of JPEG bytes.
 */
package com.syrono.calllog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ContactPhoto {
	private String photoData;
	private String label;
	private boolean checked;
	private String number;
	
	/**
	 * JPEG at quality 100, so any transparency in the Bitmap does not survive the round trip
	 * through getPhoto.
	 */
	private String encodeBitmap(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}
	
	private static Bitmap decodeBitmap(String photoData){
		byte[] decodedBytes = Base64.decode(photoData, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedBytes, 0,
				decodedBytes.length);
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
	 * Decodes the stored string on each call, returning a new Bitmap every time.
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
