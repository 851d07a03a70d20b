package com.syrono.androiddialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.syrono.calllog.DialerRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the list of dialer rules. The list is saved to shared preferences as one '|'-separated
 * string on every pause and reloaded on every resume.
 */
public class RulesActivity extends Activity implements View.OnClickListener{
	
	//Rule types as stored in a rule object
	private static final int PIN_RULE = 51, NUMBER_RULE = 52, WAIT_RULE = 53, PAUSE_RULE = 54;
	
	private AlertDialog rulesDialog,editDialog;
	private ArrayAdapter<String> rulesAdapter;
	private List<DialerRule> rules;
	private ListView rulesList;
	private final String prefsKey = "voilloduorules";
	ImageView addButton;
	
	
	
	/*Loads the rules stored in shared preference into the rules list. Each comma of a saved pause
	   rule stands for two seconds, i.e a saved ",," loads as a pause rule with a value of four.
	   Entries that match no rule type are loaded as empty rules. */
	
	private void loadRules(){
		
		String givenRules = this.getSharedPreferences("com.welrarel.dialer.pref", MODE_PRIVATE).getString(prefsKey,"");
		
		rules.clear();
		
		// A missing preference gives "", which yields no rules. For example, "1234|,,|;|p|" loads
		// as number 1234, a pause of 4, a wait and a pin.
		String[] rulereps = givenRules.split("\\|");
		
		for(int k = 0; k < rulereps.length; k++){
			
			if(!rulereps[k].isEmpty()){
				
				DialerRule rule= new DialerRule();
				
				if(rulereps[k].charAt(0) == ','){
					
					rule.setType(PAUSE_RULE);
					rule.setValue(2*rulereps[k].length());
					
				}else if(rulereps[k].charAt(0) == 'p'){
					
					rule= new DialerRule();
					rule.setType(PIN_RULE);
					rule.setValue(0);
					
				}else if(rulereps[k].charAt(0) == ';'){
					
					rule = new DialerRule();
					rule.setType(WAIT_RULE);
					rule.setValue(0);
					
				}else if((rulereps[k].charAt(0) >= '0') && (rulereps[k].charAt(0) <= '9')){
					
				      // Only a leading digit leads here, so a negative number never loads. Digit
				      // strings that overflow int or contain other characters keep the empty rule.
				      if(isNumeric(rulereps[k])){
					
					    rule = new DialerRule();
					    rule.setType(NUMBER_RULE);
					    rule.setValue(Integer.parseInt(rulereps[k]));
				      }
				}
				
				if(rule != null){
					
					rules.add(rule);
				}
			}//Outer if
		}// loop
	}

	/*Adds a rule to the list of rules. The type of value to be added (stored and displayed) is determined
	  from the type of rule to be added.*/
	
	private void addRuleToList(DialerRule ruleToAdd){
		
		// The rule list and the adapter rows must stay in step, so every addition goes to both.
		rules.add(ruleToAdd);
		String ruleText = null;
		
		if(ruleToAdd.getType() == PAUSE_RULE){

			ruleText = Integer.toString(ruleToAdd.getValue())+" Sec Pause";

		}else if(ruleToAdd.getType() == NUMBER_RULE){

			ruleText = Integer.toString(ruleToAdd.getValue())+" Dtmf";

		}else if(ruleToAdd.getType() == WAIT_RULE){

			ruleText = "Wait";

		}else if(ruleToAdd.getType() == PIN_RULE){

			ruleText = "Pin";
		}
		
		rulesAdapter.add(ruleText);
		rulesAdapter.notifyDataSetChanged();
	}
	
	/* Prompts the user to enter a value to be used as part of the rule to add to the list.
		This dialog gets shown if a PAUSE or NUMBER rule is being input, other rules are added directly */
	
	private void promptForRule(short ruleType,final String ruleTypeString){
		
		DialerRule nRule = null;
		
		if(editDialog != null){
			
			if(editDialog.isShowing()){
			
				editDialog.dismiss();
			}
		}
		//Open a dialog to prompt user to input the value for Number and Pause Rules
		if(ruleType == PAUSE_RULE || ruleType == NUMBER_RULE){

			 /* Use the Builder class for convenient dialog construction */
			AlertDialog.Builder builder = new AlertDialog.Builder(RulesActivity.this);
			
			LayoutInflater inflater = getLayoutInflater();
			
			View editLayout = inflater.inflate(R.layout.edit_input_layout, null);
			
			/* Pass the inflater's layout as the view to the alert builder. */
			builder.setView(editLayout);
			
			final EditText input = editLayout.findViewById(R.id.input_box);
			
            builder.setTitle(ruleTypeString);
                
            if(ruleType == PAUSE_RULE){
            	
            		input.setHint("Pause interval in seconds.");
     		       
    		}else if(ruleType == NUMBER_RULE){ 
    			
    			input.setHint("Dtmf number");
            }
            
            //Define an action for when the neutral button is clicked
            builder.setNeutralButton("Okay", new DialogInterface.OnClickListener(){
            	
            	final short rType = ruleType;//Make the rule type accessible inside the anonymous listener
            	
              @Override
			public void onClick(DialogInterface dialog, int which) {
            	  
            	 	final DialerRule ruleToAdd = new DialerRule();
            	 	
                   dialog.dismiss();
                   
                   String inputText =  input.getText().toString();
                   
                   ruleToAdd.setType(rType);
                   
                   // Empty input, or a value too large for an int, closes the dialog without adding a rule.
                   if(!inputText.isEmpty()){ 
                   
                    int ruleValue;
                    try{
                     ruleValue = Integer.parseInt(inputText);
                    }catch(NumberFormatException e){
                     return;
                    }
                   
                    if(rType == PAUSE_RULE){ 
                	   
                	    if(ruleValue >= 2){
                		 ruleValue = ruleValue%2 == 1?ruleValue+1:ruleValue;
                		}
                  }
                  ruleToAdd.setValue(ruleValue);  
                
                  addRuleToList(ruleToAdd);
		        }
            }//end method
            
          });//end listener
            
            editDialog= builder.create();
         	
         	editDialog.show();
         	
         	
			return;
        
         }
            
        switch(ruleType){
                  
			case PIN_RULE :
                 nRule = new DialerRule();
                 nRule.setType(PIN_RULE);
                 nRule.setValue(0);
                 break;
    
			case WAIT_RULE:
                 nRule = new DialerRule();
                 nRule.setType(WAIT_RULE);
                 nRule.setValue(0);
        	   break;
        	   
			default:
                 nRule = new DialerRule();
                 nRule.setType(ruleType);
                 nRule.setValue(0);
                 break;
            }
            
    	   addRuleToList(nRule);
    	   
	}
	
	//Writes out all rules held in the rules list to Shared preferences
	private void saveRules(){
		//Write out Rules list to storage
		SharedPreferences preferences = this.getSharedPreferences("com.welrarel.dialer.pref", MODE_PRIVATE);
		
		String rulesString = "";
		
		for(int k = 0; k < rules.size(); k++){
	           
		      DialerRule ruleToSave = rules.get(k);
	                
	          // A pause of value v writes one comma per started two seconds. For example, 6 writes
	          // three commas and reloads as 6, while 0 writes none and the rule is lost on reload.
	          if(ruleToSave.getType() == PAUSE_RULE){

	            //One comma for every two seconds of pause
	            for(int iter= 0; iter < ruleToSave.getValue(); iter+=2){
		    		 
	                  rulesString+=",";
	            }

	          }else if(ruleToSave.getType() == WAIT_RULE){

	            rulesString += ";";

	          }else if(ruleToSave.getType() == NUMBER_RULE){

	            rulesString+=ruleToSave.getValue();

	          }else if(ruleToSave.getType() == PIN_RULE){

	            rulesString+="p";
	          }
	          
	          // Every rule is followed by '|', so the string ends with one. Empty entries produced
	          // this way are skipped on load.
	          rulesString += "|"; 
	        }
		
		preferences.edit().putString(prefsKey, rulesString).commit();
	}
	
	private ArrayAdapter<String> createRulesAdapter(){
		
		List<String> ruleVals = new ArrayList<String>();
		
		for(int k=0; k < rules.size(); k++){
	           
			String ruleText = null; 
	           
			DialerRule ruleAdd = rules.get(k);
	    	
            if(ruleAdd.getType() == PAUSE_RULE){

    	        ruleText = Integer.toString(ruleAdd.getValue())+" Sec Pause";

            }else if(ruleAdd.getType() == NUMBER_RULE){

    	       ruleText = Integer.toString(ruleAdd.getValue())+" Dtmf";

            }else if(ruleAdd.getType() == WAIT_RULE){

    	        ruleText = "Wait";

            }else if(ruleAdd.getType() == PIN_RULE){

    	       ruleText = "Pin";

            }else continue;
            
            ruleVals.add(ruleText);
		}
		
        return new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1 , ruleVals);
	}
	
	//Shows a list of rules to add from. Each selected item is added to the rule list
	private void showAddRuleDialog(){
		
		if(rulesDialog != null){
			
			if(rulesDialog.isShowing()){
				
				rulesDialog.dismiss();
			}
		}
		
		// These are short so they match promptForRule's parameter. All four rule values fit in a
		// short.
		final short pauseType = PAUSE_RULE,waitType = WAIT_RULE,
				    dtmfType=NUMBER_RULE,pinType = PIN_RULE;
		
		/*Rules that can be added include: pause, wait, number and pin */
		final String[] addChoices = new String[] {"Add Pause", "Add Wait", "Add Number", "Pin" };
        /* Use the Builder class for convenient dialog construction */
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        LayoutInflater inflater = getLayoutInflater();
        
        View dialogView = inflater.inflate(R.layout.dialog_list_layout, null);
        /* Pass the inflater's layout as the view to the alert builder. */
        builder.setView(dialogView);
        
        builder.setTitle("Add Rules");
        
        final ListView theChoices = dialogView.findViewById(R.id.listView1);
        ArrayAdapter<String> theAdapt= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addChoices);
        
        theChoices.setAdapter(theAdapt);
        theChoices.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
				rulesDialog.dismiss();
				/*Number and pause rules show a prompt for entry of a value,
				 *wait and pin rules are added directly.*/
				switch(position){
				
				   case 0: promptForRule(pauseType,"PAUSE");
						break;

					case 1: promptForRule(waitType,"WAIT");
						break;

					case 2: promptForRule(dtmfType, "NUMBER");
					   break;

					case 3:
						// Pin and wait rules are added without a prompt, so the title is never
						// shown.
						promptForRule(pinType,"");
					   break;
					   
					default: return;
				}
				
			}//end method
        	
        });
        
        rulesDialog= builder.create();
     	
     	rulesDialog.show();
		
	}
	
	//Determine if a string parses as an integer
	 public boolean isNumeric(String str)
	 {
	   try
	   {
	     Integer.parseInt(str);
	   }
	   catch(NumberFormatException nfe)
	   {
	     return false;
	   }
	   return true;
	 }
	 
	@Override
	public void onClick(View view){
	        
		     if(view == addButton){
		    	 
		        showAddRuleDialog();
		     }
		    
	 }
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        /**
         * Called when the activity is first created.
         */
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.duopath_rules_list);

        addButton = findViewById(R.id.add);
        addButton.setOnClickListener(this);
        // The list must exist before loadRules, which clears it. The adapter is only built in
        // onResume, which always runs before any click can add a rule.
        rules = new ArrayList<DialerRule>();
        loadRules();
        rulesList = findViewById(android.R.id.list);
    }
    
	@Override
	protected void onPause(){
    	
		super.onPause();
		saveRules();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Reloading here discards the in-memory list, but onPause has already saved it, so edits
		// survive.
		loadRules();
		rulesAdapter = createRulesAdapter();
		rulesList.setAdapter(rulesAdapter);
	}
  }
