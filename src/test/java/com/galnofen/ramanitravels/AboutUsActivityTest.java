/*
 * Checks the about-us screen against the test service. With the service running, the served HTML
 * lands in the screen's WebView and the title bar reads About Us. With the service stopped, the
 * screen opens the internet-error screen and names itself as the caller.
 */
package com.galnofen.ramanitravels;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AboutUsActivityTest extends ScreenFixture {

	@Test
	public void showsTheServicesAboutUsText() throws Exception {
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		WebView web = (WebView) ((LinearLayout) about.findViewById(R.id.tv_AboutUs)).getChildAt(0);
		serve();
		// After serve(), the WebView's last loaded data must equal the stub file exactly, read as
		// UTF-8.
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/soapservice/aboutus.html")),
				StandardCharsets.UTF_8), shadowOf(web).getLastLoadData().data);
		assertEquals("About Us", ((TextView) about.findViewById(R.id.txtTitle_Base)).getText().toString());
	}

	@Test
	public void withTheServiceDownOpensTheInternetErrorScreen() {
		service.stop();
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		assertEquals("AboutUsActivity",
				started(about, InternetErrorActivity.class).getStringExtra("caller"));
	}
}
