package com.norlarix.hongkongmetroroutes;

import static org.junit.Assert.*;

import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Spinner s = main.findViewById(R.id.sourceval);
		assertTrue(s.getCount() > 90);
	}
}
