/*
 * Translates interface text by using it as a key in the ML resource bundle for the default locale;
 * when the bundle or the key is missing, the text is returned unchanged.
 */
package dravedor.gdt.designer.core.toolsgot;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 界面文字的多语言转换：按当前语言查资源包dravedor/gdt/designer/core/toolsgot/ML*.properties，查不到时用中文原文
 */
public final class ML {

	private static final String BUNDLE_NAME = "dravedor.gdt.designer.core.toolsgot.ML";

	private ML() {
	}

	public static String convert(String text) {
		try {
			// ResourceBundle caches loaded bundles, so the lookup is not repeated on every call.
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
			return bundle.containsKey(text) ? bundle.getString(text) : text;
		} catch (MissingResourceException e) {
			return text;
		}
	}
}
