/*
 * Loads SWT images from the classpath, under the icons/ or images/ folder, from a path relative to
 * that folder. The get*InputStream methods strip a leading slash, because
 * ClassLoader.getResourceAsStream expects a path with no leading slash. getIcon and getImage wrap
 * the stream in an Image; any failure is logged as a warning and null is returned.
 */
package dravedor.gdt.designer.utils;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class Images {

	private static Logger log = Logger.getLogger(Images.class);

	/**
	 * A missing resource gives a null stream, and then the Image constructor fails. A null path
	 * throws inside getIconInputStream. In both cases the error is caught here, and the result is
	 * null.
	 */
	public static Image getIcon(String relativePath) {

		try {
			return new Image(Display.getDefault(),
					getIconInputStream(relativePath));
		} catch (Exception e) {
			log.warn(String.format("加载图标【%s】错误", relativePath), e);
			return null;
		}
	}

	/**
	 * For example, "/tree/folder.gif" becomes the resource "icons/tree/folder.gif".
	 */
	public static InputStream getIconInputStream(String relativePath) {
		try {
			if (relativePath.startsWith("/")) {
				relativePath = relativePath.substring(1);
			}
			return Images.class.getClassLoader().getResourceAsStream(
					"icons/" + relativePath);
		} catch (Exception e) {
			throw new RuntimeException(String.format("获取图标输入流异常：%s",
					relativePath), e);
		}
	}

	/**
	 * Uses Display.getCurrent, which is null on a thread that has no display. The Image
	 * constructor then fails and the method returns null, unlike getIcon, which uses
	 * Display.getDefault.
	 */
	public static Image getImage(String relativePath) {

		try {
			return new Image(Display.getCurrent(),
					getImageInputStream(relativePath));
		} catch (Exception e) {
			log.warn(String.format("加载图片【%s】错误", relativePath), e);
			return null;
		}
	}

	public static InputStream getImageInputStream(String relativePath) {
		try {
			if (relativePath.startsWith("/")) {
				relativePath = relativePath.substring(1);
			}
			return Images.class.getClassLoader().getResourceAsStream(
					"images/" + relativePath);
		} catch (Exception e) {
			throw new RuntimeException(String.format("获取图片输入流异常：%s",
					relativePath), e);
		}
	}

}
