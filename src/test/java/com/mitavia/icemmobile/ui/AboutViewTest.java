package com.mitavia.icemmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.mitavia.icemmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutViewTest {

	@Test
	public void showsTheLicenceTextWithBothLinksClickable() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, new AboutView()).commitNow();

		TextView licence = (TextView) activity.findViewById(R.id.aboutViewLicence);
		String text = licence.getText().toString();
		assertTrue(text.contains("http://www.vendor.example/eula"));
		assertTrue(text.contains("http://www.vendor.example/privacy"));
		URLSpan[] links = ((Spanned) licence.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals(2, links.length);
	}
}
