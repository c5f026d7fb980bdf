/*
 * The host's part of starting the app, with Robolectric standing in for Android. Robolectric runs
 * only inside its JUnit runner, so the start is this one runner class: it launches the manifest's
 * launcher activity as Android would, lets it run, and prints what the screen shows and which
 * screen it opens next.
 *
 * Start it from the project's root:  mvn test -Dtest=AndroidHost
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

	private static final int MAX_SECONDS = 60;

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		System.out.println("Starting " + launcher.getSimpleName());
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		String shown = "";
		Intent next = null;
		for (int second = 0; next == null && second <= MAX_SECONDS; second++) {
			String now = describe(screen.getWindow().getDecorView(), new StringBuilder()).toString();
			if (!now.equals(shown)) {
				System.out.println(second + " s: " + now);
				shown = now;
			}
			next = shadowOf(screen).getNextStartedActivity();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		System.out.println(next == null ? "No other screen opened within " + MAX_SECONDS + " s."
				: "Next screen: " + next.getComponent().getShortClassName());
	}

	/** The visible texts, buttons in brackets, and the page that a pager shows. */
	private static StringBuilder describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof ViewPager && ((ViewPager) view).getAdapter().getCount() > 0) {
			out.append("[page ").append(((ViewPager) view).getCurrentItem() + 1).append(" of ")
					.append(((ViewPager) view).getAdapter().getCount()).append("] ");
		} else if (view instanceof Button) {
			out.append('[').append(((Button) view).getText()).append("] ");
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			out.append('"').append(((TextView) view).getText()).append("\" ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
