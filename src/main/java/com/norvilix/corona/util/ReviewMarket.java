/*
 * Opens the store details page for a fixed package id with a view intent, without checking what is
 * installed and ignoring any Lua arguments.
 */
package com.norvilix.corona.util;

import android.content.Intent;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class ReviewMarket implements NamedJavaFunction
{
	private final String packageName = "com.norvilix.tomokidscocomenglish";
	private final String url = "market://details?id=com.norvilix.tomokidscocomenglish";

	@Override
	public String getName() {
		return "reviewMarket";
	}
	
	@Override
	public int invoke(LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
		//-- Market 상에서 특정 화면 열기 --> Review 로 바로 가기
		Intent i = new Intent(Intent.ACTION_VIEW);
        // The market scheme is handled by the store app rather than a browser.
        Uri u = Uri.parse(url);
        i.setData(u);
        activity.startActivity(i);
		
		// No values are returned to Lua.
		return 0;
	}
	
}
