/*
 * Shows a modal dialog for renaming a solution: the user picks or types an old solution name and a
 * new one, and the rename is handed to AdjustNameService. run() scans the app layer folder to fill
 * both combo boxes, then wires listeners that turn a combo pink while its text breaks the naming
 * rules. Pressing confirm reaches widgetSelected, which checks both names again and rejects a new
 * name already used by a non-package solution. It then opens a Database from the dev data area
 * configuration via getDatabase, runs the rename and re-resolves the layers on success. The shell
 * and the two combos are fields because the listeners and widgetSelected read them after run()
 * returns.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.services.AdjustNameService;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 功能：修改方案名称并相应修改出现的对应地方 思路：选择原方案名称和新方案名称,然后点击确定，开启流程
 */
public class AdjustSolutionAction extends WorkbenchWindowActionDelegateAdapter {
	/**
	 * A new shell is created on every run() call; widgetSelected and solutionNameFocusMsg use it
	 * as the parent of their message dialogs, so they rely on run() having been called first.
	 */
	private Shell shell;
	private Button buttonConfirm;
	private Combo oldSolutionNameInput;
	private Combo newSolutionNameInput;

	@Override
	public void run(IAction action) {
		// Display.getCurrent() is non-null only on the SWT UI thread, so this action must be run
		// from that thread.
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("调整名称");

		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(155));
		// 设置前景颜色：红
		final Color red = new Color(display, 255, 0, 0);
		// 粉色
		final Color pink = new Color(display, 255, 218, 185);
		// 白色
		final Color white = new Color(display, 255, 255, 255);
		// 前景颜色:蓝色
		final Color blue = new Color(display, 0, 0, 255);

		File dravedorDirFile = FrameworkEnvironment.getDravedorDir();
		// The direct children of this folder are sorted into the two lists below: source solutions
		// for the old name and packaged ".app" entries for the new name.
		final File appLayerFile = new File(dravedorDirFile, "/Project/Server/DravedorERP/WEB-INF/layers/app");
		Label oldSolutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
		oldSolutionNameLabel.setText("原方案");
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(20));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		oldSolutionNameLabel.setLayoutData(formData);

		oldSolutionNameInput = new Combo(shell, SWT.DROP_DOWN);

		// 层级方案列表
		final List<String> SourceSolutions = new ArrayList<>();
		// package列表
		final List<String> packageSolutions = new ArrayList<>();

		String solutionFileName = "";
		File modelFile = null;
		// listFiles returns null when the path is missing or is not a directory; both that case
		// and an empty folder take the else branch.
		File[] solutionList = appLayerFile.listFiles();

		// appLayerFile文件夹下是否有文件夹
		if (solutionList != null && solutionList.length > 0) {
			for (File solutionFile : solutionList) {
				solutionFileName = solutionFile.getName();
				// 若为app的二进制,则将其名称加入到新方案包列表中
				if (solutionFileName.endsWith(".app")) {
					// replace removes every ".app" occurrence, so an entry "acme.shop.app" is
					// listed as "acme.shop".
					packageSolutions.add(solutionFileName.replace(".app", ""));
				}

				modelFile = new File(solutionFile, "model");
				// A non-".app" entry counts as a source solution only if it has a "model" child;
				// other entries are skipped.
				if (!solutionFileName.endsWith(".app") && modelFile.exists()) {
					SourceSolutions.add(solutionFileName);
				}
			}
		} else {
			// With nothing to list, each combo gets one blank item, so select(0) shows an empty
			// name and confirm is stopped by the blank check.
			SourceSolutions.add(0, "");
			packageSolutions.add(0, "");
		}
		oldSolutionNameInput.setItems(SourceSolutions.toArray(new String[SourceSolutions.size()]));

		// 设置默认行
		if (oldSolutionNameInput.getItemCount() > 0) {
			// If the folder has entries but none qualify, the list stays empty and the combo
			// starts with nothing selected.
			oldSolutionNameInput.select(0);
		}
		// 设置提示语
		oldSolutionNameInput.setToolTipText("仅支持字母(a-zA-Z)和点号");
		// 设置输入文本的最大长度
		oldSolutionNameInput.setTextLimit(25);
		// 监听失去焦点事件
		oldSolutionNameInput.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// 检查方案名称
				String oldSolutionName = oldSolutionNameInput.getText();
				// Blank text returns true, so leaving an empty box clears the pink; on false,
				// solutionNameFocusMsg has already shown a message dialog.
				boolean flag = solutionNameFocusMsg(oldSolutionName);
				if (!flag) {
					oldSolutionNameInput.setBackground(pink);
				} else {
					oldSolutionNameInput.setBackground(white);
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		// 监听文本内容修改事件
		oldSolutionNameInput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// 获取输入框的值
				String strMsg = oldSolutionNameInput.getText();
				// 强制限制输入字符
				if (strMsg.matches(".*[^a-zA-Z.]+.*")) {
					// Every disallowed character is stripped and the text is written back, which
					// fires this listener again with clean text. For example, "ab1c" becomes "abc"
					// and the caret is moved to position 3.
					strMsg = strMsg.replaceAll("[^a-zA-Z.]", "");
					oldSolutionNameInput.setText(strMsg);
					oldSolutionNameInput.setSelection(new Point(strMsg.length(), strMsg.length()));
				}
				// 转为小写
				String strMsgLower = strMsg.toLowerCase();
				// 进一步检验字符串
				boolean flag = solutionNamePart(strMsgLower);
				// 检验方案名称是否合法
				if (!(strMsg.equals("") || strMsg == null)) {
					// Pink unless the text is letters and dots only, 5 to 25 characters, free of
					// "..", and has no reserved dot-separated part. "acme.sys" fails on "sys" and
					// "acme" fails on length 4. Leading or trailing dots and one-letter parts are
					// not checked here.
					if (!(strMsg.matches("^[a-zA-Z.]+") && flag && strMsg.length() <= 25 && strMsg.length() >= 5
							&& strMsg.indexOf("..") == -1)) {
						oldSolutionNameInput.setBackground(pink);
					} else {
						oldSolutionNameInput.setBackground(white);
					}
				} else {
					// Empty text is treated as neutral rather than invalid.
					oldSolutionNameInput.setBackground(white);
				}
			}
		});
		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		// Aligns the combo 5 units above the label's top and 8 units past its right edge, and
		// stretches it to 10 units from the shell's right side.
		formData.top = new FormAttachment(oldSolutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
		formData.left = new FormAttachment(oldSolutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		oldSolutionNameInput.setLayoutData(formData);

		final Label oldSolutionStar = new Label(shell, SWT.SHADOW_NONE);
		oldSolutionStar.setText("*");
		formData = new FormData();
		// The red star sits just right of the label to mark the field as required.
		formData.right = new FormAttachment(oldSolutionNameLabel, SWTUtils.zoom(7), SWT.RIGHT);
		formData.top = new FormAttachment(oldSolutionNameLabel, SWTUtils.zoom(3), SWT.TOP);
		oldSolutionStar.setLayoutData(formData);
		oldSolutionStar.setForeground(red);
		oldSolutionStar.setFont(new Font(display, "", 10, SWT.NONE));

		Label newSolutionSpaceLabel = new Label(shell, SWT.SHADOW_NONE);
		newSolutionSpaceLabel.setText("新方案");
		formData = new FormData();
		formData.top = new FormAttachment(oldSolutionNameLabel, SWTUtils.zoom(17), SWT.BOTTOM);
		formData.left = new FormAttachment(oldSolutionNameLabel, SWTUtils.zoom(0), SWT.LEFT);
		newSolutionSpaceLabel.setLayoutData(formData);

		newSolutionNameInput = new Combo(shell, SWT.DROP_DOWN);
		// The choices are package names, but the combo also accepts free typing, which is how a
		// brand-new source name is entered.
		newSolutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()]));
		// 设置默认行
		if (newSolutionNameInput.getItemCount() > 0) {
			newSolutionNameInput.select(0);
		}
		// 设置提示语
		newSolutionNameInput.setToolTipText("仅支持字母(a-zA-Z)和点号");
		// 设置输入文本的最大长度
		newSolutionNameInput.setTextLimit(25);
		// 监听失去焦点事件
		newSolutionNameInput.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// 检查方案名称
				String newSolutionName = newSolutionNameInput.getText();
				boolean flag = solutionNameFocusMsg(newSolutionName);
				if (!flag) {
					newSolutionNameInput.setBackground(pink);
				} else {
					newSolutionNameInput.setBackground(white);
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		// 监听文本内容修改事件
		newSolutionNameInput.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// 获取输入框的值
				String strMsg = newSolutionNameInput.getText();
				// 强制限制输入字符
				if (strMsg.matches(".*[^a-zA-Z.]+.*")) {
					strMsg = strMsg.replaceAll("[^a-zA-Z.]", "");
					newSolutionNameInput.setText(strMsg);
					newSolutionNameInput.setSelection(new Point(strMsg.length(), strMsg.length()));
				}
				// 转为小写
				String strMsgLower = strMsg.toLowerCase();
				// 进一步检验字符串
				boolean flag = solutionNamePart(strMsgLower);
				// 检验方案名称是否合法
				if (!(strMsg.equals("") || strMsg == null)) {
					if (!(strMsg.matches("^[a-zA-Z.]+") && flag && strMsg.length() <= 25 && strMsg.length() >= 5
							&& strMsg.indexOf("..") == -1)) {
						newSolutionNameInput.setBackground(pink);
					} else {
						newSolutionNameInput.setBackground(white);
					}
				} else {
					newSolutionNameInput.setBackground(white);
				}
			}
		});
		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		formData.top = new FormAttachment(newSolutionSpaceLabel, -3, SWT.TOP);
		formData.left = new FormAttachment(newSolutionSpaceLabel, 8, SWT.RIGHT);
		// Ties this combo's right edge to the old-name combo so both rows end at the same x.
		formData.right = new FormAttachment(oldSolutionNameInput, 0, SWT.RIGHT);
		newSolutionNameInput.setLayoutData(formData);

		Label newSolutionStar = new Label(shell, SWT.SHADOW_NONE);
		newSolutionStar.setText("*");
		formData = new FormData();
		formData.right = new FormAttachment(newSolutionSpaceLabel, SWTUtils.zoom(7), SWT.RIGHT);
		formData.top = new FormAttachment(newSolutionSpaceLabel, SWTUtils.zoom(3), SWT.TOP);
		newSolutionStar.setLayoutData(formData);
		newSolutionStar.setForeground(red);
		newSolutionStar.setFont(new Font(display, "", 10, SWT.NONE));

		// 确定
		buttonConfirm = new Button(shell, SWT.PUSH);
		buttonConfirm.setText("确定");

		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		// Confirm's right edge is at 45% of the width and cancel's left edge at 55%, which centres
		// the pair with a gap between them.
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		buttonConfirm.setLayoutData(formData);

		// The action itself is the listener, so clicks on confirm reach widgetSelected below.
		buttonConfirm.addSelectionListener(this);

		// 取消
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");

		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(buttonConfirm, 0, SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);

		buttonCancel.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// 提示
		final Button buttonPoint = new Button(shell, SWT.PUSH);
		buttonPoint.setText("提示");
		buttonPoint.setFont(new Font(display, "微软雅黑", 8, 2048));
		formData = new FormData(SWTUtils.zoom(35), SWTUtils.zoom(20));
		formData.right = new FormAttachment(100);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(0));
		buttonPoint.setLayoutData(formData);
		// This hint button is created but hidden. Its text describes two uses: renaming a source
		// solution to a new name, and re-pointing plugins and extensions from a missing solution
		// to a package solution.
		buttonPoint.setVisible(false);
		buttonPoint.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageDialog.openInformation(shell, "提示",
						"1、当原方案为源码时，新方案必须是不存在的方案，需要手动输入\n  功能：将原方案重命名为新方案，包括更改所有的配置信息包括数据库\n"
						+ "2、 原方案不存在时，新方案必须为二进制方案 \n  功能：将原本基于原方案设计的插件和扩展包括数据库均调整引用至新方案\n\n"
								+ "注意： 该功能完成后有概率在GongqiERP/WEB-INF/layers下对应层级的文件夹中遗留未改名的文件, "
								+ "请检查若存在可尝试手动刷新LayerProject项目再删除该文件");
			}
		});
		// 弹出在屏幕中央
		showInScreenCenter(shell);
	}

	/**
	 * Runs the checks in order; the first failure shows a message and returns, leaving the dialog
	 * open for correction. The old name is only checked for being blank, while the new name must
	 * be 5 to 25 characters, must not start or end with a dot, must differ from the old name and
	 * must pass solutionNameFocusMsg.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// 检验原方案名
		String oldSolutionName = oldSolutionNameInput.getText();
		if (StringUtils.isBlank(oldSolutionName)) {
			MessageDialog.openInformation(shell, "提示", "原方案名称不允许为空");
			return;
		}
		// 检验新方案名
		String newSolutionName = newSolutionNameInput.getText();
		if (StringUtils.isBlank(newSolutionName)) {
			MessageDialog.openInformation(shell, "提示", "新方案不允许为空");
			return;
		}
		if (!(newSolutionName.length() <= 25 && newSolutionName.length() >= 5)) {
			MessageDialog.openInformation(shell, "提示", "新方案最大长度超过25个字符或最小长度小于5个字符");
			return;
		}
		if (newSolutionName.startsWith(".") || newSolutionName.endsWith(".")) {
			MessageDialog.openInformation(shell, "提示", "新方案不能存在以“.”开头或以“.”结尾");
			return;
		}
		if (newSolutionName.equals(oldSolutionName)) {
			MessageDialog.openInformation(shell, "提示", "原方案和新方案的名称不能相同");
			return;
		}

		// 检验方案名
		boolean flag = solutionNameFocusMsg(newSolutionName);
		if (!flag) {
			// solutionNameFocusMsg has already shown the reason.
			return;
		}

		// 检验方案是否存在
		List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolutions();
		String solutionName = "";
		for (SolutionDefinition solutionDefinition : solutions) {
			solutionName = solutionDefinition.getSolutionName();
			// A same-named solution in Package mode is allowed, since that is the case of moving
			// onto a binary solution; a same-named solution in any other mode blocks the rename.
			if (solutionName.equals(newSolutionName)
					&& solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Package) {
				MessageDialog.openInformation(shell, "提示", "新方案为源码方案且已经存在");
				return;
			}
		}

		try {
			File dravedorDirFile = FrameworkEnvironment.getDravedorDir();
			Database database = this.getDatabase();
			AdjustNameService adjust = new AdjustNameService();
			// getCanonicalPath may throw IOException; it is caught below together with any failure
			// from getDatabase or the service.
			boolean changeFlag = adjust.adjustSolutionName(dravedorDirFile.getCanonicalPath(), oldSolutionName,
					newSolutionName, database);
			// Layers are re-resolved only when the service reports success, but the shell closes
			// either way, with no message when changeFlag is false.
			if (changeFlag) {
				MessageDialog.openInformation(shell, "提示",
						String.format("原方案%s成功调整为方案%s", oldSolutionName, newSolutionName));
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
			}
			shell.close();
		} catch (Throwable ex) {
			this.log.error(String.format("调整%s方案错误", oldSolutionName), ex);
			MessageDialog.openError(shell, "提示", ex.getMessage());
		}

	}

	/**
	 * 方案名称的校验，不合法时弹出提示
	 * 
	 * @param newSolutionSpace
	 * @return 名称为空或合法时为true
	 */
	private boolean solutionNameFocusMsg(String newSolutionSpace) {
		// Empty input counts as valid so an untouched box is not flagged; widgetSelected catches
		// blank names separately before calling this.
		if (newSolutionSpace.equals("") || newSolutionSpace == null) {
			return true;
		}
		// 检验插件空间是否合法
		if (!newSolutionSpace.matches("^[a-zA-Z.]+")) {
			MessageDialog.openInformation(shell, "提示", "新方案名称不支持字母(a-z,A-Z)和“.”以外的字符");
			return false;
		}
		if (newSolutionSpace.indexOf("..") != -1) {
			MessageDialog.openInformation(shell, "提示", "插件空间存在以连续多个点号");
			return false;
		}
		// 转小写字母
		String newSolutionNameLower = newSolutionSpace.toLowerCase();
		// 检验其分割段长度是否为1以及是否匹配sys|obj|iny|ent|app|plg|ext|prj
		String[] solutionPartList = newSolutionNameLower.split("\\.");
		// For "acme.ab.x" the loop stops at "x" because it is one letter long. split drops
		// trailing empty strings, so "acme." yields just "acme", while ".acme" yields an empty
		// first part of length 0 that passes this check.
		for (int i = 0; i < solutionPartList.length; i++) {
			if (solutionPartList[i].length() == 1) {
				MessageDialog.openInformation(shell, "提示", "插件空间以“.”分割的相关部分的存在长度小于2");
				return false;
			}
			// matches needs the whole part to equal one of the eight words, so "apps" passes but
			// "App" lowercased to "app" fails.
			if (solutionPartList[i].matches("sys|obj|iny|ent|app|plg|ext|prj")) {
				MessageDialog.openInformation(shell, "提示", "插件空间以“.”分割的相关部分存在sys、obj、iny、ent、app、plg、ext、prj字符（包含大小写）");
				return false;
			}
		}

		return true;
	}

	/**
	 * 进一步检验方案名称是否合法
	 * 
	 * @param namePartLower
	 * @return 各分割段均不为保留字时为true
	 */
	private boolean solutionNamePart(String namePartLower) {
		// Unlike solutionNameFocusMsg, this shows no message and ignores part length; callers pass
		// text that is already lowercased.
		String[] newNamePartList = namePartLower.split("\\.");
		for (int i = 0; i < newNamePartList.length; i++) {
			if (newNamePartList[i].matches("sys|obj|iny|ent|app|plg|ext|prj")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads two XML files under the container's WEB-INF/config folder. DataArea.xml names the dev
	 * data area; a value of "dev", for example, selects dataArea.dev.xml. The session-factory url,
	 * username and password properties in that file are then used to open the Database. A missing
	 * node makes selectSingleNode return null, so the getText call throws, and widgetSelected's
	 * catch reports the error.
	 */
	private Database getDatabase() {
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		File containerDir = environment.getContainerDir();
		// 获取当前(dev_data_area)数据区域
		File dataAreaFile = new File(containerDir, "/WEB-INF/config/DataArea.xml");
		Document dataAreaDoc = FileUtils.readFileToDocument(dataAreaFile);
		Element dataAreaRootElement = dataAreaDoc.getRootElement();
		String devDataArea = dataAreaRootElement
				.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']")
				.getText();

		// 配置文件路径
		File dataAreaConfigurationFile = new File(containerDir, String.format(
				"/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea));
		Document dataAreaConfigurationDoc = FileUtils.readFileToDocument(dataAreaConfigurationFile);
		Element dataAreaConfigurationElement = dataAreaConfigurationDoc.getRootElement();

		// 获取绑定属性
		final Element sessionFactoryElement = (Element) dataAreaConfigurationElement
				.selectSingleNode("./hibernate-configuration/session-factory");
		String jdbcUrl = sessionFactoryElement.selectSingleNode(
				String.format("./property[@name='%s']", "hibernate.connection.url")).getText();
		String jdbcUsername = sessionFactoryElement.selectSingleNode(
				String.format("./property[@name='%s']", "hibernate.connection.username")).getText();
		String jdbcPassword = sessionFactoryElement.selectSingleNode(
				String.format("./property[@name='%s']", "hibernate.connection.password")).getText();

		// DesignerServer.db_ignoreRegexs is passed to the factory together with the three
		// connection values read above.
		Database database = DatabaseFactory.createDatabase(jdbcUrl, jdbcUsername, jdbcPassword,
				DesignerServer.db_ignoreRegexs);
		return database;
	}
}
