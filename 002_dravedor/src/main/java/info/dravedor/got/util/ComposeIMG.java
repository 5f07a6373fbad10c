/*
 * Returns one cached Image per name, loading name.png through Images.getIconInputStream, or
 * drawing a placeholder when that stream is null or fails. The cache is a static map, and
 * drawImgDef is synchronized around it.
 */
package info.dravedor.got.util;

import dravedor.gdt.designer.utils.Images;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * 树节点图标：取icons/&lt;名称&gt;.png，没有该图标时画一个带首字母的缺省图标；同名图标只加载一次
 */
public class ComposeIMG {
	private static final Map<String, Image> images = new HashMap<String, Image>();

	public static synchronized Image drawImgDef(String name) {
		Image image = images.get(name);
		// A disposed cached image counts as missing and is replaced.
		if (image != null && !image.isDisposed()) {
			return image;
		}
		try (InputStream in = Images.getIconInputStream(name + ".png")) {
			image = in != null ? new Image(Display.getDefault(), in) : draw(name);
		} catch (IOException | RuntimeException e) {
			image = draw(name);
		}
		images.put(name, image);
		return image;
	}

	/**
	 * 16x16的圆角方块，颜色由名称决定，中间写名称的首字母
	 */
	private static Image draw(String name) {
		Display display = Display.getDefault();
		Image image = new Image(display, 16, 16);
		GC gc = new GC(image);
		int hash = name.hashCode();
		// Each channel takes seven bits of the name's hash plus 64, staying within 64..191;
		// example: hash 0x00010203 gives RGB 67, 66, 65.
		Color color = new Color(display, 64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f));
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(0, 0, 16, 16);
		gc.setBackground(color);
		gc.fillRoundRectangle(1, 1, 14, 14, 4, 4);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		String letter = name.isEmpty() ? "?" : name.substring(0, 1);
		int width = gc.textExtent(letter).x;
		// The letter is centred horizontally; the Color is disposed afterwards because the image
		// keeps only pixels.
		gc.drawText(letter, (16 - width) / 2, 1, true);
		gc.dispose();
		color.dispose();
		return image;
	}
}
