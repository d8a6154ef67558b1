package com.gallabex;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Displays the application's about box.
 */
public class AndromoAboutActivity extends AppCompatActivity {
    
    /**
     * Set in onCreate, and null when the layout has no toolbar view; in that case no support
     * action bar is installed from it.
     */
    protected Toolbar toolbar;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.about_layout);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}

		// Read back after the toolbar step. It may be null when no toolbar was installed and the
		// theme supplies no action bar, so every call below is guarded.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.b();

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

        TextView versionText = (TextView) findViewById(R.id.app_version);
        if (versionText != null) {
        	// Parsed as HTML so that markup in the formatted string is rendered rather than shown
        	// as literal text.
        	versionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getAppVersion(this))));
        }

        TextView developerText = (TextView) findViewById(R.id.app_developer);
        if (developerText != null) {
        	// The name is passed wrapped in bold tags, which Html.fromHtml turns into styled text.
        	// The view is then made visible explicitly.
        	developerText.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
        	developerText.setVisibility(View.VISIBLE);
        }
        
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
        	// The build value is a single literal made by joining two parts with a slash.
        	buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2" + "/" + "476"));
        }

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
        	copyright.setText(getString(R.string.about_dialog_copyright, "2018"));
        }
        
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
        	analyticsNotice.setVisibility(View.GONE);
        }
        
        View andromoSeparator = findViewById(R.id.about_separator);
        if (andromoSeparator != null) {
        	andromoSeparator.setVisibility(View.VISIBLE);
        }
        
        View andromoAbout = findViewById(R.id.about_andromo);
        if (andromoAbout != null) {
        	andromoAbout.setVisibility(View.GONE);
        }
        
        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
        	andromoLogo.setVisibility(View.GONE);
        }
        
        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
        	andromoBanner.setVisibility(View.GONE);
        }
        
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
        	customText.setVisibility(View.GONE);
        }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate reports android.R.id.home, so finishing closes this
		// screen. The event still reaches the superclass, and its result is returned.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}
