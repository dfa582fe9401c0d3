/*
 * Builds launch metadata for Android and iOS and passes it, with fixed share text and this app's
 * package name and version, to the KakaoLink helper to open a share link. It returns true to Lua
 * when the call completes and false when anything in the block throws.
 */
package com.norvilix.corona.util;

import android.app.Activity;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.KakaoLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KakaolinkFunction implements NamedJavaFunction
{
	@Override
	public String getName() {
		return "kakaolink";
	}

	@Override
	public int invoke(LuaState L) {
		Activity app = CoronaEnvironment.getCoronaActivity();
		
		try {
			// Each map carries the keys os, installurl and executeurl, and the list is handed over
			// as the last argument of openKakaoAppLink.
			ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

			Map<String, String> metaInfoAndroid = new HashMap<String, String>();
			metaInfoAndroid.put("os", "android");
			metaInfoAndroid.put("installurl", "http://play.google.com/store/apps/details?id=com.norvilix.tomokidscocomenglish");
			metaInfoAndroid.put("executeurl", "tomokidscocomenglish://");
			metaInfoArray.add(metaInfoAndroid);

			Map<String, String> metaInfoIOS = new HashMap<String, String>();
			metaInfoIOS.put("os", "ios");
			metaInfoIOS.put("installurl", "https://itunes.apple.com/app/id675492382?l=ko&ls=1&mt=8");
			metaInfoIOS.put("executeurl", "tomokidscocomenglish://");
			metaInfoArray.add(metaInfoIOS);

			// The helper is obtained from the application context rather than the activity itself.
			KakaoLink kakaoLink = KakaoLink.getLink(app.getApplicationContext()) ;
			
			// The version name comes from this app's own package info, with flag 0 requesting no
			// extra data, and a failure of that lookup or of the share call lands in the catch and
			// yields false.
			kakaoLink.openKakaoAppLink(  app, 
					"http://tinyurl.com/tomokids", 
					"코코몽과 우리 아이 첫 영어! 알파벳에서 리딩까지!! ♥10편 무료♥",
					CoronaEnvironment.getCoronaActivity().getPackageName(), app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, 
					"[헬로코코몽과 영재영어 by ToMoKiDS]",
					"UTF-8",
					metaInfoArray
			);
	
			
			L.pushBoolean(true);
		} catch (Exception e) {
			L.pushBoolean(false);
			
		}
		
		// Lua arguments are ignored, and one boolean is always returned.
		return 1;
	}
}
