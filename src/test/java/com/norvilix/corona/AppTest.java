/*
 * Host-side tests for app start-up. They check that launching registers the Lua modules and
 * creates the download database, that ARM.check answers false, and that FLAG_KEEP_SCREEN_ON
 * follows the Corona runtime's pause, resume and destroy. A final Robolectric check confirms that
 * DummyActivity shows its layout.
 */
package com.norvilix.corona;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;

import host.HostTestCase;
import kr.co.welrirex.playercore.DummyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends HostTestCase {

	@Test
	public void startRegistersTheLuaModulesAndOpensTheDownloadDatabase() throws Exception {
		host.launch(null);
		// The Lua chunk gathers every key of the four module tables, sorts them, and joins them
		// with spaces. The expected string is therefore the combined sorted list of function
		// names, and any function added to or removed from a module changes it.
		Object[] types = host.lua("local t = {} "
				+ "for _, m in ipairs({downloadManager, Viewer, Utils, ARM}) do for k in pairs(m) do t[#t + 1] = k end end "
				+ "table.sort(t) return table.concat(t, ' ')");
		assertEquals("ackerror acksuccess check checkAnyApp delete download getStatus kakaolink play redirectApp "
				+ "redirectMarket redirectURL resume reviewMarket runAnyApp stop unzip", types[0]);
		// The database file is named after the content and store, and it exists right after launch
		// without any download having started.
		assertTrue(host.app.getDatabasePath("download_jaduVodSeason1_google.db").exists());
	}

	@Test
	public void armCheckIsFalse() throws Exception {
		host.launch(null);
		assertArrayEquals(new Object[] { false }, host.lua("return ARM.check()"));
	}

	@Test
	public void screenIsKeptOnWhileTheAppRuns() throws Exception {
		final WindowManager.LayoutParams attrs = host.launch(null).getWindow().getAttributes();
		// Each wait polls for up to 5000 ms, because the flag changes on the UI thread after the
		// runtime's state change.
		host.until(() -> keepsScreenOn(attrs), 5000);
		host.corona.pause();
		host.until(() -> !keepsScreenOn(attrs), 5000);
		host.corona.resume();
		host.until(() -> keepsScreenOn(attrs), 5000);
		host.corona.pause().stop().destroy();
		host.until(() -> !keepsScreenOn(attrs), 5000);
	}

	private static boolean keepsScreenOn(WindowManager.LayoutParams attrs) {
		// The flag bit is tested alone, so other window flags do not affect the result.
		return (attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void dummyActivityShowsItsLayout() {
		DummyActivity activity = Robolectric.buildActivity(DummyActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The content frame holds exactly one child, the view the activity set.
		assertEquals(1, content.getChildCount());
	}
}
