/*
 * Each test class extending this gets the @Before step and the waitUntil helper, which polls a
 * condition while driving the main looper.
 */
package com.baidu.search;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.search.other.BaiduSearchManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Starts the stand-in servers and drops the search manager of an earlier test, which would still
 * hold that test's activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Before
	public void startServers() throws Exception {
		StandInServer.start();
		// The static field is found by name through reflection, so renaming it makes every test
		// fail with NoSuchFieldException; set takes null as the object because the field is
		// static.
		Field searcher = BaiduSearchManager.class.getDeclaredField("mSearcher");
		searcher.setAccessible(true);
		searcher.set(null, null);
	}

	/**
	 * Runs the main looper until the condition holds, as replies arrive from other threads; its
	 * clock moves on with the time waited, so delayed tasks come due as they would.
	 */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// About 20 seconds at most, which is at most roughly a thousand turns of 20 ms each.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Moves the looper clock 20 ms and runs what falls due, then sleeps so other threads
			// get real time to reply.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
