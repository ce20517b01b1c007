/*
 * Runs the intro slideshow that leads to the login screen. It installs the font interceptor, then
 * adds one slide for each layout named intro_x_01 to intro_x_06 that exists and skips the missing
 * ones. When none are found, or when setup throws, it goes to login with the landing flag set.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroCustomLayoutFragment;
import com.onyizreload.w38s.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.dialog.ThemedAlertBuilder;

import app.settings2.AppPreferences;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class IntroActivity extends AppIntro {

	protected Context context;
	protected AppPreferences settings;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets the view pump interceptor set up in onCreate apply the
		// configured font to inflated views.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		context = this;
		settings = AppPreferences.getInstance(this);
		final CalligraphyConfig config = new CalligraphyConfig.Builder().setDefaultFontPath(getString(R.string.font)).setFontAttrId(R.attr.fontPath).build();
		ViewPump.init(ViewPump.builder()
				.addInterceptor(new CalligraphyInterceptor(config))
				.build());
		try {
			// temukan layout initro
			showStatusBar(true);
			int layoutsFound = 0;
			// Pages 1 to 6 are tried, and getIdentifier returns 0 for a name with no layout; if
			// only intro_x_01 and intro_x_03 exist, two slides are added.
			for (int page = 1; page < 7; page++) {
				int layoutId = getResources().getIdentifier("intro_x_0" + page, "layout", getPackageName());
				if (layoutId != 0) {
					layoutsFound++;
					addSlide(AppIntroCustomLayoutFragment.newInstance(layoutId));
				}
			}
			if (layoutsFound == 0) {
				startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
				finish();
			}
		} catch (Exception e) {
			// The exception text is shown, and the Next button still opens login.
			new ThemedAlertBuilder(context).setTitle(R.string.error).setMessage(e.getMessage()).setPositiveButton(R.string.next, (dialog, which) -> openLoginScreen(dialog, which))
				.show();
		}
	}

	private void openLoginScreen(DialogInterface dialog, int which) {
		startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
		finish();
	}

	@Override
	protected void onDonePressed(Fragment currentFragment) {
		// Done opens login without finishing this activity, unlike openLoginScreen.
		startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
	}

	@Override
	protected void onSkipPressed(Fragment currentFragment) {
		super.onSkipPressed(currentFragment);
		startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
	}

}
