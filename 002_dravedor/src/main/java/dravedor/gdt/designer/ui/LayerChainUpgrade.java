/*
 * Builds an SWT window that takes a layer file plus optional app, plugin and extension files, has
 * LayerUpgradeService analyse them, shows the results per entity, and then applies the upgrade.
 * The left tree starts as an empty GOT skeleton, and each skeleton item carries its own Element.
 * ProgressMonitorDialog runs the service in a forked thread, and the service's ProgressMonitor
 * callbacks post their widget work with asyncExec. Each entity's result is merged into both a tree
 * node and the skeleton Element tree. Selecting an entity node lists its result items in the right
 * table. The upgrade button is enabled only after an analysis that ends without error and with no
 * Cannot item anywhere, and upgrade passes the accumulated root Element back to the service.
 */
package dravedor.gdt.designer.ui;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.LayerUpgradeService;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.utils.Images;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.ui.TreeUiBean;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 用于将旧的层文件合并到当前的层文件上（数据接口相同的内容等）
 * 将不接口相同的内容分析出来进行修改，修改完成后，生成新的层文件
 */
@SuppressWarnings("unused")
public class LayerChainUpgrade {
	private Logger log = Logger.getLogger(LayerChainUpgrade.class);
	private Shell shell;
	/**
	 * Read-only fields filled only by the Browse buttons; the app, plugin and extension fields
	 * hold absolute paths joined with ';', which the analysis handler splits again.
	 */
	private Text text_LayersPath;
	private Text text_SolutionPath;
	private Text text_SolutionPluginPath;
	private Text text_SolutionExtensionPath;

	/**
	 * Its single root item carries the root Element of the skeleton from newEmptyGOTElement, and
	 * category items carry their skeleton Elements; entity nodes added during analysis instead
	 * carry keyed data 'entityId' and 'result'.
	 */
	private Tree gotTree;
	private Table detailTable;// 升级信息详细列表
	private Button button_analysis;
	/**
	 * Disabled until an analysis finishes cleanly with no Cannot items, and disabled again after
	 * every upgrade attempt.
	 */
	private Button button_update;

	/**
	 * One service instance is used for both analysis and upgrade for the life of the window.
	 */
	private LayerUpgradeService upgradeService = new LayerUpgradeService();

	public LayerChainUpgrade() {
		Display display = Display.getCurrent();
		// Display.getCurrent() returns null off the UI thread, so the constructor has to be called
		// on it; the window is parented to whichever shell is active at that moment.
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.MIN | SWT.RESIZE);
		shell.setText("层链升级");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(800), SWTUtils.zoom(680));

		////////////////////////////////////////////////////////////////////////////
		// INIT TOP CONTROLLER (START)
		final Composite top = new Composite(shell, SWT.BORDER);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.height = SWTUtils.zoom(140);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		top.setLayoutData(formData);
		top.setLayout(new FormLayout());
		top.setBackground(new Color(null, 255, 255, 255));
		// INHERIT_FORCE makes every label, field and button inside the top area take the white
		// background.
		top.setBackgroundMode(SWT.INHERIT_FORCE);

		// 创建分隔条
		final Label separator = new Label(top, SWT.SEPARATOR | SWT.VERTICAL);
		formData = new FormData();
		// The separator sits 150 (zoomed) from the right edge; the two action buttons fill the
		// strip to its right, and each path field ends 75 before it, which leaves room for its
		// 55-wide Browse button placed 5 to the field's right.
		formData.left = new FormAttachment(100, SWTUtils.zoom(-150));
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
		separator.setLayoutData(formData);

		Font normalFont = new Font(Display.getDefault(), "微软雅黑", 10, SWT.NORMAL);
		Font buttonFont = new Font(Display.getDefault(), "微软雅黑", 8, SWT.NORMAL);

		// 创建层文件选择
		final Label label_LayerPath = new Label(top, SWT.RIGHT);
		label_LayerPath.setText("层文件");
		label_LayerPath.setFont(normalFont);
		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(7));
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(0, SWTUtils.zoom(60));
		label_LayerPath.setLayoutData(formData);
		
		text_LayersPath = new Text(top, SWT.BORDER | SWT.SINGLE);
		// The later rows copy this field's left and right edges, so changing its attachments moves
		// all four path fields together.
		formData = new FormData(SWTUtils.zoom(500), SWTUtils.zoom(20));
		formData.top = new FormAttachment(label_LayerPath, SWTUtils.zoom(-2), SWT.TOP);
		formData.left = new FormAttachment(label_LayerPath, SWTUtils.zoom(5), SWT.RIGHT);
		formData.right = new FormAttachment(separator, SWTUtils.zoom(-75), SWT.LEFT);
		text_LayersPath.setLayoutData(formData);
		text_LayersPath.setEditable(false);
		text_LayersPath.setFont(normalFont);
		
		final Button button_BrowseFile = new Button(top, SWT.PUSH);
		button_BrowseFile.setText("浏览...");
		formData = new FormData(SWTUtils.zoom(55), SWTUtils.zoom(27));
		formData.left = new FormAttachment(text_LayersPath, SWTUtils.zoom(5), SWT.RIGHT);
		formData.top = new FormAttachment(text_LayersPath, SWTUtils.zoom(-1), SWT.TOP);
		button_BrowseFile.setLayoutData(formData);
		button_BrowseFile.setFont(buttonFont);
		
		// 添加应用程序选择框
		final Label label_SolutionPath = new Label(top, SWT.RIGHT);
		label_SolutionPath.setText("应用文件");
		label_SolutionPath.setFont(normalFont);
		formData = new FormData();
		// Each following label sits 15 below the one before and copies its left and right edges,
		// so the four rows stack from the first label.
		formData.top = new FormAttachment(label_LayerPath, SWTUtils.zoom(15), SWT.BOTTOM);
		formData.left = new FormAttachment(label_LayerPath, 0, SWT.LEFT);
		formData.right = new FormAttachment(label_LayerPath, 0, SWT.RIGHT);
		label_SolutionPath.setLayoutData(formData);
		
		text_SolutionPath = new Text(top, SWT.BORDER | SWT.SINGLE);
		formData = new FormData(SWT.DEFAULT, SWTUtils.zoom(20));
		formData.top = new FormAttachment(label_SolutionPath, SWTUtils.zoom(-2), SWT.TOP);
		formData.left = new FormAttachment(text_LayersPath, 0, SWT.LEFT);
		formData.right = new FormAttachment(text_LayersPath, 0, SWT.RIGHT);
		text_SolutionPath.setLayoutData(formData);
		text_SolutionPath.setEditable(false);
		text_SolutionPath.setFont(normalFont);
		
		final Button button_BrowseSolutionFile = new Button(top, SWT.PUSH);
		button_BrowseSolutionFile.setText("浏览...");
		// Enabled only after a valid layer file is chosen; the plugin and extension buttons
		// likewise wait until at least one existing app file is chosen.
		button_BrowseSolutionFile.setEnabled(false);
		formData = new FormData(SWTUtils.zoom(55), SWTUtils.zoom(27));
		formData.left = new FormAttachment(text_SolutionPath, SWTUtils.zoom(5), SWT.RIGHT);
		formData.top = new FormAttachment(text_SolutionPath, SWTUtils.zoom(-1), SWT.TOP);
		button_BrowseSolutionFile.setLayoutData(formData);
		button_BrowseSolutionFile.setFont(buttonFont);
		
		// 添加应用程序插件选择框
		final Label label_SolutionPluginPath = new Label(top, SWT.RIGHT);
		label_SolutionPluginPath.setText("插件文件");
		label_SolutionPluginPath.setFont(normalFont);
		formData = new FormData();
		formData.top = new FormAttachment(label_SolutionPath, SWTUtils.zoom(15), SWT.BOTTOM);
		formData.left = new FormAttachment(label_SolutionPath, 0, SWT.LEFT);
		formData.right = new FormAttachment(label_SolutionPath, 0, SWT.RIGHT);
		label_SolutionPluginPath.setLayoutData(formData);
		
		text_SolutionPluginPath = new Text(top, SWT.BORDER | SWT.SINGLE);
		formData = new FormData(SWT.DEFAULT, SWTUtils.zoom(20));
		formData.top = new FormAttachment(label_SolutionPluginPath, SWTUtils.zoom(-2), SWT.TOP);
		formData.left = new FormAttachment(text_LayersPath, 0, SWT.LEFT);
		formData.right = new FormAttachment(text_LayersPath, 0, SWT.RIGHT);
		text_SolutionPluginPath.setLayoutData(formData);
		text_SolutionPluginPath.setEditable(false);
		text_SolutionPluginPath.setFont(normalFont);
		
		final Button button_BrowseSolutionPluginFile = new Button(top, SWT.PUSH);
		button_BrowseSolutionPluginFile.setText("浏览...");
		button_BrowseSolutionPluginFile.setEnabled(false);
		formData = new FormData(SWTUtils.zoom(55), SWTUtils.zoom(27));
		formData.left = new FormAttachment(text_SolutionPluginPath, SWTUtils.zoom(5), SWT.RIGHT);
		formData.top = new FormAttachment(text_SolutionPluginPath, SWTUtils.zoom(-1), SWT.TOP);
		button_BrowseSolutionPluginFile.setLayoutData(formData);
		button_BrowseSolutionPluginFile.setFont(buttonFont);
		
		// 创建应用程序扩展选择
		final Label label_SolutionExtensionPath = new Label(top, SWT.RIGHT);
		label_SolutionExtensionPath.setText("扩展文件");
		label_SolutionExtensionPath.setFont(normalFont);
		formData = new FormData();
		formData.top = new FormAttachment(label_SolutionPluginPath, SWTUtils.zoom(15), SWT.BOTTOM);
		formData.left = new FormAttachment(label_SolutionPluginPath, 0, SWT.LEFT);
		formData.right = new FormAttachment(label_SolutionPluginPath, 0, SWT.RIGHT);
		label_SolutionExtensionPath.setLayoutData(formData);
		
		text_SolutionExtensionPath = new Text(top, SWT.BORDER | SWT.SINGLE);
		formData = new FormData(SWT.DEFAULT, SWTUtils.zoom(20));
		formData.top = new FormAttachment(label_SolutionExtensionPath, SWTUtils.zoom(-2), SWT.TOP);
		formData.left = new FormAttachment(text_LayersPath, 0, SWT.LEFT);
		formData.right = new FormAttachment(text_LayersPath, 0, SWT.RIGHT);
		text_SolutionExtensionPath.setLayoutData(formData);
		text_SolutionExtensionPath.setEditable(false);
		text_SolutionExtensionPath.setFont(normalFont);
		
		final Button button_BrowseSolutionExtensionFile = new Button(top, SWT.PUSH);
		button_BrowseSolutionExtensionFile.setText("浏览...");
		button_BrowseSolutionExtensionFile.setEnabled(false);
		formData = new FormData(SWTUtils.zoom(55), SWTUtils.zoom(27));
		formData.left = new FormAttachment(text_SolutionExtensionPath, SWTUtils.zoom(5), SWT.RIGHT);
		formData.top = new FormAttachment(text_SolutionExtensionPath, SWTUtils.zoom(-1), SWT.TOP);
		button_BrowseSolutionExtensionFile.setLayoutData(formData);
		button_BrowseSolutionExtensionFile.setFont(buttonFont);


		// 内容分析按钮
		button_analysis = new Button(top, SWT.PUSH);
		formData = new FormData();
		formData.left = new FormAttachment(separator, SWTUtils.zoom(10), SWT.RIGHT);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		// Analysis takes the upper half of the strip right of the separator; the update button
		// below it fills the rest down to the bottom margin.
		formData.bottom = new FormAttachment(50, SWTUtils.zoom(-5));
		button_analysis.setLayoutData(formData);
		button_analysis.setText("内容分析");
		button_analysis.setFont(buttonFont);
		button_analysis.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (StringUtils.isBlank(text_LayersPath.getText())) {
					MessageDialog.openInformation(shell, "提示", "请选择升级文件");
					return;
				}
				
				File updateFile = new File(text_LayersPath.getText());
				if (!updateFile.exists()) {
					MessageDialog.openInformation(shell, "提示", "升级文件不存在");
					return;
				}
				
				// 清空GOT树
				initGOTTree(newEmptyGOTElement(), null);
				gotTree.getItem(0).setExpanded(true);
				gotTree.getItem(0).getItem(0).setExpanded(true);
				detailTable.removeAll();
				
				File layersFile = new File(text_LayersPath.getText());
				if (!layersFile.exists()) {
					MessageDialog.openInformation(shell, "提示", String.format("层文件不存在：%s", layersFile.getAbsolutePath()));
					return;
				}
				
				List<File> solutionFiles = new ArrayList<>();
				if (StringUtils.isNotBlank(text_SolutionPath.getText())) {
					// Splitting on ';' undoes the join made by the app Browse handler; every part
					// must exist, or the whole analysis is refused and the first missing path is
					// named.
					String[] solutionPaths = text_SolutionPath.getText().split(";");
					for (String solutionPath : solutionPaths) {
						File solutionFile = new File(solutionPath);
						if (!solutionFile.exists()) {
							MessageDialog.openInformation(shell, "提示", String.format("应用文件不存在：%s", solutionFile.getAbsolutePath()));
							return;
						}
						solutionFiles.add(solutionFile);
					}
				}
				
				List<File> solutionPluginFiles = new ArrayList<>();
				if (StringUtils.isNotBlank(text_SolutionPluginPath.getText())) {
					String[] solutionPluginPaths = text_SolutionPluginPath.getText().split(";");
					// Plugin and extension paths need at least one app file; their fields are not
					// cleared when the app selection is emptied, so this check is what turns such
					// leftover entries away.
					if (solutionFiles.isEmpty()) {
						MessageDialog.openInformation(shell, "提示", "未选择应用文件，插件文件无效");
						return ;
					}
					for (String solutionPluginPath : solutionPluginPaths) {
						File solutionPluginFile = new File(solutionPluginPath);
						if (!solutionPluginFile.exists()) {
							MessageDialog.openInformation(shell, "提示", String.format("应用插件文件不存在：%s", solutionPluginFile.getAbsolutePath()));
							return;
						}
						solutionPluginFiles.add(solutionPluginFile);
					}
				}
				
				List<File> solutionExtensionFiles = new ArrayList<>();
				if (StringUtils.isNotBlank(text_SolutionExtensionPath.getText())) {
					String[] solutionExtensionPaths = text_SolutionExtensionPath.getText().split(";");
					if (solutionFiles.isEmpty()) {
						MessageDialog.openInformation(shell, "提示", "未选择应用文件，扩展文件无效");
						return ;
					}
					for (String solutionExtensionPath : solutionExtensionPaths) {
						File solutionExtensionFile = new File(solutionExtensionPath);
						if (!solutionExtensionFile.exists()) {
							MessageDialog.openInformation(shell, "提示", String.format("应用扩展文件不存在：%s", solutionExtensionFile.getAbsolutePath()));
							return;
						}
						solutionExtensionFiles.add(solutionExtensionFile);
					}
				}
				
				// All four inputs have been checked by this point; analysis only drives the
				// service with them.
				analysis(layersFile, solutionFiles, solutionPluginFiles, solutionExtensionFiles);
			}
		});

		// 执行升级按钮
		button_update = new Button(top, SWT.PUSH);
		formData = new FormData();
		formData.left = new FormAttachment(button_analysis, 0, SWT.LEFT);
		formData.right = new FormAttachment(button_analysis, 0, SWT.RIGHT);
		formData.top = new FormAttachment(button_analysis, SWTUtils.zoom(5), SWT.BOTTOM);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
		button_update.setLayoutData(formData);
		button_update.setText("确认升级");
		button_update.setFont(buttonFont);
		button_update.setEnabled(false);
		button_update.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				upgrade();
			}
		});

		// 层文件选择
		button_BrowseFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(shell);
				// 增加文件后缀过滤器
				dialog.setFilterExtensions(new String[] { "*.lyrs" });
				dialog.setText("层文件");
				String path = dialog.open();
				
				// open() returns null on cancel, which isNotBlank treats as blank, so the field
				// keeps its old value.
				if(StringUtils.isNotBlank(path)) {
					File layerFile = new File(path);
					// A path that is not a regular file, such as a folder, is refused; a valid one
					// replaces the field and unlocks the app Browse button, which nothing later
					// locks again.
					if(!layerFile.exists() || !layerFile.isFile()){
						MessageDialog.openInformation(shell, "提示", "无效的升级文件");
					}else{
						text_LayersPath.setText("");
						text_LayersPath.append(path);
						button_BrowseSolutionFile.setEnabled(true);
					}
				}
			}
		});
		
		// 添加选择应用程序文件
		button_BrowseSolutionFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// MULTI allows several app files; getFileNames gives bare names relative to
				// getFilterPath, so each name is joined back onto that folder.
				FileDialog dialog = new FileDialog(shell, SWT.APPLICATION_MODAL | SWT.OPEN | SWT.MULTI);
				String suffix = "*.app";
				dialog.setFilterExtensions(new String[] { suffix });
				dialog.setText("应用文件");
				dialog.setOverwrite(true);
				dialog.open();
				String[] selectFileNames = dialog.getFileNames();
				if(selectFileNames != null && selectFileNames.length > 0) {
					StringBuffer selectFilePathBuffer = new StringBuffer();
					for(String selectFileName : selectFileNames) {
						File selectFile = new File(dialog.getFilterPath(), selectFileName);
						if(selectFile.exists()) {
							// Each kept path gets a leading ';' and substring(1) drops the first
							// one: picking a.app and b.app in /x builds ';/x/a.app;/x/b.app' and
							// stores '/x/a.app;/x/b.app'. Names that do not exist are skipped
							// without a message.
							selectFilePathBuffer.append(";").append(selectFile.getAbsolutePath());
						}
					}
					// A length above 1 means at least one path was kept; otherwise the field is
					// emptied and the plugin and extension buttons are locked, though their fields
					// keep any earlier text.
					if(selectFilePathBuffer.length() > 1) {
						text_SolutionPath.setText(selectFilePathBuffer.substring(1));
						button_BrowseSolutionPluginFile.setEnabled(true);
						button_BrowseSolutionExtensionFile.setEnabled(true);
					}else{
						text_SolutionPath.setText("");
						button_BrowseSolutionPluginFile.setEnabled(false);
						button_BrowseSolutionExtensionFile.setEnabled(false);
					}
				}else{
					text_SolutionPath.setText("");
					button_BrowseSolutionPluginFile.setEnabled(false);
					button_BrowseSolutionExtensionFile.setEnabled(false);
				}
				
				// The tooltip lists one path per line by turning each ';' into CRLF.
				text_SolutionPath.setToolTipText(text_SolutionPath.getText().replace(";", "\r\n"));
			}
		});
		
		// 添加选择应用程序插件文件
		button_BrowseSolutionPluginFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same join as the app handler but for *.plugin files; an empty result only clears
				// this field and changes no button state.
				FileDialog dialog = new FileDialog(shell, SWT.APPLICATION_MODAL | SWT.OPEN | SWT.MULTI);
				dialog.setFilterExtensions(new String[] { "*.plugin" });
				dialog.setText("插件文件");
				dialog.open();
				String[] selectFileNames = dialog.getFileNames();
				if(selectFileNames != null && selectFileNames.length > 0) {
					StringBuffer selectFilePathBuffer = new StringBuffer();
					for(String selectFileName : selectFileNames) {
						File selectFile = new File(dialog.getFilterPath(), selectFileName);
						if(selectFile.exists()) {
							selectFilePathBuffer.append(";").append(selectFile.getAbsolutePath());
						}
					}
					text_SolutionPluginPath.setText(selectFilePathBuffer.length() > 1 ? selectFilePathBuffer.substring(1) : "");
				}else{
					text_SolutionPluginPath.setText("");
				}
				
				text_SolutionPluginPath.setToolTipText(text_SolutionPluginPath.getText().replace(";", "\r\n"));
			}
		});
		
		// 添加选择应用程序扩展文件
		button_BrowseSolutionExtensionFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same as the plugin handler, with the *.app.ext filter.
				FileDialog dialog = new FileDialog(shell, SWT.APPLICATION_MODAL | SWT.OPEN | SWT.MULTI);
				dialog.setFilterExtensions(new String[] { "*.app.ext" });
				dialog.setText("扩展文件");
				dialog.open();
				String[] selectFileNames = dialog.getFileNames();
				if(selectFileNames != null && selectFileNames.length > 0) {
					StringBuffer selectFilePathBuffer = new StringBuffer();
					for(String selectFileName : selectFileNames) {
						File selectFile = new File(dialog.getFilterPath(), selectFileName);
						if(selectFile.exists()) {
							selectFilePathBuffer.append(";").append(selectFile.getAbsolutePath());
						}
					}
					text_SolutionExtensionPath.setText(selectFilePathBuffer.length() > 1 ? selectFilePathBuffer.substring(1) : "");
				}else{
					text_SolutionExtensionPath.setText("");
				}
				
				text_SolutionExtensionPath.setToolTipText(text_SolutionExtensionPath.getText().replace(";", "\r\n"));
			}
		});

		// INIT TOP CONTROLLER (END)
		////////////////////////////////////////////////////////////////////////////

		////////////////////////////////////////////////////////////////////////////
		// INIT CENTER CONTROLLER (START)
		Composite center = new Composite(shell, SWT.BORDER);
		formData = new FormData();
		formData.top = new FormAttachment(top, 0, SWT.BOTTOM);
		// The center area stops 30 (zoomed) above the shell bottom and spans the same width as the
		// top area.
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-30));
		formData.left = new FormAttachment(top, 0, SWT.LEFT);
		formData.right = new FormAttachment(top, 0, SWT.RIGHT);
		center.setLayoutData(formData);
		center.setLayout(new FormLayout());

		Font font = new Font(shell.getDisplay(), "宋体", 9, SWT.NONE);
		gotTree = new Tree(center, SWT.MULTI | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		formData = new FormData(SWTUtils.zoom(200), SWT.DEFAULT);
		formData.top = new FormAttachment(0, SWTUtils.zoom(-1));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(1));
		formData.left = new FormAttachment(0, SWTUtils.zoom(-1));
		formData.right = new FormAttachment(SWTUtils.zoom(25));
		gotTree.setLayoutData(formData);
		gotTree.setFont(font);
		// Mouse-down may install a context menu for an entity node; selection fills the detail
		// table.
		gotTree.addMouseListener(MouseListener.mouseDownAdapter(this::showTreeItemContextMenu));
		gotTree.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::showTreeItemDetail));
		
		// Starting with the skeleton makes the fixed indices in getEntitysTreeItem valid before
		// any analysis has run.
		initGOTTree(newEmptyGOTElement(), null);
		gotTree.getItem(0).setExpanded(true);
		gotTree.getItem(0).getItem(0).setExpanded(true);

		// 添加一个分隔条
		final Sash sash = new Sash(center, SWT.VERTICAL | SWT.BORDER);
		formData = new FormData();
		formData.left = new FormAttachment(gotTree, 2, SWT.RIGHT);
		formData.top = new FormAttachment(gotTree, 0, SWT.TOP);
		formData.bottom = new FormAttachment(gotTree, 0, SWT.BOTTOM);
		sash.setLayoutData(formData);
		// Dragging sets bounds directly rather than through FormData: the tree gets width e.x, the
		// sash moves to e.x + 2, and the table starts 2 past the sash's right edge and fills the
		// rest of the center. With e.x = 300 and a 3 px sash, the sash is at 302 and the table at
		// 307, with width equal to the center width minus 307.
		sash.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			gotTree.setSize(e.x, gotTree.getBounds().height);
			sash.setBounds(e.x + 2, sash.getBounds().y, sash.getBounds().width, sash.getBounds().height);
			int detailTableX = sash.getBounds().x + sash.getBounds().width + 2;
			detailTable.setBounds(detailTableX, detailTable.getBounds().y, center.getBounds().width - detailTableX,
					detailTable.getBounds().height);
		}));

		// 创建内容详细列表
		detailTable = new Table(center, SWT.SINGLE | SWT.FULL_SELECTION);
		formData = new FormData();
		formData.left = new FormAttachment(sash, 2, SWT.RIGHT);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(gotTree, 0, SWT.TOP);
		formData.bottom = new FormAttachment(gotTree, 0, SWT.BOTTOM);
		detailTable.setLayoutData(formData);
		detailTable.setHeaderVisible(true);
		detailTable.setLinesVisible(true);

		// 创建表头
		TableColumn nodeType = new TableColumn(detailTable, SWT.CENTER, 0);
		nodeType.setText("类型");
		nodeType.setWidth(80);

		TableColumn descriptionColumn = new TableColumn(detailTable, SWT.LEFT, 1);
		descriptionColumn.setText("内容描述");
		descriptionColumn.setWidth(500);

		detailTable.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Column 1 gets the table width minus 100; with column 0 fixed at 80 this leaves
				// 20 px spare, so a 600 px table gives a 500 px description column.
				detailTable.getColumn(1).setWidth(detailTable.getBounds().width - 100);
			}
		});

		// INIT CENTER CONTROLLER (END)
		////////////////////////////////////////////////////////////////////////////

	}
	
	/**
	 * Acts only on button 3 over a node with a non-blank 'entityId', that is an entity node added
	 * by analysis; it then builds a new one-item menu and sets it as the tree's menu. Other clicks
	 * return without touching the menu already set on the tree.
	 */
	private void showTreeItemContextMenu(MouseEvent e) {
		if(e.button != 3) {
			return ;
		}
		
		TreeItem treeItem = gotTree.getItem(new Point(e.x, e.y));
		if(treeItem == null) {
			return ;
		}
		
		String entityId = (String)treeItem.getData("entityId");
		if(StringUtils.isBlank(entityId)) {
			return ;
		}
		
		Menu menu = new Menu(gotTree);
		
		MenuItem enterEntity = new MenuItem(menu, SWT.PUSH);
	    enterEntity.setText("进入关联");
	    // The action looks the id up in the model held by the GotXmlDto singleton and, if found,
	    // maps it to an item of the first tree in FormDataSyn.treeUis and hands that item to a new
	    // TreeUiBean; an unknown id only shows a message.
	    enterEntity.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
	    	TreeUi mainTreeUI = FormDataSyn.treeUis.get(0);
	    	Element entityElement = GotXmlDto.getInstance().getEntity(entityId);
	    	if(entityElement != null) {
	    		TreeItem entityTreeItem = FormDataSyn.getTreeItrmByElement(entityElement, mainTreeUI);
	    		new TreeUiBean(entityTreeItem, false);
	    	}else {
	    		MessageDialog.openInformation(shell, "提示", String.format("当前GOT树不存在实体%s", entityId));
	    	}
	    }));
		
		gotTree.setMenu(menu);
	}
	
	/**
	 * 显示树节点的详细分析数据
	 */
	private void showTreeItemDetail(SelectionEvent e) {
		TreeItem treeItem = (TreeItem)e.item;
		// Selecting such a node also leaves the rows already in the table in place.
		if(StringUtils.isBlank((String)treeItem.getData("entityId"))) {
			// 类型根节点没有分析结果
			return ;
		}
		
		// Each child of the stored result becomes one row, in the result's child order, so items
		// merged in by later reports appear at the end.
		Element result = (Element)treeItem.getData("result");
		detailTable.removeAll();
		List<Element> itemElements = result.elements();
		for(Element itemElement : itemElements) {
			TableItem rowItem = new TableItem(detailTable, SWT.NONE);
			
			// Enum.valueOf needs the attribute to be an exact constant name; any other value
			// throws.
			ModifyType modifyType = ModifyType.valueOf(itemElement.attributeValue("modifyType"));
			rowItem.setText(0, modifyType.getLabel());
			
			rowItem.setText(1, itemElement.attributeValue("description"));
			
			String modifyLevel = itemElement.attributeValue("modifyLevel");
			// Rows whose level is Cannot are drawn in red, matching the red marking of their tree
			// nodes.
			if(ModifyLevel.valueOf(modifyLevel) == ModifyLevel.Cannot) {
				rowItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
			}
		}
	}
	
	/**
	 * 显示层链升级主界面
	 */
	public void show() {
		Monitor primaryMonitor = Display.getDefault().getPrimaryMonitor();
		Rectangle bounds = primaryMonitor.getBounds();
		
		Rectangle rect = shell.getBounds();

		// Centers the shell on the primary monitor: a 1920 by 1080 monitor at 0,0 and an 800 by
		// 680 shell give x = 560 and y = 200.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		shell.open();
	}

	/**
	 * 初始化GOT树结构
	 */
	private void initGOTTree(Element element, TreeItem parentTreeItem) {
		TreeItem treeitem = null;
		// A null parent means a fresh build: every item is removed and the element becomes the
		// single root item.
		if (parentTreeItem == null) {
			gotTree.removeAll();
			treeitem = new TreeItem(gotTree, SWT.NONE);
		} else {
			treeitem = new TreeItem(parentTreeItem, SWT.NONE);
		}
		
		treeitem.setText(element.getName());
		// Keeping the Element as the item's default data lets analysis add results to a category's
		// Element and lets upgrade and done read the root Element.
		treeitem.setData(element);
		// The icon name comes from the element name, so the Enums node uses 'Enums.png'.
		treeitem.setImage(Images.getIcon(String.format("%s.png", element.getName())));

		// Children are built depth-first in document order, which is the order
		// getEntitysTreeItem's indices depend on.
		List<Element> elements = element.elements();
		for (Element childElement : elements) {
			initGOTTree(childElement, treeitem);
		}
	}
	
	/**
	 * 用于分析层内容
	 */
	private void analysis(File layersFile, Collection<File> solutionFiles, Collection<File> solutionPluginFiles, Collection<File> solutionExtensionFiles) {
		try {
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
			// run(true, false, ...) forks a worker thread and shows no cancel button; the call
			// returns once the runnable returns, and every widget change from the callbacks goes
			// through asyncExec.
			progressMonitorDialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("初始化层模型...");
					try {
						// The model is initialised before analysis runs; VTD and IO failures from
						// either call are wrapped and reach the outer catch, which shows the
						// cause's message.
						upgradeService.initGOTModel(layersFile, solutionFiles, solutionPluginFiles, solutionExtensionFiles);
						upgradeService.analysis(new ProgressMonitor() {
							@Override
							public void worked(int work, String message) {
								monitor.setTaskName(message);
								monitor.worked(work);
							}
							@Override
							public void reportResult(Element entityResult) {
								// 进行异步处理
								shell.getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										EntityType entityType = EntityType.valueOf(entityResult.getName());
										TreeItem entitysTreeItem = getEntitysTreeItem(entityType);
										
										// 查找实体的树节点,如果存在则往树节点中添加内容，不存在则添加树节点
										TreeItem entityTreeItem = null;
										// Reports with the same id merge into one node, so several
										// reports for one entity accumulate under it.
										for(TreeItem treeItem : entitysTreeItem.getItems()) {
											if(entityResult.attributeValue("id").equals(treeItem.getData("entityId"))) {
												entityTreeItem = treeItem;
												break;
											}
										}
										
										if(entityTreeItem == null) {
											// 没有对应的分析结果节点，新生成树节点并添加结果
											int index = -1;
											TreeItem[] siblingItems = entitysTreeItem.getItems();
											for(int i=0;i<siblingItems.length;i++) {
												if(siblingItems[i].getText().compareTo(entityResult.attributeValue("name")) > 0) {
													index = i;
													break;
												}
											}
											
											if(index != -1) {
												entityTreeItem = new TreeItem(entitysTreeItem, SWT.NONE, index);
											}else {
												entityTreeItem = new TreeItem(entitysTreeItem, SWT.NONE);
											}
											entityTreeItem.setText(entityResult.attributeValue("name"));
											entityTreeItem.setData("entityId", entityResult.attributeValue("id"));
											// The icon is looked up as '/<type>.png', with a
											// leading slash unlike the skeleton icons.
											entityTreeItem.setImage(Images.getIcon(String.format("/%s.png", entityType.name())));
											
											// The clone is both the node's 'result' and a child of
											// the category's skeleton Element, so the XPath in
											// done and the root Element passed to upgrade both see
											// it, along with anything merged into it later.
											Element result = (Element)entityResult.clone();
											entityTreeItem.setData("result", result);
											((Element)entitysTreeItem.getData()).add(result);
										}else {
											// 如果存在则往树节点中添加内容
											Element result = (Element)entityTreeItem.getData("result");
											// Only the report's children are cloned into the
											// stored result; its own attributes are not merged.
											List<Element> elements = entityResult.elements();
											for(Element element : elements) {
												result.add((Element)element.clone());
											}
										}
										
										
										// 确认结果是否有不能修改的
										List<Element> elements = ((Element)entityTreeItem.getData("result")).elements();
										for(Element element : elements) {
											String modifyLevel = element.attributeValue("modifyLevel");
											if(ModifyLevel.Cannot.name().equals(modifyLevel)) {
												entityTreeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
												entitysTreeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
												break;
											}
										}
									}
								});
							}
							@Override
							public void done(final Throwable e) {
								shell.getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										if(e == null) {
											MessageDialog.openInformation(shell, "提示", "分析完成");
											Element entityModifys = (Element)gotTree.getItem(0).getData();
											// .//Item matches every descendant Item element of the
											// root, across all categories.
											List<Element> cannotItems = entityModifys.selectNodes(String.format(".//Item[@modifyLevel='%s']", ModifyLevel.Cannot));
											button_update.setEnabled(cannotItems.isEmpty());
										} else {
											MessageDialog.openError(shell, "提示", String.format("分析错误：%s", e.getLocalizedMessage()));
											button_update.setEnabled(false);
											log.error("升级内容分析错误", e);
										}
									}
								});
							}
							@Override
							public void beginTask(int totalWork) {
								// The total from the service starts the dialog's bar.
								monitor.beginTask("", totalWork);
							}
						});
					}catch (VTDException | IOException e) {
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			log.error("升级内容分析程序异常", e);
			button_update.setEnabled(false);
			if (e instanceof InvocationTargetException) {
				MessageDialog.openError(shell, "提示", new StringBuilder("内容分析错误：").append(e.getCause().getMessage()).toString());
			}else{
				MessageDialog.openError(shell, "提示", new StringBuilder("内容分析错误：").append(e.getMessage()).toString());
			}
		}
	}
	
	/** 进行升级 */
	private void upgrade() {
		// The root Element holds the skeleton plus every merged result; it is read here on the UI
		// thread before the worker thread starts.
		Element entityModifys = (Element)gotTree.getItem(0).getData();
		try {
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
			progressMonitorDialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						upgradeService.modifys(entityModifys, new ProgressMonitor() {
							@Override
							public void worked(int work, String message) {
								// Only the message changes; the bar is never advanced during
								// upgrade.
								monitor.setTaskName(message);
							}
							@Override
							public void reportResult(Element entityResult) {
							}

							@Override
							public void done(final Throwable e) {
								shell.getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										// The button ends up disabled whatever the outcome, so
										// another upgrade needs a fresh analysis that again finds
										// no Cannot items.
										button_update.setEnabled(false);
										if(e == null) {
											MessageDialog.openInformation(shell, "提示", "升级完成");
											button_update.setEnabled(false);
										} else {
											MessageDialog.openError(shell, "提示", String.format("升级错误：%s", e.getLocalizedMessage()));
											button_update.setEnabled(false);
											log.error("升级错误", e);
										}
									}
								});
							}
							@Override
							public void beginTask(int totalWork) {
								monitor.beginTask("", totalWork);
							}
						});
					}catch (Exception e) {
						// Any exception is wrapped here, not only VTD and IO ones; errors the
						// service reports through done are shown by done's own dialog instead.
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			log.error("升级内容分析程序异常", e);
			// An InterruptedException has no wrapped cause, so its own message is shown.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			MessageDialog.openError(shell, "提示", String.format("升级错误：%s", cause.getLocalizedMessage()));
		}
	}
	
	/**
	 * Maps an entity type to its category node by fixed child index in the skeleton from
	 * newEmptyGOTElement: DataDictionary at 0 holding Enums, DataTypes and Tables, then Menus 1,
	 * MenuItems 2, Forms 3, Reports 4 and Classes 5. Reordering the skeleton means changing these
	 * indices. Any other type throws, which from reportResult happens inside the UI-thread
	 * runnable.
	 */
	private TreeItem getEntitysTreeItem(EntityType entityType) {
		TreeItem gotTreeItem = gotTree.getItem(0);
		if(entityType == EntityType.Enum) {
			return gotTreeItem.getItem(0).getItem(0);// DataDictionary -> Enums
		}else if(entityType == EntityType.DataType) {
			return gotTreeItem.getItem(0).getItem(1);// DataDictionary -> DataTypes
		}else if(entityType == EntityType.Table) {
			return gotTreeItem.getItem(0).getItem(2);// DataDictionary -> Tables
		}else if(entityType == EntityType.Form) {
			return gotTreeItem.getItem(3);// Forms
		}else if(entityType == EntityType.MenuItem) {
			return gotTreeItem.getItem(2);// MenuItems
		}else if(entityType == EntityType.Menu) {
			return gotTreeItem.getItem(1);// Menus
		}else if(entityType == EntityType.Class) {
			return gotTreeItem.getItem(5);// Classes
		}else if(entityType == EntityType.Report) {
			return gotTreeItem.getItem(4);// Reports
		}else{
			throw new RuntimeException(String.format("%s类型节点不支持升级", entityType.name()));
		}
	}
	
	
	/**
	 * Parses the fixed skeleton anew on each call, so each analysis starts from a new document
	 * without earlier results; element names double as tree labels and icon names, and a parse
	 * error is rethrown unchecked.
	 */
	private Element newEmptyGOTElement() {
		try {
			String emptyGOTText = "<GOT><DataDictionary><Enums/><DataTypes/><Tables/></DataDictionary><Menus/><MenuItems/><Forms/><Reports/><Classes/></GOT>";
			return DocumentHelper.parseText(emptyGOTText).getRootElement();
		} catch (DocumentException e) {
			throw new RuntimeException("构造Empty GOT树节点错误", e);
		}
	}
}
