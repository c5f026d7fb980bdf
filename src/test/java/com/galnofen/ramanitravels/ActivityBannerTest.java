/*
 * Drives the banner slideshow under Robolectric, storing banners and wish messages directly in the
 * database and setting the feature-flag switches in the session before each screen starts.
 * Advancing virtual time checks the four-second step, that stopping the screen halts it, that the
 * screen Skip or the end of the slideshow opens depends on each switch, and that an empty install
 * leaves no task scheduled.
 */
package com.galnofen.ramanitravels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galnofen.ramanitravels.database.DBHelper;
import com.galnofen.ramanitravels.database.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class ActivityBannerTest extends ScreenFixture {

	private void storeTwoBanners() {
		// Two images and two messages, so the slideshow wraps after two four-second steps.
		insert(DBHelper.TABLE_BANNER, "image", new byte[] { 1 });
		insert(DBHelper.TABLE_BANNER, "image", new byte[] { 2 });
		insert(DBHelper.TABLE_BANNER_TEXT, "wish_message", "Happy journey");
		insert(DBHelper.TABLE_BANNER_TEXT, "wish_message", "Safe travels");
	}

	private ActivityController<Activity_Banner> open(String featureFlags) {
		// commit writes the flags synchronously, so they are stored before the activity reads them
		// during setup.
		session().putString(SessionManager.KEY_FEATURE_FLAGS, featureFlags).commit();
		return Robolectric.buildActivity(Activity_Banner.class).setup();
	}

	@Test
	public void slideshowMovesEveryFourSecondsThenOpensTheJourneyScreen() {
		storeTwoBanners();
		ActivityController<Activity_Banner> controller = open("1,1");
		Activity_Banner banner = controller.get();
		ViewPager pager = banner.findViewById(R.id.viewpager);
		TextView wish = banner.findViewById(R.id.textView1);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Happy journey", wish.getText().toString());
		// Eight seconds pass while the screen is stopped and the pager stays on page 0, so
		// stopping must cancel the timer and restarting must begin it again.
		controller.pause().stop();
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertEquals(0, pager.getCurrentItem());
		controller.restart().resume();

		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Safe travels", wish.getText().toString());
		assertNull(shadowOf(banner).peekNextStartedActivity());

		// The second step wraps back to the first message and, with switch 1 on, opens the journey
		// screen and finishes the banner screen.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals("Happy journey", wish.getText().toString());
		started(banner, SelectJourneyActivity.class);
		assertTrue(banner.isFinishing());
		controller.pause().stop().destroy();

		// With switch 1 off, the end of the slideshow opens the disabled screen instead.
		Activity_Banner disabled = open("1,0").get();
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		started(disabled, DisabledActivity.class);
	}

	@Test
	public void skipLeavesAndStopsTheSlideshow() {
		storeTwoBanners();
		ActivityController<Activity_Banner> controller = open("1,1");
		controller.get().findViewById(R.id.button1).performClick();
		started(controller.get(), SelectJourneyActivity.class);
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();

		// With switch 0 off, Skip opens the disabled screen and leaves the banner open; twelve
		// seconds later the pager has not moved and nothing else has started, so the click also
		// stopped the slideshow.
		Activity_Banner disabled = open("0,1").get();
		disabled.findViewById(R.id.button1).performClick();
		started(disabled, DisabledActivity.class);
		assertFalse(disabled.isFinishing());
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertEquals(0, ((ViewPager) disabled.findViewById(R.id.viewpager)).getCurrentItem());
		assertNull(shadowOf(disabled).peekNextStartedActivity());
	}

	@Test
	public void newInstallWithNothingStoredStartsAndLeavesNothingRunning() {
		// Finishing in onCreate, it goes straight to onDestroy, as on Android.
		ActivityController<Activity_Banner> controller = Robolectric.buildActivity(Activity_Banner.class).create();
		started(controller.get(), SelectJourneyActivity.class);
		controller.destroy();
		// Zero means no task remains queued on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
