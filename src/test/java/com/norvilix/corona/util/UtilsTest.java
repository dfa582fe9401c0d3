/*
 * Host-side tests for the Lua Utils module. unzip is checked against nested entries, a path that
 * climbs out of the folder, a missing zip, a non-zip file and a damaged entry. The launcher, URL,
 * market and KakaoTalk functions are checked by reading the last Intent the app sent to the
 * outside, with installed packages faked through the package manager.
 */
package com.norvilix.corona.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import host.HostTestCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.luaj.vm2.LuaError;

public class UtilsTest extends HostTestCase {

	private Intent lastSent() {
		// Pending work is run first, so the Intent sent by the previous Lua call is already
		// recorded when the last one is read.
		host.turn();
		return host.external.get(host.external.size() - 1);
	}

	@Test
	public void unzipExtractsNestedEntriesInsideTheFolderAndDeletesTheZip() throws Exception {
		host.launch(null);
		File folder = new File(host.app.getCacheDir(), "book");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.getPath() + ".zip"))) {
			// The entries include a directory entry, a nested file and a "../" entry. Each file's
			// bytes are its own name, which lets the test check contents by name.
			for (String name : new String[] { "a.txt", "dir/", "dir/sub/b.txt", "../evil.txt" }) {
				zip.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) zip.write(name.getBytes());
				zip.closeEntry();
			}
		}
		assertArrayEquals(new Object[] { true }, host.lua("return Utils.unzip('" + folder + "')"));
		assertEquals("dir/sub/b.txt", new String(Files.readAllBytes(new File(folder, "dir/sub/b.txt").toPath())));
		assertTrue(new File(folder, "a.txt").isFile());
		// The "../evil.txt" entry is not written beside the folder.
		assertFalse(new File(folder.getParentFile(), "evil.txt").exists());
		assertFalse(new File(folder.getPath() + ".zip").exists());

		// The first unzip deleted the zip, so a second call has nothing to open and returns false.
		// A file that is not a zip also returns false.
		assertArrayEquals(new Object[] { false }, host.lua("return Utils.unzip('" + folder + "')"));
		Files.write(new File(folder.getPath() + ".zip").toPath(), "not a zip".getBytes());
		assertArrayEquals(new Object[] { false }, host.lua("return Utils.unzip('" + folder + "')"));

		// an entry that cannot be read fails the unzip and keeps the zip
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("c.txt"));
			zip.write(new byte[1000]);
		}
		byte[] damaged = bytes.toByteArray();
		// A ZIP local file header is 30 fixed bytes, with the name length at offset 26 and the
		// extra-field length at offset 28. The index is therefore the first byte of the entry's
		// compressed data, for example 30 + 5 + 0 = 35 for "c.txt".
		damaged[30 + (damaged[26] & 0xff) + (damaged[28] & 0xff)] = (byte) 0xff; // a reserved deflate block type
		Files.write(new File(folder.getPath() + ".zip").toPath(), damaged);
		assertArrayEquals(new Object[] { false }, host.lua("return Utils.unzip('" + folder + "')"));
		// The zip is left in place when extraction fails.
		assertTrue(new File(folder.getPath() + ".zip").exists());
	}

	@Test
	public void checkAnyAppTellsWhetherAPackageIsInstalled() throws Exception {
		host.installApp("com.example.game");
		host.launch(null);
		assertArrayEquals(new Object[] { true, false },
				host.lua("return Utils.checkAnyApp('com.example.game'), Utils.checkAnyApp('com.example.none')"));
		try {
			host.lua("return Utils.checkAnyApp()");
			fail("a missing argument must raise a Lua error");
		} catch (LuaError e) {
			// checkAnyApp without its argument raises a Lua "bad argument" error instead of
			// returning false.
			assertTrue(e.getMessage().contains("bad argument"));
		}
	}

	@Test
	public void runAnyAppAndRedirectAppLaunchTheAppOrFallBackToTheUrl() throws Exception {
		host.installApp("com.example.game");
		host.launch(null);
		host.lua("Utils.runAnyApp('com.example.game', 'http://fallback.example')");
		// An installed package with a launcher activity is started through that activity.
		assertEquals("com.example.game.Main", lastSent().getComponent().getClassName());
		host.lua("Utils.runAnyApp('com.example.none', 'http://fallback.example')");
		// A package that is not installed makes runAnyApp view the fallback URL, and makes
		// redirectApp view the market URL.
		assertEquals(Uri.parse("http://fallback.example"), lastSent().getData());
		host.lua("Utils.redirectApp('com.example.game', 'market://details?id=com.example.game')");
		assertEquals("com.example.game.Main", lastSent().getComponent().getClassName());
		host.lua("Utils.redirectApp('com.example.none', 'market://details?id=com.example.none')");
		Intent market = lastSent();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.none"), market.getData());

		// an installed package with no launcher activity falls back as well
		PackageInfo service = new PackageInfo();
		service.packageName = "com.example.service";
		shadowOf(host.app.getPackageManager()).installPackage(service);
		host.lua("Utils.runAnyApp('com.example.service', 'http://fallback.example')");
		assertEquals(Uri.parse("http://fallback.example"), lastSent().getData());
		host.lua("Utils.redirectApp('com.example.service', 'market://details?id=com.example.service')");
		assertEquals(Uri.parse("market://details?id=com.example.service"), lastSent().getData());
	}

	@Test
	public void urlAndMarketFunctionsSendTheirViewIntents() throws Exception {
		host.launch(null);
		host.lua("Utils.redirectURL('http://www.example.com/page')");
		assertEquals(Uri.parse("http://www.example.com/page"), lastSent().getData());
		host.lua("Utils.redirectMarket()");
		// Both market functions take no arguments and send fixed market URIs.
		assertEquals(Uri.parse("market://search?q=ToMoKiDS"), lastSent().getData());
		host.lua("Utils.reviewMarket()");
		assertEquals(Uri.parse("market://details?id=com.norvilix.tomokidscocomenglish"), lastSent().getData());
	}

	@Test
	public void kakaolinkSendsTheAppLinkWithBothOsEntries() throws Exception {
		host.launch(null);
		assertArrayEquals(new Object[] { true }, host.lua("return Utils.kakaolink()"));
		Intent link = lastSent();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		Uri uri = link.getData();
		assertEquals("kakaolink", uri.getScheme());
		assertEquals("com.norvilix.tomokidscocomenglish", uri.getQueryParameter("appid"));
		assertEquals("1.0", uri.getQueryParameter("appver"));
		assertEquals("http://tinyurl.com/tomokids", uri.getQueryParameter("url"));
		String metaInfo = uri.getQueryParameter("metainfo");
		assertTrue(metaInfo, metaInfo.contains("\"os\":\"android\"") && metaInfo.contains("\"os\":\"ios\""));
	}
}
