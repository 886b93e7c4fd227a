package com.ralleto.util;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DensityTest {

	// One hour of the timeline is 180 dp wide, whatever the screen.
	@Test
	@Config(qualifiers = "mdpi")
	public void anHourIs180DpAtMdpi() {
		assertEquals(20.0, Density.getSecondPerPixel(), 1e-9);
		assertHourIs180Dp();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void anHourIs180DpAtXhdpi() {
		assertEquals(10.0, Density.getSecondPerPixel(), 1e-9);
		assertHourIs180Dp();
	}

	private static void assertHourIs180Dp() {
		float density = Resources.getSystem().getDisplayMetrics().density;
		assertEquals(180 * density, 3600 / Density.getSecondPerPixel(), 1e-6);
	}
}
