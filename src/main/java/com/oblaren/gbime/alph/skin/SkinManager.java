/*
 * Holds, in static fields, the resources of the current skin and of the app itself. init stores
 * the context, loadSkin picks the skin package chosen in Settings, and the getters look up a
 * resource by name in the skin first and in the app second. scanSkins lists the installed skin
 * packages as parallel name and value lists for choosing a skin, and sendUpdate posts messages to
 * the shared handler. init must run before loadSkin or scanSkins, and loadSkin must run before any
 * lookup.
 */
package com.oblaren.gbime.alph.skin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.oblaren.gbime.alph.SkinListener;
import com.oblaren.gbime.alph.fa.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 换肤管理器.
 */
public final class SkinManager {
	public static Context context;
	
	private static String appPackage;
	private static Resources appResources;
	
	private static String skinPackage;
	private static Resources skinResources;
	static SkinListener listener;
	/**
	 * Kept parallel to skinValues, so index i in each list describes the same skin.
	 */
	private static ArrayList skinNames = new ArrayList();
	private static ArrayList skinValues = new ArrayList();
	
	/**
	 * 创建一个Handler来响应相关消息.
	 */
	public static Handler handler = new SkinHandler();
    
	/**
	 * Any failure, including a name with no id or null resources, returns null instead of
	 * throwing.
	 */
	public static Drawable loadDrawable(Resources res, String packageName, String name) {
		Drawable d = null;
        	
		try {
			int id = res.getIdentifier(name, "drawable", packageName);
			d = res.getDrawable(id);
		} catch (Exception e) {
			if (!name.endsWith("_blk") && name.lastIndexOf('_') > 0) {
			}
		}
    	
		return d;
	}
    
	public static Drawable getDrawable(String name) {
		Drawable d = SkinManager.loadDrawable(skinResources, skinPackage, name);
		// Falls back to the app's own drawable when the skin lacks one.
		return d != null ? d : SkinManager.loadDrawable(appResources, appPackage, name);
	}
        
    public static void loadSkin() {
    	String skinPackage = Settings.getSkinType();
		Context context = SkinManager.context;
        	
		// Load application context and resources.
		SkinManager.appResources = context.getResources();
		SkinManager.appPackage = context.getPackageName();
        	
		// The value "default" means the app's own resources serve as the skin.
		if (skinPackage.equals("default")) {
			// Use application package name and resources.
			SkinManager.skinPackage = SkinManager.appPackage;
			SkinManager.skinResources = SkinManager.appResources;
		} else {
			try {
				// Load skin resources of given package name.
				Context skinContext = context.createPackageContext(skinPackage, Context.CONTEXT_IGNORE_SECURITY);
				SkinManager.skinPackage = skinContext.getPackageName();
				SkinManager.skinResources = skinContext.getResources();
			} catch (Exception e) {
				// Error loading skin resources.
				// Fall back to default.
				SkinManager.skinPackage = null;
				SkinManager.skinResources = SkinManager.appResources;
			}
		}
    }    
        
	public static void init(Context context) {
		// Only the first context is kept, and later calls are ignored.
		if (SkinManager.context == null) {
			SkinManager.context = context;
		}
	}

	public static void setListener(SkinListener listener) {
		SkinManager.listener = listener;
	}

	public static int getColor(String name) {
		try {
			int id = skinResources.getIdentifier(name, "color", skinPackage);
			return skinResources.getColor(id);
		} catch (Exception ex) {
			// On any skin failure the app's color is used; if the app lacks that color too, the
			// exception escapes.
			int id = appResources.getIdentifier(name, "color", appPackage);
			return appResources.getColor(id);
		}
	}

	public static void scanSkins() {
		Context context = SkinManager.context;
		ArrayList skinNames = SkinManager.skinNames;
		ArrayList skinValues = SkinManager.skinValues;
		
		skinNames.clear();
		skinValues.clear();
		
		// The default entry is always first, at index 0.
		skinNames.add(context.getString(R.string.default_skin_name));
		skinValues.add("default");
		
		PackageManager manager = context.getPackageManager();
		List<PackageInfo> packages = manager.getInstalledPackages(0);
		for (int i = 0, n = packages.size(); i < n; i++) {
			PackageInfo pkg = packages.get(i);
			// Only packages whose name contains this marker count as skins.
			if (!pkg.packageName.contains("oblaren.gbime.alph.skins.")) {
				continue;
			}
			
			try {
				Context appContext = context.createPackageContext(pkg.packageName, Context.CONTEXT_IGNORE_SECURITY);
				Resources res = appContext.getResources();
				int stringId = res.getIdentifier("SkinEntries", "string", appContext.getPackageName());
				// The name is added before the value, and if the name cannot be read neither is
				// added, so the two lists stay aligned.
				skinNames.add(res.getString(stringId));
				
				stringId = res.getIdentifier("SkinEntryValues", "string", appContext.getPackageName());
				// The value stored is the package name itself, the form loadSkin loads as a skin
				// package.
				skinValues.add(pkg.packageName);
			} catch (Exception ignored) {
				continue;
			}
		}
	}

	public static int getInteger(String name) {
		try {
			int id = skinResources.getIdentifier(name, "integer", skinPackage);
			return skinResources.getInteger(id);
		} catch (Exception ex) {
			// Uses the same fallback as getColor.
			int id = appResources.getIdentifier(name, "integer", appPackage);
			return appResources.getInteger(id);
		}
	}

	public static CharSequence[] getSkinNames() {
		String[] tmp = new String[skinNames.size()];
		return (CharSequence[]) skinNames.toArray(tmp);
	}
	
	public static String[] getSkinValues() {
		String[] tmp = new String[skinValues.size()];
		return (String[]) skinValues.toArray(tmp);
	}
	
	public static void sendUpdate() {
		Handler handler = SkinManager.handler;
		// Message 51 is sent now, and message 50 is sent one second later.
		handler.sendMessage(handler.obtainMessage(51));
		handler.sendMessageDelayed(handler.obtainMessage(50), 1000L);
	}
}
