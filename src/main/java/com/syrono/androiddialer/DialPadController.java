package com.syrono.androiddialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Wires the dial pad views to the number field. A click inserts the key's character at the cursor,
 * plays its DTMF tone and notifies the listener. A long press on 0 inserts '+', and a long press
 * on delete clears the field.
 */
@SuppressLint("UseSparseArrays")
public class DialPadController implements View.OnClickListener,View.OnLongClickListener,AdapterView.OnItemClickListener {
	
	private LinearLayout digitButton0;//Zero Key
	private LinearLayout digitButton1;//1 Key
	private LinearLayout digitButton2;//2 Key
	private LinearLayout digitButton3;//3 Key
	private LinearLayout digitButton4;//4 Key
	private LinearLayout digitButton5;//5 Key
	private LinearLayout digitButton6;//6 Key
	private LinearLayout digitButton7;//7 Key
	private LinearLayout digitButton8;//8 Key
	private LinearLayout digitButton9;//9 Key
	private LinearLayout asteriskButton;//* Key
	private LinearLayout hashButton;//# Key
	private LinearLayout deleteButton;//Backspace
	public  final int REQUEST_PICK_CONTACT = 125;
	private LinearLayout addButton;//Add
	private EditText numberField;//The main edittext used as the dialler field
	public TextView nameField;//field for holding the name of the number
	private ArrayAdapter<String> suggestionAdapter = null;//Suggestions whose first line holds a number
	private DialKeyListener keyListener;//broadcasts key pressed
	private ToneGenerator toneGenerator;//Used for Making a keypress sound and dtmf transmission
	private AlertDialog warningDialog= null;
    private Activity activity;
    private AlertDialog.Builder dialogBuilder;
    

	
    //An inner interface listener -- Broadcasts key press event to all connected classes
    public static interface DialKeyListener{
    	
    	public void onKeyPressed(int keyCode, int viewId);
    }
    

    /*Tone type for the DTMF tone to be generated and the key code, depending on the key pressed*/
	
	private static final Map<Integer, int[]> DTMF_TONES  = new HashMap<Integer, int[]>();
	static{
		
		// Element 0 is the ToneGenerator tone and element 1 is the KeyEvent key code. Delete and
		// add have no entry, so they make no tone and send no notification.
		DTMF_TONES.put(R.id.dialer_button_0, new int[]{ToneGenerator.TONE_DTMF_0,KeyEvent.KEYCODE_0});
		DTMF_TONES.put(R.id.dialer_button_1, new int[]{ToneGenerator.TONE_DTMF_1,KeyEvent.KEYCODE_1});
		DTMF_TONES.put(R.id.dialer_button_2, new int[]{ToneGenerator.TONE_DTMF_2,KeyEvent.KEYCODE_2});
		DTMF_TONES.put(R.id.dialer_button_3, new int[]{ToneGenerator.TONE_DTMF_3,KeyEvent.KEYCODE_3});
		DTMF_TONES.put(R.id.dialer_button_4, new int[]{ToneGenerator.TONE_DTMF_4,KeyEvent.KEYCODE_4});
		DTMF_TONES.put(R.id.dialer_button_5, new int[]{ToneGenerator.TONE_DTMF_5,KeyEvent.KEYCODE_5});
		DTMF_TONES.put(R.id.dialer_button_6, new int[]{ToneGenerator.TONE_DTMF_6,KeyEvent.KEYCODE_6});
		DTMF_TONES.put(R.id.dialer_button_7, new int[]{ToneGenerator.TONE_DTMF_7,KeyEvent.KEYCODE_7});
		DTMF_TONES.put(R.id.dialer_button_8, new int[]{ToneGenerator.TONE_DTMF_8,KeyEvent.KEYCODE_8});
		DTMF_TONES.put(R.id.dialer_button_9, new int[]{ToneGenerator.TONE_DTMF_9,KeyEvent.KEYCODE_9});
		DTMF_TONES.put(R.id.dialer_button_hash, new int[]{ToneGenerator.TONE_DTMF_P,KeyEvent.KEYCODE_POUND});
		DTMF_TONES.put(R.id.dialer_button_asterisk, new int[]{ToneGenerator.TONE_DTMF_S,KeyEvent.KEYCODE_STAR});
	}
	
	
	public  DialPadController(Activity parentActivity,DialKeyListener listener){
		
		this.activity = parentActivity;
		
		try{
		   // Plays on the music stream at volume 80 of 100. If construction fails, toneGenerator
		   // stays null, and every startTone call is inside a try, so keys still insert characters
		   // without sound.
		   toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,80);}catch(Exception ex){}
		
	    this.keyListener = listener;
	    
	    //Get views from the layout
		digitButton0 = parentActivity.findViewById(R.id.dialer_button_0);
		digitButton1 = parentActivity.findViewById(R.id.dialer_button_1);
		digitButton2 = parentActivity.findViewById(R.id.dialer_button_2);
		digitButton3 = parentActivity.findViewById(R.id.dialer_button_3);
		digitButton4 = parentActivity.findViewById(R.id.dialer_button_4);
		digitButton5 = parentActivity.findViewById(R.id.dialer_button_5);
		digitButton6 = parentActivity.findViewById(R.id.dialer_button_6);
		digitButton7 = parentActivity.findViewById(R.id.dialer_button_7);
		digitButton8 = parentActivity.findViewById(R.id.dialer_button_8);
		digitButton9 = parentActivity.findViewById(R.id.dialer_button_9);
		asteriskButton = parentActivity.findViewById(R.id.dialer_button_asterisk);
		hashButton = parentActivity.findViewById(R.id.dialer_button_hash);
		deleteButton = parentActivity.findViewById(R.id.dialer_button_delete);
		addButton = parentActivity.findViewById(R.id.dialer_button_add);
		numberField = parentActivity.findViewById(R.id.dialer_number_field);
		nameField = parentActivity.findViewById(R.id.dialer_name_field);
	    nameField.setSelected(true);
		
	    //set Click Listeners for the buttons 
		digitButton0.setOnClickListener(this);
		digitButton0.setOnLongClickListener(this);
		digitButton1.setOnClickListener(this);
		digitButton2.setOnClickListener(this);
		digitButton3.setOnClickListener(this);
		digitButton4.setOnClickListener(this);
		digitButton5.setOnClickListener(this);
		digitButton6.setOnClickListener(this);
		digitButton7.setOnClickListener(this);
		digitButton8.setOnClickListener(this);
		digitButton9.setOnClickListener(this);
		asteriskButton.setOnClickListener(this);
		hashButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		deleteButton.setOnLongClickListener(this);
	    addButton.setOnClickListener(this);
	    
	    // Listening to touch events
	    numberField.setOnTouchListener(new View.OnTouchListener() {
	    
	    	@Override
			public boolean onTouch(View view, MotionEvent event) {
				
			    // The touch is passed to the EditText first so tapping still places the cursor.
			    // The soft keyboard is then hidden, so only the dial pad enters characters.
			    boolean handled = numberField.onTouchEvent(event);
				
				InputMethodManager imm = (InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	
	            //Hide keyboard on touch  
				try{
					imm.hideSoftInputFromWindow(numberField.getApplicationWindowToken(), 0);
					 }catch(Exception ex){}
					return handled;
	            }
	    });
	    
	    numberField.setOnFocusChangeListener(null);
	}//End Constructor
	
	/*
	 * Handles whats performed for each key pressed
	 * Inserts the corresponding characters into the number field and initiates DTMF events for the appropriate characters 
	 * Deletes previous key's if the backspace is pressed
	 * Attempts to decide  the keys value from its value of the key code 
	 @param keyCode: The value of the KeyEvent generated by the Keypress
	 @param viewId:  The id property of the view being pressed. To be used for pulling out the tone generator tone
	 */
	private void handleKeyPress(int keyCode,int viewId){
		
		switch(keyCode){
			
				case KeyEvent.KEYCODE_STAR:
					
					 if(DTMF_TONES.containsKey(viewId)){
				           try{
					  
				           toneGenerator.startTone(DTMF_TONES.get(viewId)[0],100);
					   
				           }catch(Exception p){}
					 }
				     // Inserting at the selection start, not appending, lets the user edit in the
				     // middle of the number.
				     numberField.getText().insert(numberField.getSelectionStart(),"*");
					break;
					
				case KeyEvent.KEYCODE_POUND:
					
					if(DTMF_TONES.containsKey(viewId)){
					
						try{			      
						   //ToneGenerator.TONE_DTMF_P has a value of 11 which is the tone designator for the # symbol
						   toneGenerator.startTone(DTMF_TONES.get(viewId)[0],100);
						
						   }catch(Exception p){}
					}
					numberField.getText().insert(numberField.getSelectionStart(),"#");
					break;
					
				// Removes the character before the cursor. For "1234" with the cursor at 2,
				// firstPart is 1, the text becomes "134" and the cursor moves to 1. With the
				// cursor at 0 nothing changes, and a one-character field is simply emptied.
				case KeyEvent.KEYCODE_DEL:
					
					String thisNumber = numberField.getText().toString();
					int numsLength = thisNumber.length();
					int firstPart = numberField.getSelectionStart() - 1;
					
					if(firstPart < 0){
					
						return;
					}
					
					numberField.setText("");
					if(numsLength > 1){
						
					String newNumber;
					
					newNumber = thisNumber.substring(0,firstPart) + thisNumber.substring(firstPart+1);
					
					// After setText("") the selection start is 0, so this puts the whole rebuilt
					// number back before the cursor is restored.
					numberField.getText().insert(numberField.getSelectionStart(),newNumber);
					numberField.setSelection(firstPart,firstPart);
					
					 }//end nested if
					break;
					
				default:
					
					 if(DTMF_TONES.containsKey(viewId)){
					
						 try{
							
							 toneGenerator.startTone(DTMF_TONES.get(viewId)[0],100);
						 }catch(Exception ex){}
					 }//else assume just the numbers
					 
					 //if numeric symbol is input as opposed to *,#
					 numberField.getText().insert(numberField.getSelectionStart(),Character.toString((char) (((int)'0') + (keyCode-KeyEvent.KEYCODE_0))));
					
					break;
		}//end switch
	        
	        // The listener gets the key code as its first argument and the view id as its second.
	        if(keyListener != null && DTMF_TONES.containsKey(viewId)){
	        	
	             keyListener.onKeyPressed(DTMF_TONES.get(viewId)[1], viewId);
	        }
	}
	
	//Releases the tone generator; the activity calls this when it is destroyed
	public void release(){
		
		if(toneGenerator != null){
			toneGenerator.release();
		}
	}
	
	//Returns the Number contained in the number field
	public String getNumber(){

		return numberField.getText().toString();
	}
	
	/**
	 * Looks up the picked row by the last path segment of the returned URI, used as a Phone._ID.
	 * Dashes, pluses and spaces are removed before the number is shown. Any exception during the
	 * lookup, including a missing URI or cursor, shows the warning dialog.
	 */
	public void onContactPicked(Intent data){
		
		Cursor cursor = null;
		try{
			
			// getData() method will have the Content Uri of the selected contact
			Uri uri = data.getData();
			
			/*
			  Query the content uri
			  We use content resolver object which will query content provider and get the contact details.
			 */
			
			String id = uri.getLastPathSegment();
			
			cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{ id }, null);
			
			int phoneNumberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			
			      if (cursor != null) {
			          
			    	   /*
			           If the cursor returned is valid, get the phone number.
			           There will only be one row as an id was used when performing the query
			           */
			        
			         if (cursor.moveToFirst()) {
			        	
					   //Number column index   
			           String number = cursor.getString(phoneNumberIdx);
			           
			           //Sanitize the number. Remove dashes, pluses and spaces
			           number =number.replace("-", "").replace("+", "");
			           number = number.replace(" ", "");
			      
			           numberField.setText("");
			           numberField.append(number);
			        }//End inner last if
			        }//end outer last if
		}catch(Exception ex){
			
			    dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setTitle("Warning");
				dialogBuilder.setMessage("No number found for selected contact");
				warningDialog = dialogBuilder.create();
				warningDialog.show(); 
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
       
	}//End oncontactPicked
	
	//Sets the number field text and appends the passed in value to it
	public void setNumber(String newNumber){
		
		numberField.setText("");
		numberField.append(newNumber);
	}
	
	@Override
	public void onClick(View view) {
		
		int keyCode = 0;
		
		switch(view.getId()){
			
		case R.id.dialer_button_0: keyCode = KeyEvent.KEYCODE_0; break;
		
		case R.id.dialer_button_1: keyCode = KeyEvent.KEYCODE_1; break;
		
	    case R.id.dialer_button_2: keyCode = KeyEvent.KEYCODE_2; break;
		
		case R.id.dialer_button_3: keyCode = KeyEvent.KEYCODE_3; break;
		
		case R.id.dialer_button_4: keyCode = KeyEvent.KEYCODE_4; break;
		
		case R.id.dialer_button_5: keyCode = KeyEvent.KEYCODE_5; break;
		
		case R.id.dialer_button_6: keyCode = KeyEvent.KEYCODE_6; break;
		
		case R.id.dialer_button_7: keyCode = KeyEvent.KEYCODE_7; break;
		
		case R.id.dialer_button_8: keyCode = KeyEvent.KEYCODE_8 ; break;
		
		case R.id.dialer_button_9: keyCode = KeyEvent.KEYCODE_9; break;
		
		case R.id.dialer_button_hash: keyCode = KeyEvent.KEYCODE_POUND; break;
		
		case R.id.dialer_button_asterisk: keyCode = KeyEvent.KEYCODE_STAR ; break;
		
		case R.id.dialer_button_delete: keyCode = KeyEvent.KEYCODE_DEL ; break;
		
		// The picker result comes back through the activity's onActivityResult under
		// REQUEST_PICK_CONTACT, and no key is handled for this button.
		case R.id.dialer_button_add:
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			activity.startActivityForResult(Intent.createChooser(contactPickerIntent,"Contact"), REQUEST_PICK_CONTACT);
		 return;
		 
		default: return;
		}
		
		handleKeyPress(keyCode,view.getId());
	}

	/**
	 * Only the first line of a suggestion is used, with pluses, dashes and spaces removed. For
	 * example, "+44 20-1\nHome" becomes "44201". An open warning dialog is dismissed either way.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,long id) {
		
		String number;
		
	     if(parent.getAdapter() != null){
	    	  
	    	     numberField.setText("");
				 number = parent.getItemAtPosition(position).toString().split("\n")[0].trim();
				 number =number.replace("+", "").replace("-", "");
			     number = number.replace(" ", "");
			     numberField.append(number);
		 }
	     
	     if(warningDialog != null){
	    	 
	    	 warningDialog.dismiss();
	     }
	}

	@Override
	public boolean onLongClick(View v) {
		
		     // Returning true consumes the long press so the normal click does not also fire. As a
		     // result, a long press on 0 inserts only '+', not "0+".
		     if(v == deleteButton){
			  numberField.setText("");
			  return true;
		     
		     }else if(v == digitButton0){
		    	
		    	 numberField.getText().insert(numberField.getSelectionStart(),"+");
		    	
			  return true;
		     }
		  
		return false;
	}
}
