/*
 * Resolves font names to Typefaces, looking first for a .ttf in the app's fonts directory and then
 * among the root asset files. Found faces are cached in a static map shared by every instance;
 * names found nowhere yield Typeface.DEFAULT. fontNames is a fixed list whose positions serve as
 * font indices.
 */
package com.welbelix.lib;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.welbelix.gifmaker.UIApplication;

import java.io.IOException;
import java.util.HashMap;

public class FontManager {

	static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();
	String[] fontNames = { "", "zhankukuaile", "cangeryuyang", "siyuansong",
			"pangmenzhengdao", "aazhijiaodai", "fangzhengfensitianxia",
			"ruizizhenyan", "tengxun", "buding" };

	static FontManager _instance = null;

	public static FontManager sharedManager() {
		if (_instance == null) {
			_instance = new FontManager();
		}
		return _instance;
	}

	/**
	 * Lists only the asset root and compares against the trimmed name; an IOException counts as
	 * not found.
	 */
	private boolean isAssetFileExists(String name) {
		AssetManager am = UIApplication.getApp().getAssets();
		try {
			String[] paths = am.list("");
			for (int i = 0; i < paths.length; i++) {
				if (paths[i].equals(name.trim())) {
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Typeface typeFaceWithName(String fontName) {
		if (fontName == null || fontName.length() == 0)
			return Typeface.DEFAULT;

		// Cache hits skip the file checks. Only non-null faces are cached, and a font that is not
		// found is looked up again on each call.
		if (fonts.containsKey(fontName)) {
			return fonts.get(fontName);
		} else {
			if (FileHelper.fileExistAt(UIApplication.getApp().appPath()
					+ "fonts/" + fontName + ".ttf")) {
				Typeface typeFace = Typeface.createFromFile(UIApplication
						.getApp().appPath() + "fonts/" + fontName + ".ttf");
				if (typeFace != null)
					fonts.put(fontName, typeFace);
				return typeFace;
			} else if (isAssetFileExists(fontName + ".ttf")) {
				Typeface typeFace = Typeface.createFromAsset(UIApplication
						.getApp().getAssets(), fontName + ".ttf");
				if (typeFace != null)
					fonts.put(fontName, typeFace);
				return typeFace;
			} else
				return Typeface.DEFAULT;
		}
	}

	public boolean isTypeFaceInstalled(String fontName) {
		// An empty name counts as installed, matching typeFaceWithName's DEFAULT for it.
		if (fontName == null || fontName.length() == 0)
			return true;

		if (FileHelper.fileExistAt(UIApplication.getApp().appPath() + "fonts/"
				+ fontName + ".ttf")) {
			return true;
		} else if (isAssetFileExists(fontName + ".ttf")) {
			return true;
		} else
			return false;
	}

	public String[] fontList() {
		return fontNames;
	}

	/**
	 * Case-insensitive match; a null or unknown name gives 0, the first entry.
	 */
	public int fontIndexWithName(String fontName) {
		if (fontName == null)
			return 0;
		for (int i = 0; i < fontNames.length; i++) {
			if (fontNames[i].equalsIgnoreCase(fontName))
				return i;
		}
		return 0;
	}

}
