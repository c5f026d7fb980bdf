/*
 * Runs a timed slideshow of banner images stored in the local database, with wish texts shown
 * beside them in a separate loop. One Runnable is re-posted on a Handler every 4000 ms; each run
 * shows the next text, moves the ViewPager, and after the last page opens the journey screen.
 * Session feature flags decide whether the next screen is SelectJourneyActivity or
 * DisabledActivity. The skip button performs the same navigation at once, and the lifecycle
 * methods remove or re-post the pending Runnable.
 */
package com.galnofen.ramanitravels;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnofen.ramanitravels.model.BannerItem;
import com.galnofen.ramanitravels.database.DBHelper;
import com.galnofen.ramanitravels.database.SessionManager;
import com.galnofen.ramanitravels.more.CrashHandler;

import java.util.ArrayList;
import java.util.List;

public class Activity_Banner extends Activity {

	private ViewPager viewPager;
	private DBHelper database;
	private String tag="Activity_Banner";
	/**
	 * index is the next pager page to show, and textIndex is the next wish-text entry.
	 */
	int index=0,textIndex=0;
	SessionManager prefs;
	/**
	 * The skip button checks element 0 and the end of the slideshow checks element 1.
	 */
	String[] journeyFlags;
	Button skip;
	TextView textview;
	Runnable runnable;
	private List<BannerItem> banners,bannertxt;
	BannerPagerAdapter bannerAdapter;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Activity_Banner.this, tag)); // crash reporter
		textview=(TextView) findViewById(R.id.textView1);
		skip=(Button) findViewById(R.id.button1);
		banners=new  ArrayList<BannerItem>();
		bannertxt=new ArrayList<BannerItem>();
		database = new DBHelper(this); // database declation
		prefs = new SessionManager(this); // sharedpreferance instance declaration
		banners=database.getBanners();
		journeyFlags = prefs.getFeatureFlags().split(",");
		bannertxt=database.getBannerTexts();
		database.close();
		skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A flag of "0" opens DisabledActivity and leaves this activity running.
				// Otherwise, NEW_TASK|CLEAR_TASK empties the back stack, so Back cannot return
				// here.
				if (journeyFlags[0].equals("0"))
				{	Intent intent=new Intent(getApplicationContext(),DisabledActivity.class);
				startActivity(intent);
				}else
				{
					Intent intent = new Intent(Activity_Banner.this, SelectJourneyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
					try {
						overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
					} catch (Exception e) {
					
					} // pending transition for new activity
				}
				// Removing the queued Runnable stops the timer from navigating a second time after
				// skip.
				handler.removeCallbacks(runnable);
			}
		});

		viewPager = (ViewPager) super.findViewById(R.id.viewpager);
		bannerAdapter = new BannerPagerAdapter(this, banners);
		viewPager.setAdapter(bannerAdapter);
		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				BannerItem banner=new BannerItem();
				// Texts wrap around: with 3 entries, textIndex goes 0, 1, 2, 0, …
				if (bannertxt.size()>0 ){
					if (bannertxt.size()>=textIndex){
						banner =bannertxt.get(textIndex);
						if (bannertxt.size()-1==textIndex)
							textIndex=0;
						else
							textIndex++;
					}
				}
				// The skip label is only set when a non-empty message is shown; otherwise the text
				// view is cleared.
				if (banner.wishMessage != null)
				{
					if (banner.wishMessage.length()>0)
					{	textview.setText(banner.wishMessage);
					skip.setText(getResources().getString(R.string.skip));
					}else
					{
						textview.setText("");
					}
				}else
					textview.setText("");
				// With 3 banners, pages 0, 1 and 2 show at 0, 4 and 8 s, and at 12 s index equals
				// 3, which triggers navigation. With no banners, the first run navigates
				// immediately.
				if ( index==0 || banners.size()>=index)
				{if (banners.size()==index){	

					index=0;
					
					if (journeyFlags[1].equals("0"))
					{	Intent intent=new Intent(getApplicationContext(),DisabledActivity.class);
					startActivity(intent);}
					else{Intent intent = new Intent(Activity_Banner.this, SelectJourneyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
					try {
						overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
					} catch (Exception e) {
					
					} // pending transition for new activity
					}
					handler.removeCallbacks(runnable);
					return;
				}  }
				viewPager.setCurrentItem(index, true);
				// Re-posts every 4000 ms until it navigates. onPause and onStop remove the pending
				// run, and onResume posts it again.
				handler.postDelayed(this,  4000);
				index++;

			}
		};
		// The first run happens directly, so page 0 and the first text appear without waiting 4000
		// ms.
		runnable.run();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removing before posting keeps only one Runnable queued.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 4000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(runnable);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(runnable);
	}
}
