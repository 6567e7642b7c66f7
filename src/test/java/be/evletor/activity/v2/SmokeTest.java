package be.evletor.activity.v2;

import static org.junit.Assert.assertNotNull;

import be.evletor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() throws Exception {
		Host.startServer();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.runStartedServices();
		assertNotNull(a);
	}
}
