package com.quameno.view.makebasket.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.quameno.application.ApplicationMgr;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.categories.CategoryScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {

	@Test
	public void fromTheLauncherToTheCategoriesOfTheDownloadedCatalogue() throws Exception {
		Activity categories = AppHost.firstRun(false);
		List<String> texts = AppHost.show(categories, "categories");

		assertTrue(categories instanceof CategoryScreen);
		assertEquals("de-rAT", ApplicationMgr.getInstance().getGeneralData().getConfigFolder());
		assertTrue(new File(categories.getFilesDir(), "de-rAT/projectList.txt").exists());
		assertTrue(texts.toString(), texts.contains("Fotoabzüge"));
	}
}
