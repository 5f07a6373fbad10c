/*
 * Builds the designer's main panel: a button bar, a progress row, and the tree and property table
 * side by side. Static fields expose the last constructed panel, its progress display and the
 * soft-mode label to other classes. Start begins designer loading on a daemon thread, or reloads
 * when already started; loaded is the completion step that fills the scope label and re-enables
 * the buttons. LoadProgress forwards progress calls from any thread to the UI thread.
 */
package info.dravedor.got.ui;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.ui.LayerChainUpgrade;

import info.dravedor.got.tool.ExportDictionary;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.SwitchCurrentLayerDialog;
import info.dravedor.got.tool.UserEidtForm;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

/**
 * GOT主视图的内容：工具按钮、编辑范围、加载进度，以及GOT树和属性表
 */
public class ConfigComposite extends Composite {
	private static Logger log = Logger.getLogger(ConfigComposite.class);

	/**
	 * Set in the constructor, so it refers to the last constructed panel.
	 */
	public static ConfigComposite configComposite;
	/** 加载进度，可在任意线程调用 */
	public static LoadProgress progressBar;
	/** 安全模式的异常数量，点击打开错误列表 */
	public static Label label_soft;

	public Tree tree;
	public Table table;
	/** 启动设计器或重新加载GOT树 */
	public Button button_restart;
	/** 当前编辑范围 */
	public Label layer_label;
	/** 设计器启动后才可用的工具按钮 */
	private final List<Button> tools = new ArrayList<Button>();

	public ConfigComposite(Composite parent, int style) {
		super(parent, style);
		configComposite = this;
		// The shared dialog shell is replaced only when it is missing or disposed.
		if (GOTMessageDialog.shell == null || GOTMessageDialog.shell.isDisposed()) {
			GOTMessageDialog.shell = getShell();
		}
		setLayout(new GridLayout(1, false));

		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(new RowLayout(SWT.HORIZONTAL));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		button_restart = button(bar, "启动", this::start);
		// Buttons in tools are enabled only after the designer has started; button_restart stays
		// outside this list.
		tools.add(button(bar, "编辑范围", () -> new SwitchCurrentLayerDialog(getShell(), SWT.DIALOG_TRIM).open()));
		tools.add(button(bar, "导出数据字典", this::exportDictionary));
		tools.add(button(bar, "层链升级", () -> new LayerChainUpgrade().show()));
		tools.add(button(bar, "用户编辑", () -> new UserEidtForm(getShell(), SWT.SHELL_TRIM).open()));
		layer_label = new Label(bar, SWT.NONE);
		label_soft = new Label(bar, SWT.NONE);
		label_soft.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		// Clicking the label opens the three soft-mode lists held by LoadXmlCore.
		label_soft.addListener(SWT.MouseUp, e -> GOTMessageDialog.showsoftView(LoadXmlCore.softDataRef, LoadXmlCore.softDataDB, LoadXmlCore.softDataDuplicate));

		Composite progress = new Composite(this, SWT.NONE);
		progress.setLayout(new GridLayout(2, false));
		progress.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		ProgressBar loadBar = new ProgressBar(progress, SWT.SMOOTH);
		loadBar.setLayoutData(new GridData(200, SWT.DEFAULT));
		Label status = new Label(progress, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Replaces the static progress display with this panel's bar and label.
		progressBar = new LoadProgress(loadBar, status);

		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree = new Tree(sash, SWT.BORDER | SWT.MULTI);
		table = new Table(sash, SWT.BORDER | SWT.FULL_SELECTION);
		// The tree gets 2/5 of the width and the property table 3/5.
		sash.setWeights(new int[] { 2, 3 });
		// Runs last because it uses tree, table, label_soft and the buttons, which all exist only
		// at this point.
		init();
	}

	private static Button button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
		return button;
	}

	/**
	 * 回到未加载GOT树的状态：清空树和属性表，工具按钮按设计器是否已启动启用
	 */
	public void init() {
		// When the first TreeUi wraps this panel's tree, clearing goes through that TreeUi instead
		// of the raw widgets.
		if (!FormDataSyn.treeUis.isEmpty() && FormDataSyn.treeUis.get(0).getTree() == tree) {
			FormDataSyn.treeUis.get(0).clear();
		} else {
			tree.removeAll();
			table.removeAll();
		}
		label_soft.setVisible(false);
		updateButtons();
	}

	private void updateButtons() {
		boolean started = DesignerServer.getState() == DesignerServer.State.STARTED;
		for (Button tool : tools) {
			tool.setEnabled(started);
		}
		button_restart.setText(started ? "重新加载" : "启动");
		// Relayout is needed because the restart button's text changes length.
		layout(true, true);
	}

	/**
	 * 启动设计器并加载GOT树；已启动时重新加载
	 */
	public void start() {
		// The restart button stays disabled until loaded re-enables it.
		button_restart.setEnabled(false);
		if (DesignerServer.getState() == DesignerServer.State.STARTED) {
			// When already started, reload runs on the calling thread instead of in a new thread.
			reload();
			return;
		}
		progressBar.setShellText("正在启动设计器");
		// The status text and the 10% mark are shown before the thread starts, because
		// LoadXmlCore.init runs off the UI thread.
		progressBar.setProgressBar(10);
		Thread thread = new Thread(() -> LoadXmlCore.init(tree, table), "GOT设计器启动");
		// A daemon thread does not keep the JVM alive if the workbench exits during loading.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 关闭实体窗口，按当前编辑范围重新加载GOT树
	 */
	public void reload() {
		// Iterates over a copy, so the loop does not depend on FormDataSyn.treeUis staying
		// unchanged while windows are disposed.
		for (TreeUi ui : new ArrayList<TreeUi>(FormDataSyn.treeUis)) {
			// Every tree other than this panel's lives in its own entity window, and that whole
			// shell is disposed.
			if (ui.getTree() != tree) {
				ui.getTree().getShell().dispose();
			}
		}
		init();
		// Loading runs synchronously here, unlike the background thread used by start.
		new LoadXmlCoreClosure(tree, table).run();
	}

	/**
	 * GOT树加载完成
	 */
	public void loaded() {
		progressBar.setProgressBar(100);
		progressBar.setShellText("加载完成");
		updateButtons();
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		// Example: layer "sys", solution "gdtsol" and no plugin give "层：sys 方案：gdtsol 用户："
		// followed by the user id.
		String scope = "层：" + layerService.getCurrentLayer();
		if (StringUtils.isNotBlank(layerService.getCurrentSolutionName())) {
			scope += " 方案：" + layerService.getCurrentSolutionName();
		}
		if (StringUtils.isNotBlank(layerService.getCurrentSolutionPluginName())) {
			scope += " 插件：" + layerService.getCurrentSolutionPluginName();
		}
		layer_label.setText(scope + " 用户：" + layerService.getCuurentUserId());
		// The error-count label is visible only when loading ran in soft mode.
		label_soft.setVisible(LoadXmlCore.softModel);
		button_restart.setEnabled(true);
		layout(true, true);
	}

	private void exportDictionary() {
		ExportDictionary dialog = new ExportDictionary(getShell(), SWT.DIALOG_TRIM);
		try {
			// If the dictionary cannot be read, the error is logged and shown, and the dialog is
			// not opened.
			dialog.init();
		} catch (DocumentException e) {
			log.error("读取数据字典错误", e);
			GOTMessageDialog.alert(String.format("读取数据字典错误：%s", e.getMessage()));
			return;
		}
		dialog.open();
	}

	/**
	 * 加载进度条和状态文字，在非UI线程调用时转到UI线程
	 */
	public static class LoadProgress {
		private final ProgressBar bar;
		private final Label status;

		LoadProgress(ProgressBar bar, Label status) {
			this.bar = bar;
			this.status = status;
		}

		public void setProgressBar(int value) {
			exec(bar, () -> bar.setSelection(value));
		}

		public void setShellText(String text) {
			exec(status, () -> {
				status.setText(text);
				// Relayouts the parent, because the new text can need a different width.
				status.getParent().layout();
			});
		}

		private static void exec(Control control, Runnable runnable) {
			// Updates for a disposed control are dropped.
			if (control.isDisposed()) {
				return;
			}
			Display display = control.getDisplay();
			if (display.getThread() == Thread.currentThread()) {
				runnable.run();
			} else {
				// From other threads the update is queued on the UI thread, and disposal is
				// checked again, because the control can be disposed before the queued runnable
				// runs.
				display.asyncExec(() -> {
					if (!control.isDisposed()) {
						runnable.run();
					}
				});
			}
		}
	}
}
