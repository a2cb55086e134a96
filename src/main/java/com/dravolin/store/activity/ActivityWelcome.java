/*
 * Shows a first-run introduction in a five-page ViewPager, then hands off to ActivityMobile.
 * onCreate reads a private preference flag. If the introduction was already finished, it goes to
 * ActivityHome when a Firebase user, a stored member id and the logged-in setting are all present,
 * and to ActivityMobile otherwise. A page listener keeps four indicator circles and the skip, next
 * and done buttons in step with the page; selecting the fifth page, done or skip each run
 * finishWelcome, which stores the flag and leaves. CrossfadePageTransformer swaps the slide for a
 * fade of each page's image, heading and description.
 */
package com.dravolin.store.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.nineoldandroids.view.ViewHelper;
import com.dravolin.store.R;
import com.dravolin.store.fragment.Fragment_Welcome;
import com.dravolin.store.toolbox.AppSettings;

public class ActivityWelcome extends AppCompatActivity {

	ViewPager pager;
	PagerAdapter pagerAdapter;
	LinearLayout circlesLayout;
	Button nextButton;
	Button doneButton;
	Button skipButton;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	private boolean welcomeCompleted;
	private FirebaseAuth auth;
	private FirebaseUser firebaseUser;
    private AppSettings settings;
	/**
	 * Records which branch of onPageScrolled last ran, so setBackgroundColor is called once per
	 * change rather than on every scroll frame.
	 */
	boolean backgroundSet = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lets the layout draw under a translucent status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		setContentView(R.layout.activity_welcome);

		auth = FirebaseAuth.getInstance();
		firebaseUser = auth.getCurrentUser();

		settings = AppSettings.getInstance(this);

		if(settings.isNightMode()){
			if(!settings.isAutoNightMode()) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			} else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
			}
		} else {
			if(!settings.isAutoNightMode()) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			} else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
			}
		}

		// getPreferences is scoped to this activity, so the flag is read and written only through
		// this class.
		preferences = getPreferences(Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// The value under isFirstLaunch is written true only by finishWelcome; its default of
		// false means the pages are shown.
		welcomeCompleted = preferences.getBoolean("isFirstLaunch", false);
		
		if(welcomeCompleted){
			Intent intent;
			// Home needs all of these: a signed-in Firebase user, a non-empty stored member id and
			// the logged-in setting. Any missing piece sends the user to ActivityMobile.
			if(auth != null && firebaseUser != null && settings.getMemberId() != null && !settings.getMemberId().isEmpty() && settings.isLoggedIn()){
				intent = new Intent(getApplicationContext(), ActivityHome.class);

			} else {
				intent = new Intent(getApplicationContext(), ActivityMobile.class);
			}
			startActivity(intent);
			finish();
			// Called after finish so the hand-off uses a fade instead of the default animation.
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new ScreenSlideAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setPageTransformer(true, new CrossfadePageTransformer());
		pager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// A positive offset on page 3 means the user is dragging toward page 4, the last
				// page.
				if(position == 3 && positionOffset > 0) {
					if(backgroundSet) {
						pager.setBackgroundColor(Color.TRANSPARENT);
						backgroundSet = false;
					}
				} else {
					if(!backgroundSet) {
						pager.setBackgroundColor(Color.TRANSPARENT);
						backgroundSet = true;
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				updateCircles(position);

				// Page 3 is the last page with an indicator, so it swaps skip and next for done;
				// selecting page 4 runs finishWelcome.
				if(position == 3) {
					skipButton.setVisibility(View.GONE);
					nextButton.setVisibility(View.GONE);
					doneButton.setVisibility(View.VISIBLE);
				} else if(position < 3) {
					skipButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
					doneButton.setVisibility(View.GONE);
				} else if (position == 4){
					finishWelcome();
				}
			}
		});

		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Jumps to the next page without a smooth scroll; next is hidden on page 3, so it
				// only moves among pages 0 to 3.
				pager.setCurrentItem(pager.getCurrentItem() + 1, false);
			}
		});
		
		doneButton = (Button) findViewById(R.id.done);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWelcome();
			}
		});
		
		skipButton = (Button) findViewById(R.id.skip_btn);
		skipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWelcome();
			}
		});
		
		setupCircles();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pager != null){
			// Removes the page listener, which refers to this activity's buttons.
			pager.clearOnPageChangeListeners();
		}
	}

	/**
	 * Adds one indicator for each of pages 0 to 3, since page 4 has none, and highlights the
	 * first.
	 */
	private void setupCircles() {
		circlesLayout = (LinearLayout) findViewById(R.id.circles);

		final float scale = getResources().getDisplayMetrics().density;
		// Converts 5dp to pixels, rounding to the nearest pixel: at density 1.5 this is (int)(7.5
		// + 0.5) = 8 px on each side.
		int padding = (int) (5 * scale + 0.5f);

		for(int i = 0; i < 4; i++) {
			ImageView circle = new ImageView(this);
			circle.setImageResource(R.drawable.ic_checkbox_blank_circle_white);
			circle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			circle.setAdjustViewBounds(true);
			circle.setPadding(padding, 0, padding, 0);
			circlesLayout.addView(circle);
		}

		updateCircles(0);
	}

	private void updateCircles(int position) {
		// A circle gets the primary color when its index equals position and light grey otherwise;
		// for position 4 no index matches, so all four turn grey.
		if(position < 5) {
			for (int i = 0; i < 4; i++) {
				ImageView circle = (ImageView) circlesLayout.getChildAt(i);
				circle.setColorFilter(i == position ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.gray_light));
			}
		}
	}

	private void finishWelcome() {
		// commit writes synchronously, so the flag is stored before the next activity starts.
		preferencesEditor.putBoolean("isFirstLaunch", true);
		preferencesEditor.commit();
		startActivity(new Intent(getApplicationContext(), ActivityMobile.class));
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onBackPressed() {
		if (pager.getCurrentItem() == 0) {
			// If the user is currently looking at the first step, allow the system to handle the
			// Back button. This calls finish() on this Activity and pops the back stack.
			super.onBackPressed();
		}
		else {
			// Otherwise, select the previous step.
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}

	private class ScreenSlideAdapter extends FragmentStatePagerAdapter {
		public ScreenSlideAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			// Count Layouts, Not images
			return 5;
		}

		@Override
		public Fragment getItem(int position) {
			// Each position maps to its own layout, which is passed to
			// Fragment_Welcome.newInstance; positions outside 0 to 4 yield null.
			int layout = 0;
			switch (position) {
				case 0:
					layout = R.layout.welcome_screen_0;
					break;
				case 1:
					layout = R.layout.welcome_screen_1;
					break;
				case 2:
					layout = R.layout.welcome_screen_2;
					break;
				case 3:
					layout = R.layout.welcome_screen_3;
					break;
				case 4:
					layout = R.layout.welcome_screen_4;
					break;
				default:
					return null;
			}
			return Fragment_Welcome.newInstance(layout);
		}
	}

	/**
	 * Animates page changes as a crossfade rather than a slide.
	 */
	public class CrossfadePageTransformer implements ViewPager.PageTransformer {
		@SuppressWarnings("deprecation")
		@Override
		public void transformPage(View page, float position) {
			// For pages within one width of center, translating by -position*width cancels the
			// pager's slide, so the two pages overlap. The image fades by 1-|position| while
			// heading and description slide by position*width and fade the same way. At position
			// 0.25, for example, the page shifts back a quarter width and its heading and
			// description sit a quarter width right at alpha 0.75.
			int pageWidth = page.getWidth();
			View imageView = page.findViewById(R.id.welcome_fragment);
			View welcomeHeading = page.findViewById(R.id.screen_heading);
			View welcomeDescription = page.findViewById(R.id.screen_desc);
			
			if (0 <= position && position < 1) {
				ViewHelper.setTranslationX(page, -position * pageWidth);
			}
			
			if (-1 < position && position < 0) {
				ViewHelper.setTranslationX(page, -position * pageWidth);
			}

			// Pages fully off screen and the exactly centered page keep the values they already
			// have.
			if (position <= -1 || position >= 1) {

			} else if (position == 0) {

			} else {
				if(imageView != null)
					ViewHelper.setAlpha(imageView, 1 - Math.abs(position));
				if(welcomeHeading != null) {
					ViewHelper.setTranslationX(welcomeHeading, pageWidth * position);
					ViewHelper.setAlpha(welcomeHeading, 1 - Math.abs(position));
				}
				if(welcomeDescription != null) {
					ViewHelper.setTranslationX(welcomeDescription, pageWidth * position);
					ViewHelper.setAlpha(welcomeDescription, 1 - Math.abs(position));
				}
			}
		}
	}
}
