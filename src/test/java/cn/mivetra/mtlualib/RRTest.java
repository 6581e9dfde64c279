/*
 * Checks RR's lookup of strings by name: English by default, Chinese under the zh-rCN qualifier,
 * and an empty string rather than an error for an unknown name.
 */
package cn.mivetra.mtlualib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RRTest {
	/**
	 * Built anew for each test, once that test's qualifiers are in force.
	 */
	private final RR r = new RR(Robolectric.buildActivity(Activity.class).get());

	@Test
	public void englishByDefaultAndEmptyForUnknown() {
		assertEquals("Exit", r.getString("menu_exit"));
		assertEquals("Downloading...", r.getString("title_download"));
		assertEquals("", r.getString("no_such_name"));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseInChina() {
		assertEquals("退出", r.getString("menu_exit"));
		assertEquals("下载中……", r.getString("title_download"));
	}
}
