/*
 * Measures text in pixels for a given SWT font and cuts text to fit a pixel width. Both methods
 * create a temporary Shell and Label, measure, and dispose them before returning.
 */
package info.dravedor.got.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FontTool {
	private static FontTool instance;

	private FontTool() {

	}

	public static FontTool getInstance() {
		if (null == instance) {
			// Double-checked lazy creation of the single instance, locking on Object.class.
			synchronized (Object.class) {
				if (null == instance) {
					instance = new FontTool();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the label's preferred width in pixels for the text in that font.
	 */
	public int getWidth(String t, Font font) {
		Shell shell = new Shell();
		Label Label = new Label(shell, SWT.NONE);
		Label.setFont(font);
		Label.setText(t);
		Point y = Label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Label.dispose();
		shell.dispose();
		return y.x;
	}

	public String getSubString(String t, Font font, int wide) {
		Shell shell = new Shell();
		Label Label = new Label(shell, SWT.NONE);
		// Drops the first and last characters, so t must have at least two characters or substring
		// throws.
		t = t.substring(1, t.length() - 1);
		String tmp = "【...】";
		int l = this.getWidth(tmp, font);
		// The width of the marker 【...】 is reserved first, leaving max pixels for the kept
		// characters.
		int gt = wide - l;
		int max = gt;
		String t1 = "";
		Label.setFont(font);
		Label.setText(t);
		GC gc = new GC(Label);
		int width = 0;
		// For example, wide 100 and a marker 30 wide give max 70; with 12-pixel characters, abcdef
		// stops at f (72 > 70), keeping abcde.
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			width += gc.getAdvanceWidth(c);
			if (width > max) {
				break;
			}
			t1 = t1 + c;
		}
		// The marker is added whenever anything was kept, even if the whole text fit; if nothing
		// fit, an empty string is returned.
		if (t1.length() > 0) {
			t1 = "【" + t1 + "..." + "】";
		}
		gc.dispose();
		Label.dispose();
		shell.dispose();
		return t1;
	}
}
