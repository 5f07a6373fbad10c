/*
 * Lets the designer run in tests without Eclipse. It creates a fresh working directory, starts
 * OSGi and the GOT plugin, opens the main view in a plain Shell and loads the GOT tree. Dialogs
 * block the caller in their own event loop. So handle() registers callbacks by window title, and a
 * self-rescheduling Display timer checks the open shells every 100 ms. waitFor pumps events until
 * a condition holds. The handler map and the messages list are static and never cleared, so they
 * are shared by every test in the JVM. Handlers must be registered before the call that opens
 * their dialog.
 */
package info.dravedor.got;

import static org.junit.Assert.fail;

import dravedor.gdt.designer.plugin.GOTPlugin;

import got.actions.MainViewGreatBear;

import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.ui.ConfigComposite;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;

/**
 * 测试中代替Eclipse的部分：工启目录（conf/environment.cfg + Project/Server/DravedorERP为ERP示例web应用）、OSGi框架与插件的启动、
 * 主视图，以及在对话框的事件循环中操作对话框
 */
public class GotTestSupport {
	/** 等待界面的上限（毫秒） */
	public static final long TIMEOUT = 180000;

	/** 出现过的提示框的文字 */
	public static final List<String> messages = new ArrayList<String>();

	/**
	 * Keyed by an exact title or by a prefix ending in *. A second registration with the same key
	 * replaces the earlier handler.
	 */
	private static final Map<String, Consumer<Shell>> handlers = new HashMap<String, Consumer<Shell>>();

	/**
	 * @return 新的工启目录：ERP示例web应用的副本
	 */
	public static File newDravedorDir(String name) throws IOException {
		// The path is relative to the working directory, and nanoTime keeps each created directory
		// distinct.
		File dir = new File("target/got-test/" + name + "-" + System.nanoTime()).getAbsoluteFile();
		FileUtils.copyDirectory(sampleWebapp(), new File(dir, "Project/Server/DravedorERP"));
		FileUtils.copyFileToDirectory(new File("../003_designer/src/test/resources/dravedor/conf/environment.cfg"), new File(dir, "conf"));
		return dir;
	}

	/**
	 * @return ERP示例web应用
	 */
	public static File sampleWebapp() {
		// The system property dravedor.webapp overrides the default path to the sample web app.
		return new File(System.getProperty("dravedor.webapp", "../005_erp/src/main/webapp"));
	}

	/**
	 * 启动OSGi框架（安装目录为&lt;工启目录&gt;/eclipse）和GOT插件
	 */
	public static void startPlugin(File dravedorDir) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		// All three OSGi areas sit under the given directory, so each run starts from its own
		// configuration and workspace.
		properties.put("osgi.install.area", new File(dravedorDir, "eclipse").toURI().toString());
		properties.put("osgi.configuration.area", new File(dravedorDir, "eclipse/configuration").toURI().toString());
		properties.put("osgi.instance.area", new File(dravedorDir, "workspace").toURI().toString());
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		InternalPlatform.getDefault().start(context);
		new GOTPlugin().start(context);
	}

	/**
	 * 打开GOT主视图
	 */
	public static Shell openMainView() {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		// The main view's control is created directly in this Shell, without a workbench page.
		new MainViewGreatBear().createPartControl(shell);
		shell.setSize(1000, 700);
		shell.open();
		return shell;
	}

	/**
	 * 启动设计器并以该层加载GOT树（在编辑范围对话框中选择层和第一个用户）
	 */
	public static void loadGot(String layer) {
		handle("编辑范围", shell -> {
			List<Combo> combos = find(shell, Combo.class);
			// Combo 0 is the layer. setText sends no Selection event, so one is fired by hand to
			// let dependent controls update. Combo 3 gets its first entry when it is still empty.
			combos.get(0).setText(layer);
			combos.get(0).notifyListeners(SWT.Selection, new Event());
			if (combos.get(3).getText().isEmpty()) {
				combos.get(3).select(0);
			}
			click(shell, "确定");
		});
		// Loading ends when the restart button is enabled again and at least one tree UI is
		// registered. It relies on ConfigComposite.configComposite having been set by the calls
		// made before it.
		ConfigComposite.configComposite.start();
		waitFor(() -> ConfigComposite.configComposite.button_restart.isEnabled() && !FormDataSyn.treeUis.isEmpty());
	}

	/**
	 * 在任何事件循环（包括对话框的）中，标题为title（title为"前缀*"时以前缀开头）的窗口出现时交给handler
	 */
	public static void handle(String title, Consumer<Shell> handler) {
		handlers.put(title, handler);
		// Only the first registration starts the timer. Later ones just add to the map, which the
		// single poller looks up on every tick.
		if (handlers.size() == 1) {
			Display display = Display.getDefault();
			display.timerExec(100, new Runnable() {
				public void run() {
					// 先排好下一次检查：处理中打开的对话框（自己的事件循环）里也要检查
					display.timerExec(100, this);
					for (Shell shell : display.getShells()) {
						// Hidden or disposed shells are skipped.
						Consumer<Shell> h = shell.isDisposed() || !shell.isVisible() ? null : handler(shell.getText());
						// 窗口打开后的下一次检查才处理，此时open()已返回、进入了窗口的事件循环
						if (h != null && shell.getData("seen") != null) {
							h.accept(shell);
						} else if (h != null) {
							// On the first sighting the shell is only marked, so a handler can run
							// no earlier than the next tick.
							shell.setData("seen", Boolean.TRUE);
						}
					}
				}
			});
		}
	}

	/**
	 * @return 标题为title的窗口的处理，或登记为"前缀*"且title以该前缀开头的处理
	 */
	private static Consumer<Shell> handler(String title) {
		// An exact match wins. Otherwise the first prefix entry that matches is used, in HashMap
		// order. For example, a key ending in * such as entityId:* matches any title that starts
		// with entityId:.
		Consumer<Shell> handler = handlers.get(title);
		for (Map.Entry<String, Consumer<Shell>> entry : handlers.entrySet()) {
			String key = entry.getKey();
			if (handler == null && key.endsWith("*") && title.startsWith(key.substring(0, key.length() - 1))) {
				handler = entry.getValue();
			}
		}
		return handler;
	}

	/**
	 * 记下提示框、错误框的文字并关闭
	 */
	public static void closeMessages() {
		// Both keys are exact titles, so only windows titled exactly 提示 or 错误 are recorded and
		// closed.
		handle("提示", GotTestSupport::closeMessage);
		handle("错误", GotTestSupport::closeMessage);
	}

	public static void closeMessage(Shell shell) {
		// The texts of all labels are joined with no separator.
		StringBuilder text = new StringBuilder();
		for (Label label : find(shell, Label.class)) {
			text.append(label.getText());
		}
		messages.add(text.toString());
		shell.close();
	}

	/**
	 * 处理界面事件直到条件成立
	 */
	public static void waitFor(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// The failure message includes every prompt recorded so far, to show what the UI
				// reported before the wait timed out.
				fail("等待界面超时，提示：" + messages);
			}
			if (!display.readAndDispatch()) {
				// When no event is pending, a 50 ms no-op timer is scheduled so that sleep wakes
				// and the condition is checked again.
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
	}

	public static void click(Composite parent, String text) {
		for (Button button : find(parent, Button.class)) {
			// Button text is trimmed before comparing. Only the first matching button is clicked,
			// and the test fails if none matches.
			if (text.equals(button.getText().trim())) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		fail("没有按钮：" + text);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				list.add((T) child);
			}
			if (child instanceof Composite) {
				list.addAll(find((Composite) child, type));
			}
		}
		return list;
	}
}
