package com.quameno.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.ephoto.photonew.R;
import com.quameno.view.makebasket.countries.CountryScreen;

/** The start: the launcher screen on a phone and a tablet. The start command runs one of these. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

	@Before
	public void servers() throws Exception {
		AppHost.server();
	}

	@Test
	public void phone() throws Exception {
		showsTheCountries(false);
	}

	@Test
	public void tablet() throws Exception {
		showsTheCountries(true);
	}

	private void showsTheCountries(boolean tablet) throws Exception {
		Activity activity = AppHost.launch(tablet);
		// idle lets the first layout and posted work run before the texts are read; the brackets
		// in "[Next]" come from AppHost.texts, which marks clickable views that way.
		AppHost.idle(300);
		List<String> texts = AppHost.show(activity, tablet ? "tablet" : "phone");
		assertTrue(activity instanceof CountryScreen);
		assertTrue(texts.toString(), texts.contains("Austria") && texts.contains("[Next]"));
		Spinner countries = (Spinner) activity.findViewById(R.id.makebasket_countries_spinner_country);
		// Positions 1 and 2 are the country indexes that AppHost.firstRun takes.
		assertEquals(3, countries.getCount());
		assertEquals("Germany", countries.getItemAtPosition(1));
		assertEquals("Switzerland", countries.getItemAtPosition(2));
	}
}
