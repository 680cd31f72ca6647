/*
 * Loads the keyboard's language and layout configuration from XML resources and caches it in
 * static state shared across the app. initialize must run first: it reads the settings defaults
 * and custom codes, then builds the language list from this package's language_ XML files and from
 * other installed packs that pass the package checks. Layouts are parsed lazily. The getters call
 * getLayouts, which reads a language's XML through loadLayouts and caches the result per language
 * and per orientation. While parsing, the static shift flag set by parseKeyboard decides whether
 * later key, key-event, dead-key and compose tags go to the normal or the shift keyboard.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Xml;

import com.oblaren.gbime.alph.alphabet.Alphabet26Keyboard;
import com.oblaren.gbime.alph.alphabet.Alphabet9Keyboard;
import com.oblaren.gbime.alph.alphabet.Alphabet26Layout;
import com.oblaren.gbime.alph.alphabet.AlphabetEditKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetInfo;
import com.oblaren.gbime.alph.alphabet.AlphabetInputMethod;
import com.oblaren.gbime.alph.alphabet.AlphabetKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetNumberKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetPhoneKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetSymbol26Keyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetSymbolCustomKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetSymbolKeyboard;
import com.oblaren.gbime.alph.alphabet.InputMethodLayouts;
import com.oblaren.gbime.alph.alphabet.LanguageLayoutCache;
import com.oblaren.gbime.alph.alphabet.NineKeyLayout;
import com.oblaren.gbime.alph.alphabet.NumberAlphabet;
import com.oblaren.gbime.alph.alphabet.PhoneLayout;
import com.oblaren.gbime.alph.alphabet.SymbolLayout;
import com.oblaren.gbime.alph.alphabet.SymbolLayoutBase;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.fa.settings.SettingsDefault;
import com.oblaren.gbime.alph.handwrite.HandWriteInputMethod;
import com.oblaren.gbime.alph.handwrite.HandwriteKeyboard;
import com.oblaren.gbime.alph.dict.LanguagePackChecker;
import com.oblaren.gbime.engine.CharClassifier;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 从language包中解析xml文件，并将这些信息缓存起来
 */
public class InputMethodConfigLoader {

	private static String logTag = "XMLFactory";

	// 上下文
	private static Context context;

	/**
	 * Each of these three is replaced by a new instance on every call to its create method and
	 * keeps only the latest one.
	 */
	public static AlphabetKeyboard keyboard;
	public static AlphabetEditKeyboard editKeyboard;
	public static AlphabetSymbolCustomKeyboard symbolCustomKeyboard;

	// 支持的语言
	private static ArrayList languages;

	// language 的布局缓存
	private static HashMap layoutCache;

	/**
	 * These are the loader context's resources, so icons and integer key codes read while parsing
	 * always resolve here, even for another package's language.
	 */
	private static Resources resources;

	/**
	 * Holds the shift attribute of the keyboard tag parsed last, or null. Any value other than
	 * "false" sends later key, key-event, dead-key and compose tags to the shift keyboard.
	 */
	static String shift = null;

	
	/**
	 * Returns the context used to read a language's resources. A language with no package name
	 * uses the loader's own context. Otherwise a package context is created once and stored on the
	 * info for later calls. If the package can't be found, the error is logged and the loader
	 * context is returned but not stored, so the next call tries again.
	 */
	public static Context getLanguageContext(AlphabetInfo baseInfo) {

		Context langContext = context;

		String packageName = baseInfo.getPackageName();

		if (packageName != null) {
			if (baseInfo.getPackageContext() == null) {
				try {
					langContext = context.createPackageContext(packageName,
							Context.CONTEXT_IGNORE_SECURITY
									| Context.CONTEXT_INCLUDE_CODE);
					baseInfo.setPackageContext(langContext);
				} catch (PackageManager.NameNotFoundException e) {

					Logger.logError(logTag, "ERROR", e);
				}
			} else {
				langContext = baseInfo.getPackageContext();
			}
		}
		return langContext;
	}

	
	/** 解析xml文件 */
	private static AlphabetInputMethod parseKeyboard(Context context,
			XmlResourceParser parser, AlphabetInfo info, Class parentClass,
			Class defaultClass) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		// Builds one layout and its keyboard from the attributes of the current tag, using
		// reflection. The class attributes override the given defaults, and both classes are
		// instantiated. When there is no parser, every attribute keeps its default and shift is
		// cleared. A keyboard with no xml attribute is built from the loader context with resource
		// 0, not from the language context.
		int res = 0;
		boolean rightleft = false;
		String keyboardClass = null;
		String inputMethodClass = null;
		String kbName = null;
		// The shift flag is reset before any attributes are read, so a tag without a shift
		// attribute, or a null parser, turns off shift routing for the tags that follow.
		shift = null;
		String tagName;
		if (parser != null) {
			AttributeSet attrs = Xml.asAttributeSet(parser);
			int count = attrs.getAttributeCount();
			for (int i = 0; i < count; i++) {
				String key = attrs.getAttributeName(i);

				if (key.equals("xml")) {
					res = attrs.getAttributeResourceValue(i, 0);
				} else if (key.equals("shift")) {
					shift = attrs.getAttributeValue(i);
				} else if (key.equals("inputmethod-class")) {
					inputMethodClass = attrs.getAttributeValue(i);
				} else if (key.equals("keyboard-class")) {
					keyboardClass = attrs.getAttributeValue(i);
				} else if (key.equals("name")) {
					kbName = attrs.getAttributeValue(i);
				} else if (key.equals("is-right-left")) {
					rightleft = attrs.getAttributeBooleanValue(i, rightleft);
				}
			}
			tagName = parser.getName();
			// Names a 26-key keyboard from its tag when no name attribute exists. For example,
			// "keyboard-26-qwerty" has length 17, which is more than 11, so the name becomes
			// substring(12), which is "qwerty". A bare "keyboard-26" takes the default string
			// resource instead.
			if ((kbName == null) && tagName.startsWith("keyboard-26")) {
				int len = "keyboard-26".length();
				if (tagName.length() > len) {
					// 如果有扩展名的26键键盘就使用扩展名为名字
					kbName = tagName.substring(len + 1);
				} else {
					// 否则就使用26键默认的名字
					kbName = resources.getString(R.string.name_alph_26_keyboard);
				}
			}
		} else {
			inputMethodClass = null;
			keyboardClass = null;
			kbName = null;
		}

		Class pkClass = inputMethodClass == null ? parentClass : Class
				.forName(inputMethodClass);

		AlphabetInputMethod inputMethod = (AlphabetInputMethod) pkClass
				.newInstance();
		pkClass = keyboardClass == null ? defaultClass : Class
				.forName(keyboardClass);
		Class[] types = new Class[] { Context.class, int.class };
		Constructor constructor = pkClass.getConstructor(types);

		AlphabetKeyboard keyboardInstance = (AlphabetKeyboard) constructor
				.newInstance(new Object[] { res == 0 ? InputMethodConfigLoader.context
						: context, res });

		if (kbName != null) {
			keyboardInstance.setName(kbName);
		}
		keyboardInstance.setRightLeft(rightleft);
		inputMethod.setBaseInfo(info);

		// A shift value other than "false" stores the keyboard only as the shift keyboard and
		// leaves the main keyboard unset. loadLayouts relies on this to attach the shift keyboard
		// to the layout before it.
		if (shift != null && !shift.equals("false")) {
			inputMethod.setKeyBoardShift(keyboardInstance);
		} else {
			inputMethod.setKeyBoard(keyboardInstance);
		}

		return inputMethod;

	}

	
	/** 从xml资源文件中解析资源信息 */
	private static AlphabetInfo loadLanguage(Context context, int id) {
		
		// Returns the info from the first language tag in the file, with its XML id recorded, or
		// null if the document ends first or parsing throws. The finally block closes the parser
		// even on the early returns.
		Resources res = context.getResources();

		XmlResourceParser parser = res.getXml(id);
		AlphabetInfo baseInfo = null;
		
		try {
			while (true) {
				int event = parser.next();

				if (event == XmlPullParser.END_DOCUMENT) {
					return baseInfo;
				}

				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("language")) {
						baseInfo = parseLanguage(context, parser);
						baseInfo.setXmlId(id);
						return baseInfo;
					}

				}
			}
		} catch (Exception e) {
			Logger.logDebug(logTag,
					"loadInputMethodBaseInfoFromXML--Parse error:" + e);
			e.printStackTrace();
		} finally {
			parser.close();
		}
		return baseInfo;
	}

	
	/**
	 * Reads a language tag's attributes into a new AlphabetInfo. Missing attributes keep these
	 * defaults: id and dict 0, names null, space mode and upper/lower on, right-to-left off. The
	 * id attribute is a resource reference, resolved to an integer through the given context.
	 */
	private static AlphabetInfo parseLanguage(Context context,
			XmlResourceParser parser) {
		int id = 0;
		String shortName = null;
		int dict = 0;
		String isoName = null;
		boolean spaceMode = true;
		boolean isUpperLower = true;
		boolean rightLeft = false;
		String alphClass = null;
		String fullName = null;
		AttributeSet attrs = Xml.asAttributeSet(parser);
		int count = attrs.getAttributeCount();

		for (int i = 0; i < count; i++) {
			String key = attrs.getAttributeName(i);
			if (key.equals("id")) {
				int resId = attrs.getAttributeResourceValue(i, 0);
				id = context.getResources().getInteger(resId);
			} else if (key.equals("shot-name")) {
				shortName = attrs.getAttributeValue(i);

			} else if (key.equals("full-name")) {
				fullName = attrs.getAttributeValue(i);

			} else if (key.equals("dict")) {
				dict = attrs.getAttributeResourceValue(i, 0);
			} else if (key.equals("iso-name")) {
				isoName = attrs.getAttributeValue(i);
			} else if (key.equals("space-mode")) {
				spaceMode = attrs.getAttributeBooleanValue(i, spaceMode);
			} else if (key.equals("is-upper-lower")) {
				isUpperLower = attrs.getAttributeBooleanValue(i, isUpperLower);
			} else if (key.equals("is-right-left")) {
				rightLeft = attrs.getAttributeBooleanValue(i, rightLeft);
			} else if (key.equals("alph-class")) {
				alphClass = attrs.getAttributeValue(i);
			}
		}

		AlphabetInfo baseInfo = new AlphabetInfo();

		baseInfo.setId(id);
		baseInfo.setShotName(shortName);
		baseInfo.setFullName(fullName);
		baseInfo.setDict(dict);
		baseInfo.setIsoName(isoName);
		baseInfo.setSpaceMode(spaceMode);
		baseInfo.setUpperLower(isUpperLower);
		baseInfo.setRightLeft(rightLeft);
		baseInfo.setAlphClass(alphClass);
		Logger.logInfo(logTag, "id:" + id + " name: " + shortName + " "
				+ fullName + " dict: " + dict);

		return baseInfo;

	}

	
	/** 查找已加载的语言 */
	public static AlphabetInfo findLanguage(String isoName) {
		// Scans the loaded languages in order and returns the first whose ISO name matches,
		// ignoring case, or null if none does.
		int i = 0;
		int size = languages.size();
		while (i < size) {

			AlphabetInfo info = (AlphabetInfo) languages.get(i);
			if (info.getIsoName().equalsIgnoreCase(isoName)) {
				break;
			}
			i++;

		}
		if (i < size) {

			return (AlphabetInfo) languages.get(i);
		}
		return null;
	}

	/**
	 * Appends languages from other installed packages to the list. A Chinese pack gets a fixed
	 * info built in code, with no XML read. Any other language pack must not be this package and
	 * must carry a matching signature. Its language_ files are then loaded through its own package
	 * context.
	 */
	public static void loadInstalledLanguages() {
		List<ApplicationInfo> installedAppInfos = context.getPackageManager()
				.getInstalledApplications(0);
		// New entries are collected here first and appended only after all packages are scanned,
		// so the contains check reads only the languages that were already loaded.
		ArrayList installedLanguages = new ArrayList();
		String pk;
		String me = context.getPackageName();

		for (ApplicationInfo appInfo : installedAppInfos) {
			pk = appInfo.packageName;

			if (LanguagePackChecker.isChineseLanguagePack(pk)) {
				AlphabetInfo baseInfo = new AlphabetInfo();
				baseInfo.setId(4);
				baseInfo.setShotName("zh");
				baseInfo.setFullName("中 (Chinese)");
				baseInfo.setDict(0);
				baseInfo.setIsoName("zh");
				baseInfo.setSpaceMode(false);
				baseInfo.setUpperLower(false);
				baseInfo.setRightLeft(true);
				baseInfo.setPackageName(pk);
				installedLanguages.add(baseInfo);
			} else if (LanguagePackChecker.isLanguagePack(pk) && !pk.equals(me)
					&& hasMatchingSignature(pk)) {
				Context packageContext;
				try {
					packageContext = context.createPackageContext(pk,
							Context.CONTEXT_IGNORE_SECURITY
									| Context.CONTEXT_INCLUDE_CODE);

					ArrayList packLanguages = loadLanguagesFromResources(packageContext);

					for (AlphabetInfo alphBaseInfo : (ArrayList<AlphabetInfo>) packLanguages) {
						if (languages.contains(alphBaseInfo)) {
							continue;
						}
						alphBaseInfo.setPackageName(pk);
						alphBaseInfo.setPackageContext(packageContext);
						// A pack's language is skipped when its short name matches, ignoring case,
						// one already collected in this pass. So the first package scanned wins
						// for that name, but entries already in the main list are not compared by
						// short name.
						boolean addIt = true;
						for (AlphabetInfo baseInfo : (ArrayList<AlphabetInfo>) installedLanguages) {
							if (baseInfo.getShotName().equalsIgnoreCase(
									alphBaseInfo.getShotName())) {
								addIt = false;
								break;
							}
						}
						if (addIt) {
							installedLanguages.add(alphBaseInfo);
						}
					}
				} catch (Exception e) {
					Logger.logError(logTag, "load language info error", e);
					continue;
				}
			}

		}
		languages.addAll(installedLanguages);
	}

	/**
	 * True only when the package manager reports SIGNATURE_MATCH between this package and pk.
	 */
	private static boolean hasMatchingSignature(String pk) {
		return context.getPackageManager().checkSignatures(
				context.getPackageName(), pk) == PackageManager.SIGNATURE_MATCH;
	}

	/** 加载自定义的符号集 */
	public static void loadSymbolDefaults(int symbolRes,
			AlphabetSymbolKeyboard keyboard) {
		// Reads the given symbol XML from the loader's resources. Each tag containing "-page-"
		// fills one page of the given keyboard, using parseSymbol's naming rule. Parse errors are
		// logged, and the pages read before the error stay set.
		XmlResourceParser parser = resources.getXml(symbolRes);

		try {
			while (true) {
				int event = parser.next();

				if (event == XmlPullParser.END_DOCUMENT) {
					return;
				}

				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();

					if (name.indexOf("-page-") >= 0) {
						parseSymbol(parser, keyboard, name);
					}
				}
			}
		} catch (Exception e) {
			Logger.logDebug(logTag, "loadSymbolDefaultFromXML--Parse error:"
					+ e);
			e.printStackTrace();
		} finally {
			parser.close();
		}

	}

	/**
	 * Runs once. A second call does nothing until reinitialize clears the languages. The order
	 * matters: the empty list must exist before the resource load replaces it, and
	 * loadInstalledLanguages reads that list in its contains check, so it has to come last.
	 */
	public static void initialize(Context context) {
		if (languages == null) {

			languages = new ArrayList();
			layoutCache = new HashMap();

			InputMethodConfigLoader.context = context;

			resources = context.getResources();

			// 解析默认值
			parseSettingDefaults();

			// 解析用户自定义code
			parseCustomCode();

			languages = loadLanguagesFromResources(context);

			loadInstalledLanguages();

		}
	}

	/** 解析多符号类型 */
	private static void parseSymbol(XmlResourceParser parser,
			AlphabetSymbolKeyboard keyboard, String tag) throws IOException,
			XmlPullParserException {
		// The tag name is split on "-" into type, a literal, and a 1-based page. For example,
		// "math-page-2" gives type "math", index 2 and page 1. The symbol text is the tag's body.
		// An unknown type falls back to index 0. A page part that isn't a number throws, and the
		// caller handles it.
		String symbol = parser.nextText();
		String[] parts = tag.split("-");
		String type = parts[0];
		int page = Integer.parseInt(parts[2]) - 1;

		int index = 0;

		if (type.equals("punct")) {
			index = 0;
		} else if (type.equals("face")) {
			index = 1;
		} else if (type.equals("math")) {
			index = 2;
		} else if (type.equals("other")) {
			index = 3;
		} else if (type.equals("number")) {
			index = 0;
		}

		Logger.logInfo(logTag, "symbol: " + symbol + " type: " + type
				+ " type2: " + index + " page: " + page);

		keyboard.setSymbols(index, page, symbol);
	}

	/** 解析多次点击 */
	private static void parseMultiTap(XmlResourceParser parser,
			AlphabetInputMethod inputMethod) {

		// Multi-tap characters are always added to the main keyboard, whatever the shift flag
		// says.
		AttributeSet attrs = Xml.asAttributeSet(parser);
		String key = null;
		String taps = null;
		int count = attrs.getAttributeCount();

		for (int i = 0; i < count; i++) {
			String attr = attrs.getAttributeName(i);

			if (attr.equals("key")) {
				key = attrs.getAttributeValue(i);

			} else if (attr.equals("taps")) {
				taps = attrs.getAttributeValue(i);

			}
		}
		// The key's character names it, and its taps become the key's multi-tap chars.
		if (key != null && key.length() > 0 && taps != null) {
			inputMethod.getKeyBoard().addKey(key.charAt(0), null, taps, null, null);
		}
	}

	/** The 26-key layouts (Alphabet26Layout) of the language at this index. */
	public static List getKeyboards(int langIndex) {
		return getLayouts(langIndex).alphabet26Layouts;
	}

	/** 获取9键的布局 */
	public static NineKeyLayout getNineKeyboard(int langIndex) {
		return getLayouts(langIndex).nineKeyLayout;
	}

	/** 加载输入方式的配置信息 */
	private static InputMethodLayouts loadLayouts(Context context, int id) {

		// Walks an input-method document in order and builds every layout of one language. Each
		// keyboard tag replaces inputMethod, and all later child tags (symbol pages, multi-tap,
		// range, key-event, dead-key, compose, key) apply to that layout, so child tags must
		// follow their keyboard tag. A language tag only updates the info handed to the keyboards
		// parsed after it.
		XmlResourceParser parser = context.getResources().getXml(id);

		InputMethodLayouts inputMethods = new InputMethodLayouts();
		AlphabetInfo baseInfo = null;
		AlphabetInputMethod inputMethod = null;

		try {
			while (true) {
				int event = parser.next();

				if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}

				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// 加载xml文件时，保存的信息全部 进行了缓存起来，那么在加载某语言切换时，设置的语言信息就可以
					// 直接引用这些缓存的数据进行设置
					if (name.equals("language")) {
						baseInfo = parseLanguage(context, parser);
						continue;
					}
					// Several 26-key layouts may be listed, and each is added in document order. A
					// shift variant is only merged into the layout before it and is not added to
					// the list. inputMethod keeps pointing at that previous layout, so its child
					// tags land on the previous layout's shift keyboard.
					if (name.startsWith("keyboard-26")) {
						AlphabetInputMethod parsed = parseKeyboard(context, parser, baseInfo,
								Alphabet26Layout.class, Alphabet26Keyboard.class);
						// A shift keyboard belongs to the layout declared before it.
						if (parsed.getKeyBoard() == null && inputMethod != null) {
							inputMethod.setKeyBoardShift(parsed.getKeyBoardShift());
							continue;
						}
						inputMethod = parsed;
						inputMethods.alphabet26Layouts.add(((Alphabet26Layout) inputMethod));
						continue;
					}
					if (name.equals("keyboard-9")) {
						inputMethod = parseKeyboard(context, parser, baseInfo,
								NineKeyLayout.class, Alphabet9Keyboard.class);
						inputMethods.nineKeyLayout = (NineKeyLayout) inputMethod;
						continue;
					}
					if (name.equals("keyboard-sym")) {
						inputMethod = parseKeyboard(context, parser, baseInfo,
								SymbolLayoutBase.class,
								AlphabetSymbol26Keyboard.class);
						inputMethods.symbolLayout = (SymbolLayout) inputMethod;
						continue;
					}
					if (name.equals("keyboard-num")) {
						inputMethod = parseKeyboard(context, parser, baseInfo,
								NumberAlphabet.class, AlphabetNumberKeyboard.class);
						inputMethods.numberLayout = (NumberAlphabet) inputMethod;

						continue;
					}

					// Symbol pages go to the keyboard of the most recent keyboard tag, which is
					// cast to a symbol keyboard.
					if (name.indexOf("-page-") >= 0) {
						parseSymbol(parser,
								(AlphabetSymbolKeyboard) inputMethod
										.getKeyBoard(), name);
						continue;
					}

					if (name.equals("multi-tap")) {
						parseMultiTap(parser, inputMethod);
						continue;
					}

					if (name.equals("range")) {
						parseRange(parser, inputMethod);
						continue;
					}

					if (name.equals("key-event")) {
						parseKeyEvent(parser, inputMethod);
						continue;
					}

					if (name.equals("dead-key")) {
						parseDeadKey(parser, inputMethod);
						continue;
					}

					if (name.equals("compose")) {
						parseCompose(parser, inputMethod);
						continue;
					}

					if (name.equals("key")) {
						parseKey(parser, inputMethod);
						continue;
					}

				}

			}

			// Each layout the document leaves out is built from the loader's own context with no
			// parser, so it gets the default classes, resource 0 and no shift. These calls also
			// reset the static shift flag.
			if (inputMethods.symbolLayout == null) {
				inputMethods.symbolLayout = (SymbolLayout) parseKeyboard(
						InputMethodConfigLoader.context, null, baseInfo,
						SymbolLayoutBase.class, AlphabetSymbol26Keyboard.class);
			}
			if (inputMethods.numberLayout == null) {
				inputMethods.numberLayout = (NumberAlphabet) parseKeyboard(
						InputMethodConfigLoader.context, null, baseInfo,
						NumberAlphabet.class, AlphabetNumberKeyboard.class);
			}
			if (inputMethods.handwriteInputMethod == null) {
				inputMethods.handwriteInputMethod = (HandWriteInputMethod) parseKeyboard(
						InputMethodConfigLoader.context, null, baseInfo,
						HandWriteInputMethod.class, HandwriteKeyboard.class);
			}
			if (inputMethods.phoneLayout == null) {
				inputMethods.phoneLayout = (PhoneLayout) parseKeyboard(
						InputMethodConfigLoader.context, null, baseInfo,
						PhoneLayout.class, AlphabetPhoneKeyboard.class);
			}
			// The 26-key keyboards are initialised once their key-event and key tags are read.
			for (Object layout : inputMethods.alphabet26Layouts) {
				((Alphabet26Layout) layout).getKeyBoard().init();
				if (((Alphabet26Layout) layout).getKeyBoardShift() != null) {
					((Alphabet26Layout) layout).getKeyBoardShift().init();
				}
			}
			// No default is built for the nine-key layout, so each input-method document needs a
			// keyboard-9 tag. Any exception up to here is logged, and the partly filled layouts
			// are still returned and cached by getLayouts.
			inputMethods.nineKeyLayout.getKeyBoard().init();
			inputMethods.symbolLayout.getKeyBoard().init();
			inputMethods.numberLayout.getKeyBoard().init();
			inputMethods.phoneLayout.getKeyBoard().init();
			inputMethods.handwriteInputMethod.getKeyBoard().init();
			return inputMethods;

		} catch (Exception e) {
			Logger.logDebug(logTag,
					"loadInputMethodFromXML--Parse error:" + e);
			e.printStackTrace();
		} finally {
			parser.close();
		}

		return inputMethods;

	}

	/** 加载语言集 */
	private static ArrayList loadLanguagesFromResources(Context context) {

		// Finds language files by reflection over the public fields of an R.xml class and keeps
		// the names that start with "language_". For another package, its R$xml class is loaded
		// through that package's class loader. If the load fails, this package's R.xml field names
		// are looked up in the other package's resources instead.
		ArrayList loadedLanguages = new ArrayList();

		Field[] fields;
		Class xmlClass = R.xml.class;

		if (context != InputMethodConfigLoader.context) {
			ClassLoader loader = context.getClassLoader();
			try {
				String name = context.getPackageName() + ".R$xml";
				xmlClass = loader.loadClass(name);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		fields = xmlClass.getFields();
		Resources res = context.getResources();
		for (Field field : fields) {
			String name = field.getName();
			if (field.getName().startsWith("language_")) {
				// Each language_ file adds its first language tag. A file with none, or one that
				// fails to parse, adds nothing.
				AlphabetInfo baseInfo = loadLanguage(
						context,
						res.getIdentifier(name, "xml", context.getPackageName()));

				if (baseInfo != null) {
					loadedLanguages.add(baseInfo);
				}
			}
		}
		return loadedLanguages;

	}

	
	/**
	 * Sets the languages to null so that initialize builds everything again with the stored
	 * context. That also creates a new layout cache, which discards every cached layout.
	 */
	public static final void reinitialize() {

		Logger.logInfo(logTag, "reinit");
		languages = null;
		initialize(InputMethodConfigLoader.context);

	}

	/** 解析键的事件 */
	private static void parseKeyEvent(XmlResourceParser parser,
			AlphabetInputMethod inputMethod) {

		// A type attribute is a resource reference to an integer key code. If it is missing or 0,
		// the code is 0. The event is added to the shift keyboard or the normal keyboard,
		// following the static shift flag.
		int keycode = 0;
		String ch = null;
		AttributeSet attrs = Xml.asAttributeSet(parser);
		int count = attrs.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String key = attrs.getAttributeName(i);
			if (key.equals("type")) {
				int res = attrs.getAttributeResourceValue(i, 0);
				keycode = res != 0 ? resources.getInteger(res) : 0;
			} else if (key.equals("char")) {
				ch = attrs.getAttributeValue(i);
			}
		}
		AlphabetKeyboard kd;

		if (shift != null && !shift.equals("false")) {
			kd = inputMethod.getKeyBoardShift();
		} else {
			kd = inputMethod.getKeyBoard();
		}
		kd.addKeyEvent(keycode, ch);
	}

	/** 查找语言 */
	public static boolean hasLanguage(String language) {
		// Returns false before initialize has run. Otherwise it iterates until an ISO name matches
		// the argument, ignoring case, and returns true on the first match.
		Iterator iterator;

		if (languages == null) {
			return false;
		}
		iterator = languages.iterator();

		AlphabetInfo baseInfo;
		do {
			if (!iterator.hasNext()) {
				return false;
			}
			baseInfo = (AlphabetInfo) iterator.next();

		} while (!language.equalsIgnoreCase(baseInfo.getIsoName()));

		return true;
	}

	/** 获取符号键盘 */
	public static SymbolLayout getSymbolKeyboard(int langIndex) {
		return getLayouts(langIndex).symbolLayout;
	}

	/** 获取语言集 */
	public static ArrayList getLanguages() {
		return languages;
	}

	/** 解析字符范围 */
	private static void parseRange(XmlResourceParser parser,
			AlphabetInputMethod inputMethod) {
		// An include string takes priority, and start, end and exclude are ignored when it is
		// present. Without one, a numeric range is added, and a missing start or end stays 0.
		int start = 0;
		int end = 0;
		String exclude = null;
		String includeString = null;
		AttributeSet attrs = Xml.asAttributeSet(parser);
		int count = attrs.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String key = attrs.getAttributeName(i);
			if (key.equals("start")) {
				start = attrs.getAttributeIntValue(i, 0);
			} else if (key.equals("end")) {
				end = attrs.getAttributeIntValue(i, 0);
			} else if (key.equals("exclude")) {
				exclude = attrs.getAttributeValue(i);
			} else if (key.equals("include")) {
				includeString = attrs.getAttributeValue(i);
			}
		}

		Logger.logInfo(logTag, "start: " + start + " end: " + end
				+ " exclude: " + exclude + " include: " + includeString);

		if (includeString == null) {
			inputMethod.addRange(start, end, exclude);

		} else {
			inputMethod.addRange(includeString);
		}

	}

	/**
	 * Builds the edit keyboard from the loader's own context and common resource, and keeps it in
	 * the static field.
	 */
	public static AlphabetEditKeyboard createEditKeyboard() {

		editKeyboard = new AlphabetEditKeyboard(InputMethodConfigLoader.context,
				R.xml.kb_common_editkeyboard);
		return editKeyboard;
	}

	public static NumberAlphabet getNumberKeyboard(int langIndex) {
		return getLayouts(langIndex).numberLayout;
	}

	/** 解析死键 */
	private static void parseDeadKey(XmlResourceParser parser,
			AlphabetInputMethod inputMethod) {
		String code = null;
		String shiftCode = null;
		AttributeSet attrs = Xml.asAttributeSet(parser);
		int count = attrs.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String key = attrs.getAttributeName(i);
			if (key.equals("code")) {
				code = attrs.getAttributeValue(i);
			} else if (key.equals("shift-code")) {
				shiftCode = attrs.getAttributeValue(i);
			}

		}
		// As in parseKey, a shift value other than "false" picks the shift keyboard. Only the
		// first character of code and of shift-code is used.
		Object kb = (shift != null) && !shift.equals("false") ? inputMethod
				.getKeyBoardShift() : inputMethod.getKeyBoard();
		// Dead keys exist only on 26-key keyboards and need both characters.
		if (kb instanceof Alphabet26Keyboard && code != null && shiftCode != null) {
			((Alphabet26Keyboard) kb).addDeadKey(code.charAt(0), shiftCode.charAt(0));
		}
	}

	/**
	 * Builds the custom symbol keyboard from the loader's context, and each call replaces the
	 * static reference.
	 */
	public static AlphabetSymbolCustomKeyboard createSymbolCustomKeyboard() {

		symbolCustomKeyboard = new AlphabetSymbolCustomKeyboard(
				InputMethodConfigLoader.context, R.xml.kb_symcustom_9_mini);
		return symbolCustomKeyboard;
	}

	/** 获取电话键盘 */
	public static PhoneLayout getPhoneKeyboard(int langIndex) {
		return getLayouts(langIndex).phoneLayout;
	}

	/** 解析组合键 */
	private static void parseCompose(XmlResourceParser parser,
			AlphabetInputMethod inputMethod) {
		String keys = null;
		String render = null;
		AttributeSet attrs = Xml.asAttributeSet(parser);
		int count = attrs.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String key = attrs.getAttributeName(i);
			if (key.equals("keys")) {
				keys = attrs.getAttributeValue(i);
			} else if (key.equals("render")) {
				render = attrs.getAttributeValue(i);
			}
		}
		// Only the first character of render is kept, while keys is passed whole.
		Object kb = (shift != null) && !shift.equals("false") ? inputMethod
				.getKeyBoardShift() : inputMethod.getKeyBoard();
		// Compose pairs exist only on 26-key keyboards and need both attributes.
		if (kb instanceof Alphabet26Keyboard && keys != null && render != null) {
			((Alphabet26Keyboard) kb).addCompose(keys, render.charAt(0));
		}
	}

	/**
	 * Builds the dictionary keyboard from the loader's context and keeps the latest one in the
	 * static field.
	 */
	public static AlphabetKeyboard createKeyboard() {
		keyboard = new AlphabetKeyboard(InputMethodConfigLoader.context,
				R.xml.keyboard_dict);
		return keyboard;
	}

	/** 获取手写键盘的配置 */
	public static HandWriteInputMethod getHandwriteInputMethod(int langIndex) {
		return getLayouts(langIndex).handwriteInputMethod;
	}

	private static void parseKey(XmlResourceParser parser,
			AlphabetInputMethod inputMethod) {
		// Reads one key definition. Missing attributes stay at code 0 or null. An icon attribute
		// of 0 gives no drawable. The key goes to the shift keyboard when the static flag is set
		// and not "false", and to the main keyboard otherwise.
		int code = 0;
		String label = null;
		String popupChars = null;
		Drawable icon = null;
		String text = null;
		AttributeSet attrs = Xml.asAttributeSet(parser);
		int count = attrs.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String key = attrs.getAttributeName(i);
			if (key.equals("code")) {
				code = attrs.getAttributeIntValue(i, 0);
			} else if (key.equals("label")) {
				label = attrs.getAttributeValue(i);
			} else if (key.equals("popupchars")) {
				popupChars = attrs.getAttributeValue(i);
			} else if (key.equals("text")) {
				text = attrs.getAttributeValue(i);
			} else if (key.equals("icon")) {
				int res = attrs.getAttributeResourceValue(i, 0);
				icon = res == 0 ? null : resources.getDrawable(res);
			}
		}
		AlphabetKeyboard kb;
		if (shift != null && !shift.equals("false")) {
			kb = inputMethod.getKeyBoardShift();
		} else {
			kb = inputMethod.getKeyBoard();
		}
		kb.addKey(code, label, popupChars, icon, text);
	}

	/** 通过语言集的id 获取语言信息 */
	public static AlphabetInfo getLanguageById(int id) {

		// Returns the first language with the matching id. If none matches, i ends equal to the
		// size, and the final get throws IndexOutOfBoundsException.
		int i = 0;
		while (i <languages.size()) {

			AlphabetInfo info = (AlphabetInfo) languages.get(i);
			if (info.getId() == id) {
				break;
			}
			i++;

		}

		return (AlphabetInfo) languages.get(i);
	}

	/** 解析setting 默认配置 */
	private static void parseSettingDefaults() {
		// Copies the attributes of each default_config tag into the static SettingsDefault fields.
		// Attributes that are absent leave their field unchanged. The second argument of each read
		// is the fallback passed to the attribute reader: true for most flags, false for the back,
		// up/down and test flags, and 2 for candidate-start.
		XmlResourceParser parser = resources.getXml(R.xml.default_config);
		try {
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (!name.equals("default_config")) {
						break;
					}

					AttributeSet attrs = Xml.asAttributeSet(parser);
					int count = attrs.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String key = attrs.getAttributeName(i);
						if (key.equals("enable-phone-keyboard")) {
							SettingsDefault.enablePhoneKeyboard = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-handwrite")) {
							SettingsDefault.enableHandwrite = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-multitap")) {
							SettingsDefault.enableMultitap = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-mini-number")) {
							SettingsDefault.enableMiniNumber = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-mini-symbol")) {
							SettingsDefault.enableMiniSymbol = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-popup-keypreview")) {
							SettingsDefault.enablePopupKeypreview = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-popup-candidate")) {
							SettingsDefault.enablePopupCandidate = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-popup-minikeyboard")) {
							SettingsDefault.enablePopupMinikeyboard = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-icon-scale")) {
							SettingsDefault.enableIconScale = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-swipe")) {
							SettingsDefault.enableSwipe = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-smart-punct")) {
							SettingsDefault.enableSmartPunct = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("enable-patend")) {
							SettingsDefault.enablePatend = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("always-show-inputview")) {
							SettingsDefault.alwaysShowInputview = attrs
									.getAttributeBooleanValue(i, true);
						} else if (key.equals("keyboard-type")) {
							SettingsDefault.keyboardType = attrs
									.getAttributeValue(i);
						} else if (key.equals("candidate-mode")) {
							SettingsDefault.candidateMode = attrs
									.getAttributeValue(i);
						} else if (key.equals("candidate-start")) {
							SettingsDefault.candidateStart = attrs
									.getAttributeIntValue(i, 2);
						} else if (key.equals("handle-back-as-del")) {
							SettingsDefault.handleBackAsDel = attrs
									.getAttributeBooleanValue(i, false);
						} else if (key.equals("handle-updown-as-leftright")) {
							SettingsDefault.handleUpdownAsLeftright = attrs
									.getAttributeBooleanValue(i, false);
						} else if (key.equals("is-test")) {
							SettingsDefault.isTest = attrs.getAttributeBooleanValue(i, false);
						}
					}

				}
			}
		} catch (Exception e) {
			Logger.logDebug(logTag, "parserSettingDefault--Parse error:" + e);
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}

	/** 获取输入法 */
	private static InputMethodLayouts getLayouts(int langIndex) {
		// Returns the layouts of the language at langIndex, loading them on the first request. The
		// cache key is the info's hashCode. Its LanguageLayoutCache holds portrait and landscape
		// sets separately, and each set is loaded from the language's context and XML id the first
		// time that orientation is asked for.
		InputMethodLayouts im = null;
		AlphabetInfo baseInfo = (AlphabetInfo) languages.get(langIndex);
		int id = baseInfo.getXmlId();
		int hashCode = baseInfo.hashCode();

		Context langContext = getLanguageContext(baseInfo);

		LanguageLayoutCache layout = (LanguageLayoutCache) layoutCache
				.get(hashCode);
		if (layout == null) {
			layout = new LanguageLayoutCache(baseInfo);
			layoutCache.put(hashCode, layout);
		}

		// The orientation is read from this loader's context at call time, so rotating picks the
		// other cached set.
		switch (InputMethodConfigLoader.context.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (layout.landscapeLayouts == null) {
				layout.landscapeLayouts = loadLayouts(langContext, id);

			}
			im = layout.landscapeLayouts;
			break;
		// Every orientation other than landscape, including an undefined one, uses the portrait
		// set.
		default:
			if (layout.portraitLayouts == null) {
				layout.portraitLayouts = loadLayouts(langContext, id);
			}
			im = layout.portraitLayouts;
		}

		return im;
	}

	/** 加载用户编码 */
	private static void parseCustomCode() {
		// Fills CharClassifier.customCodes from the code tags of the custom code XML. The first
		// attribute is read as the numeric code, whatever its name, and the tag's body becomes the
		// text.
		XmlResourceParser parser = resources.getXml(R.xml.custom_code);

		try {
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (!name.equals("code")) {
						break;
					}
					// 获取信息
					AttributeSet attrs = Xml.asAttributeSet(parser);
					// 获取相应的值
					int code = attrs.getAttributeIntValue(0, 0);
					String text = parser.nextText();

					// Only codes inside the text range are stored, at their offset from the first
					// code. For example, CODE_TEXT_FIRST + 2 goes to slot 2. Codes outside the
					// range are dropped without a log.
					if (code >= CharClassifier.CODE_TEXT_FIRST && code <= CharClassifier.CODE_TEXT_LAST) {

						CharClassifier.customCodes[code - CharClassifier.CODE_TEXT_FIRST] = text;
					}
				}
			}
		} catch (Exception e) {
			Logger.logDebug(logTag, "parserCustomCode--Parse error:" + e);
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}
}
