/*
 * Central place for error, info and yes/no dialogs and for the GOT designer's floating windows.
 * Dialogs go through Display.syncExec, so callers on any thread wait until they close. Their
 * parent is the registered main shell, else the active shell, else a new Shell. Floating windows
 * are kept in shells, and hideShells and showShells toggle them together, dropping disposed ones.
 * It also asks before reloading after a layer switch and opens or re-activates the single
 * safe-mode view.
 */
package info.dravedor.got.util;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.SafeModeForm;
import info.dravedor.got.ui.ConfigComposite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * GOT设计器的提示框与浮动窗口：浮动窗口登记在shells中，离开GOT透视图时隐藏，回到时再显示
 */
public class GOTMessageDialog {
	private static Logger log = Logger.getLogger(GOTMessageDialog.class);

	/** 提示框的父窗口：GOT主视图所在的窗口 */
	public static Shell shell;

	/** 设计器打开的浮动窗口 */
	public static final List<Shell> shells = new ArrayList<Shell>();

	public static void alert(String message) {
		open(MessageDialog.ERROR, "错误", message);
	}

	public static void alert(Exception e) {
		log.error(e.getMessage(), e);
		// getMessage may be null; toString then supplies the exception class name.
		alert(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public static void info(String message) {
		open(MessageDialog.INFORMATION, "提示", message);
	}

	/**
	 * @return 是否选了"是"（提示、错误框总为true）
	 */
	private static boolean open(int kind, String title, String message) {
		// A one-element array carries the result out of the lambda, which can only capture
		// effectively final locals.
		boolean[] result = new boolean[1];
		// A null message is shown as empty text.
		Display.getDefault().syncExec(() -> result[0] = MessageDialog.open(kind, getShell(), title, message == null ? "" : message, SWT.NONE));
		return result[0];
	}

	/**
	 * @return 提示框的父窗口：没有主视图时为当前活动窗口或一个新窗口
	 */
	public static Shell getShell() {
		if (shell != null && !shell.isDisposed()) {
			return shell;
		}
		Shell active = Display.getDefault().getActiveShell();
		// The fallback Shell is not opened here; it serves only as the dialog parent.
		return active != null ? active : new Shell(Display.getDefault());
	}

	public static void showShells() {
		setShellsVisible(true);
	}

	public static void hideShells() {
		setShellsVisible(false);
	}

	private static void setShellsVisible(boolean visible) {
		// Iterator removal drops disposed shells during the walk without a
		// ConcurrentModificationException.
		for (Iterator<Shell> it = shells.iterator(); it.hasNext();) {
			Shell s = it.next();
			if (s.isDisposed()) {
				it.remove();
			} else {
				s.setVisible(visible);
			}
		}
	}

	/**
	 * 以只读文本窗口显示信息
	 */
	public static void showXmlInfo(String text, String title) {
		Shell info = new Shell(getShell(), SWT.SHELL_TRIM);
		info.setText(title);
		info.setLayout(new FillLayout());
		Text content = new Text(info, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		content.setText(text);
		info.setSize(600, 400);
		// Registered so it hides and shows with the other floating windows.
		shells.add(info);
		info.open();
	}

	/**
	 * 编辑范围切换后按新的范围重新加载GOT树；有未保存的实体时先询问
	 */
	public static void showExchangeLayer() {
		boolean unsaved = false;
		// Checks each entity group for elements with saved="0"; one hit is enough to ask.
		for (String group : new String[] { "Enums", "DataTypes", "Tables", "Forms", "MenuItems", "Menus", "Reports", "Classes" }) {
			unsaved |= GotXmlDto.getInstance().currentElements(group, "saved", "0").size() > 0;
		}
		// With no unsaved entities the reload runs without asking; answering No cancels it.
		if (unsaved && !open(MessageDialog.QUESTION, "编辑范围已切换", "有未保存的节点，重新加载将放弃这些修改，是否继续？")) {
			return;
		}
		ConfigComposite.configComposite.reload();
	}

	/**
	 * 打开安全模式的错误列表；已打开时置前
	 */
	public static void showsoftView(List<Map<String, Object>> dataRef, List<Map<String, Object>> dataDB, Map<String, Object> duplicate) {
		// Only one safe-mode view is kept: while its shell is alive it is shown and forced to the
		// front, and the new data is ignored.
		if (SafeModeForm.sofeView != null && SafeModeForm.sofeView.shell != null && !SafeModeForm.sofeView.shell.isDisposed()) {
			SafeModeForm.sofeView.shell.setVisible(true);
			SafeModeForm.sofeView.shell.forceActive();
			return;
		}
		// The two lists are copied into new ArrayLists, so the caller adding or removing entries
		// does not affect the form; the maps inside are shared.
		SafeModeForm.sofeView = new SafeModeForm(getShell(), SWT.SHELL_TRIM, new ArrayList<Map<String, Object>>(dataRef),
				new ArrayList<Map<String, Object>>(dataDB), duplicate);
		SafeModeForm.sofeView.open();
	}
}
