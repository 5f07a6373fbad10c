/*
 * Shows a modal dialog that collects a namespace, a name, a label and a bind flag, then creates a
 * solution named "namespace.name". While the user types, modify listeners roll back any edit that
 * breaks the allowed character pattern to the last accepted text, which is kept under the
 * "lastText" widget data key. Focus-lost listeners then colour a field pink, with a hint, when it
 * holds a reserved segment or has the wrong length. The confirm handler repeats these checks with
 * stricter patterns before calling the solution service and then the project manager.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 创建解决方案
 */
public class CreateSolutionAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Length bounds that the focus-lost and confirm checks use; the namespace editor itself
	 * accepts up to 25 characters, so lengths 21 to 25 are only caught by those checks.
	 */
	private final int NAMESPACE_MIN_LENGTH = 1;
	private final int NAMESPACE_MAX_LENGTH = 20;
	private final int NAME_MIN_LENGTH = 1;
	private final int NAME_MAX_LENGTH = 15;

	/**
	 * These widgets are built anew on each run and are read later by the confirm handler.
	 */
	private Shell shell;
	private Button button_Confirm;
	private StringEditor namespaceEditor;
	private StringEditor nameEditor;
	private StringEditor labelEditor;
	private BooleanEditor bindObjectEditor;

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();

		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("创建方案");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(300), SWTUtils.zoom(220));

		// Pink marks a field that failed its focus-lost check, and white restores it.
		Color pink = new Color(display, 255, 218, 185);
		Color white = new Color(display, 255, 255, 255);
		FormData formData;
		int labelRatio = 25;

		namespaceEditor = new StringEditor(shell, "应用空间");
		namespaceEditor.setMessage("例：dravedor.df");
		namespaceEditor.setToolTipText("仅支持字母、数字和点号(a-zA-Z0-9.)");
		namespaceEditor.setLabelRatio(labelRatio);
		namespaceEditor.setMaxLength(25);

		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(15));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-15));
		namespaceEditor.setLayoutData(formData);

		nameEditor = new StringEditor(shell, "应用名称");
		nameEditor.setMessage("例：invent");
		nameEditor.setToolTipText("仅支持字母(a-zA-Z)");
		nameEditor.setLabelRatio(labelRatio);
		nameEditor.setMaxLength(NAME_MAX_LENGTH);
		nameEditor.belowLayoutData(namespaceEditor, 10);

		labelEditor = new StringEditor(shell, "应用标签");
		labelEditor.setMessage("例：库存管理");
		labelEditor.setLabelRatio(labelRatio);
		labelEditor.setMaxLength(20);
		labelEditor.belowLayoutData(nameEditor, 10);

		bindObjectEditor = new BooleanEditor(shell, "绑定对象层");
		bindObjectEditor.setValue(true);
		bindObjectEditor.setLabelRatio(labelRatio);
		bindObjectEditor.belowLayoutData(labelEditor, 10);

		// Stores each accepted value as "lastText" so that a rejected edit can be rolled back to
		// it.
		namespaceEditor.addModifyListener(e -> {
			String namespace = namespaceEditor.getValue();

			if (StringUtils.isBlank(namespace)) {
				namespaceEditor.setData("lastText", "");
			} else if (namespace.matches("^[a-zA-Z0-9]+(\\.[a-zA-Z0-9]*)*") && namespace.indexOf("..") == -1) {
				namespaceEditor.setData("lastText", namespace);
			} else {
				String lastText = (String) namespaceEditor.getData("lastText");
				namespaceEditor.setValue(lastText == null ? "" : lastText);
			}
		});

		namespaceEditor.addFocusListener(FocusListener.focusLostAdapter(e -> {
			String namespace = namespaceEditor.getValue();

			// An empty field that has never been edited is left uncoloured; once text has been
			// typed and cleared, "lastText" is "" rather than null, so the length check below
			// turns it pink.
			if (StringUtils.isBlank(namespace) && namespaceEditor.getData("lastText") == null) {
				namespaceEditor.setData("lastText", "");
			} else if (!validateKeywords(namespace)) {
				namespaceEditor.setBackground(pink);
				namespaceEditor.setToolTipText("提示：命名空间不允许包含sys、obj、iny、ent、app、plg、ext、layers字符");
			} else if (namespace.length() > NAMESPACE_MAX_LENGTH || namespace.length() < NAMESPACE_MIN_LENGTH) {
				namespaceEditor.setBackground(pink);
				namespaceEditor
						.setToolTipText(String.format("提示：应用空间长度不符合长度要求，最小长度%s，最大长度%s", NAMESPACE_MIN_LENGTH, NAMESPACE_MAX_LENGTH));
			} else {
				namespaceEditor.setBackground(white);
				namespaceEditor.setToolTipText("仅支持字母、数字和点号(a-zA-Z0-9.)");
			}
		}));

		nameEditor.addModifyListener(e -> {
			String solutionName = nameEditor.getValue();

			// Only letters and digits survive; an edit like "inv-" reverts to "inv".
			if (StringUtils.isBlank(solutionName)) {
				nameEditor.setData("lastText", "");
			} else if (!solutionName.matches("^[a-zA-Z0-9]+")) {
				String lastText = (String) nameEditor.getData("lastText");
				nameEditor.setValue(lastText == null ? "" : lastText);
			} else {
				nameEditor.setData("lastText", solutionName);
			}
		});

		nameEditor.addFocusListener(FocusListener.focusLostAdapter(e -> {
			String solutionName = nameEditor.getValue();

			// This has no blank guard, so an empty name reaches the length check (0 < 1) and turns
			// pink.
			if (!validateKeywords(solutionName)) {
				nameEditor.setBackground(pink);
				nameEditor.setToolTipText("提示：应用名称不允许为sys、obj、iny、ent、app、plg、ext、layers字符");
			} else if (solutionName.length() > NAME_MAX_LENGTH || solutionName.length() < NAME_MIN_LENGTH) {
				nameEditor.setBackground(pink);
				nameEditor.setToolTipText(String.format("提示：应用名称长度不符合长度要求，最小长度%s，最大长度%s", NAME_MIN_LENGTH, NAME_MAX_LENGTH));
			} else {
				nameEditor.setBackground(white);
				nameEditor.setToolTipText("仅支持字母和数字(a-zA-Z0-9)");
			}
		}));

		button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		// The confirm button ends at 45% of the width and cancel starts at 55%, so they sit on
		// either side of the centre with bottoms aligned.
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK_Confirm));

		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			shell.close();
		}));

		// 窗口居中显示
		showInScreenCenter(shell);
	}

	/**
	 * Validates the fields in order (namespace, name, label) and stops at the first failure with
	 * an information dialog, leaving the dialog open for correction.
	 */
	private void buttonOK_Confirm(SelectionEvent e) {
		String namespace = namespaceEditor.getValue();

		if (StringUtils.isBlank(namespace)) {
			MessageDialog.openInformation(shell, "提示", "应用空间不允许为空");
			return;
		}

		// This is stricter than the typing filter: the value must start with a letter and have no
		// empty segments, so "1abc" or "dravedor." pass while typing but are rejected here.
		if (!namespace.matches("^[a-zA-Z]+(\\.[a-zA-Z0-9]+)*")) {
			MessageDialog.openInformation(shell, "提示", "应用空间无效，仅支持大小写字母与数字");
			return;
		}

		if (!validateKeywords(namespace)) {
			MessageDialog.openInformation(shell, "提示", "提示：命名空间不允许包含sys、obj、iny、ent、app、plg、ext、layers字符");
			return;
		}

		if (namespace.length() > NAMESPACE_MAX_LENGTH || namespace.length() < NAMESPACE_MIN_LENGTH) {
			MessageDialog.openInformation(shell, "提示",
					String.format("提示：应用空间长度不符合长度要求，最小长度%s，最大长度%s", NAMESPACE_MIN_LENGTH, NAMESPACE_MAX_LENGTH));
			return;
		}

		String name = nameEditor.getValue();

		if (StringUtils.isBlank(name)) {
			MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
			return;
		}

		if (!name.matches("^[a-zA-Z0-9]+")) {
			MessageDialog.openInformation(shell, "提示", "应用名称无效，仅支持大小写字母与数字");
			return;
		}

		if (!validateKeywords(name)) {
			MessageDialog.openInformation(shell, "提示", "应用名称不允许为sys、obj、iny、ent、app、plg、ext、layers字符");
			return;
		}

		if (name.length() > NAME_MAX_LENGTH || name.length() < NAME_MIN_LENGTH) {
			MessageDialog.openInformation(shell, "提示",
					String.format("应用名称长度不符合长度要求，最小长度%s，最大长度%s", NAME_MIN_LENGTH, NAME_MAX_LENGTH));
			return;
		}

		String label = labelEditor.getValue();

		if (StringUtils.isBlank(label)) {
			MessageDialog.openInformation(shell, "提示", "应用标签不允许为空");
			return;
		}

		boolean bindObject = bindObjectEditor.getValue();
		// For example, "dravedor.df" and "invent" give "dravedor.df.invent".
		String solutionName = String.format("%s.%s", namespace, name);

		// The service call runs before the project manager call; if either throws, the error is
		// logged and shown, and the shell stays open for another attempt.
		try {
			SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
			solutionService.createSolution(solutionName, label, bindObject, false);

			IDEProjectManager projectManager = ObjectContainer.getInstance(IDEProjectManager.class);
			projectManager.createSolution(solutionName);
			MessageDialog.openInformation(shell, "提示", String.format("%s方案创建成功", solutionName));
			shell.close();
		} catch (Throwable ex) {
			log.error(String.format("创建%s方案错误", solutionName), ex);
			MessageDialog.openError(shell, "提示", ex.getMessage());
		}
	}

	/**
	 * 检查保留关键字
	 * 
	 * @param text
	 * @return true表示没有非法关键字，false表示有非法关键字
	 */
	private boolean validateKeywords(String text) {
		// Blank text is treated as keyword-free; emptiness is reported by the callers' own blank
		// and length checks.
		if (StringUtils.isBlank(text)) {
			return true;
		}

		// Matching is per dot-separated segment and ignores case, so "dravedor.App" fails while
		// "application" passes. Text made only of dots splits into an empty array and returns
		// true.
		String[] items = text.split("\\.");

		if (items.length > 0) {
			for (String item : items) {
				if ("sys".equalsIgnoreCase(item) || "obj".equalsIgnoreCase(item) || "iny".equalsIgnoreCase(item)
						|| "ent".equalsIgnoreCase(item) || "app".equalsIgnoreCase(item) || "plg".equalsIgnoreCase(item)
						|| "ext".equalsIgnoreCase(item) || "layers".equalsIgnoreCase(item)) {
					return false;
				}
			}

			return true;
		} else {
			return true;
		}
	}
}
