package com.norvilix.tomokidscocomenglish;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
