/*
 * Shows the about page: it reads the installed package's version name and the app name, puts them
 * in place of the fixed version and name tokens in the about_page string, and shows the result in
 * the about text view, with custom animations on entry and on Back.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity{

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		
		
		setContentView(R.layout.activity_about);

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String app_name = getString(R.string.app_name);

        // String.replace swaps every occurrence of each token, not only the first.
        String aboutPage = getString(R.string.about_page)
            .replace("1.0.0",versionName)
            .replace("1Dial", app_name);

        aboutText = findViewById(R.id.about_text);

        aboutText.setText(aboutPage);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
    }
	
	private TextView aboutText;
    private String versionName;
}
