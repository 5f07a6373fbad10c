/*
 * Implements a modal SWT dialog that lists form item XML elements in a checkbox tree. Each row
 * compares the item's name with the name derived from the data source field it references, and
 * mismatched rows start out checked. The constructor stores the item elements and the data source
 * element. open() builds the shell, and buildTree runs checkName for each element. The confirm
 * button calls doBus, which gathers the checked mismatched rows into items and renames each one
 * through updateFormItemName. That call updates the matching label in every FormDataSyn.treeUis
 * tree and marks the owning entity unsaved.
 */
package info.dravedor.got.tool;

import dravedor.designer.utils.GOTHelper;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.utils.Images;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Holds no result of its own; open() blocks until the shell is disposed and then returns whatever
 * is in result.
 */
public class EnterNodeResetFormDataSource extends Dialog {
	protected Object result;
	protected Shell shell;
	/**
	 * The form item elements to check; each one becomes a top-level row of the tree.
	 */
	private List<Element> formItemElements;
	private Tree tree;
	private Label info_2;

	/**
	 * The data source whose fields the item names are matched against; its grandparent's
	 * FormDesign child is the scope used for uniqueness checks when renaming.
	 */
	private Element formDataSourceElement;

	/**
	 * Create the dialog.
	 */
	public EnterNodeResetFormDataSource(Shell parent, int style, List<Element> formItemElements, Element formDataSourceElement) {
		super(parent, style);
		// This sets the Dialog's own text; createContents gives the shell a separate title.
		setText("ref");
		this.formItemElements = formItemElements;
		this.formDataSourceElement = formDataSourceElement;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// Runs a nested event loop, so the call does not return until the shell is closed by one
		// of the buttons or disposed.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {

		// The shell is created afresh on each open(), so every call rebuilds the tree from
		// formItemElements.
		shell = new Shell(getParent(), getStyle());
		shell.setSize(850, 500);
		shell.setText("重置关联节点名称");

		shell.setImage(Images.getIcon("EnumItem.png"));

		// Centres the fixed 850x500 shell on its monitor; for a 1920x1080 monitor at 0,0 this
		// gives x = (1920-850)/2 = 535 and y = (1080-500)/2 = 290.
		Monitor monitor = shell.getMonitor();
		Rectangle bounds = monitor.getBounds();
		Rectangle rect = shell.getBounds();
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);

		shell.setLayout(new FormLayout());

		// Rows carry check states that are read by doBus and set by buildTree and setChildChecked.
		tree = new Tree(shell, 2658);
		TreeColumn name1 = new TreeColumn(tree, 16777216);
		name1.setWidth(500);
		name1.setText("【类型】名称");
		TreeColumn name2 = new TreeColumn(tree, 16777216);
		name2.setWidth(200);
		name2.setText("父节点【类型】名称");
		TreeColumn name3 = new TreeColumn(tree, 16777216);
		name3.setWidth(80);
		name3.setText("比对结果");

		tree.setHeaderVisible(true);

		// syncExec runs the build on the default display's thread and blocks until it finishes, so
		// the tree is full before the layout data is set.
		org.eclipse.swt.widgets.Display.getDefault().syncExec(new Runnable() {
			public void run() {
				buildTree(formItemElements, tree, null);
			}
		});
		{
			// The tree fills the shell except for a 27-pixel strip at the bottom, which holds the
			// buttons and the label.
			FormData fd_table = new FormData();
			fd_table.top = new FormAttachment(0, 0);
			fd_table.bottom = new FormAttachment(100, -27);
			fd_table.left = new FormAttachment(0, 0);
			fd_table.right = new FormAttachment(100, 0);
			tree.setLayoutData(fd_table);
		}
		{
			Button button = new Button(shell, 8388608);
			button.setText("  确定  ");
			{
				FormData fd_button = new FormData();
				fd_button.top = new FormAttachment(tree, 2);
				fd_button.bottom = new FormAttachment(100, -2);
				fd_button.right = new FormAttachment(100, -2);
				button.setLayoutData(fd_button);
			}
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// doBus returns how many rows it renamed; the dialog closes only when at least
					// one was renamed, otherwise it stays open with an info message.
					int all = doBus();

					if (all > 0) {
						GOTMessageDialog.info(new StringBuilder("修改成功").append(all).append("条").toString());
						shell.close();
					} else {
						GOTMessageDialog.info("没有需要修改的FormItem");
					}
				}
			});
		}
		{
			Button button_calcel = new Button(shell, 8388608);
			button_calcel.setText("  取消 ");
			{
				FormData fd_button = new FormData();
				fd_button.top = new FormAttachment(tree, 2);
				fd_button.bottom = new FormAttachment(100, -2);
				fd_button.left = new FormAttachment(0, 2);
				button_calcel.setLayoutData(fd_button);
			}
			button_calcel.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					shell.close();
				}
			});
		}
		{
			// The label shares the bottom strip with the cancel button, spanning from the left
			// edge to 90% of the width.
			info_2 = new Label(shell, 0);
			FormData fd_info = new FormData();
			fd_info.top = new FormAttachment(tree, 2);
			fd_info.bottom = new FormAttachment(100, -2);
			fd_info.left = new FormAttachment(0, 2);
			fd_info.right = new FormAttachment(90, 0);
			info_2.setLayoutData(fd_info);
		}

		// For event type 32, a point outside any row cancels the event via doit; on a row, the
		// row's current check state is copied to every descendant.
		tree.addListener(32, new Listener() {
			public void handleEvent(Event event) {
				Point point = new Point(event.x, event.y);
				TreeItem treeItem = tree.getItem(point);

				if (treeItem == null) {
					event.doit = false;
					return;
				}

				boolean check = treeItem.getChecked();
				setChildChecked(check, treeItem);
			}
		});

		// Adds the shell to GOTMessageDialog's shells collection.
		GOTMessageDialog.shells.add(shell);
	}

	/**
	 * Builds one row per element in list order, all under the same parent item, or as roots when
	 * parentItem is null.
	 */
	private void buildTree(List<Element> formItemElements, Tree treeParent, TreeItem parentItem) {

		for (Element formItemElement2 : formItemElements) {
			buildTree(formItemElement2, treeParent, parentItem);
		}

	}

	/**
	 * Builds a single row with no recursion into the element's children. A child row expands its
	 * parent only when that parent is a root, and a root row expands itself.
	 */
	private void buildTree(Element formItemElement, Tree treeParent, TreeItem parentItem) {

		TreeItem trtmNewTreeitem = null;
		if (parentItem != null) {
			trtmNewTreeitem = new TreeItem(parentItem, 0);
			if (parentItem.getParentItem() == null) {
				parentItem.setExpanded(true);
			}
		} else {
			trtmNewTreeitem = new TreeItem(treeParent, 0);
			trtmNewTreeitem.setExpanded(true);
		}
		// Column 0 reads as "[type]name", for example "[StringEditor]ds_code".
		String text = new StringBuilder("[").append(formItemElement.attributeValue("type")).append("]").append(formItemElement.attributeValue("name")).toString();
		trtmNewTreeitem.setData(formItemElement);
		trtmNewTreeitem.setText(text);
		trtmNewTreeitem.setImage(extendsChainTreeIconFunc(formItemElement));

		// Column 2 holds the checkName result as text; doBus later matches this exact mismatch
		// string to pick the rows to rename, so the two literals must stay identical.
		String label2 = "一致";
		if (!checkName(formItemElement)) {
			label2 = "不一致";
		}

		if (label2.equals("不一致")) {

			trtmNewTreeitem.setChecked(true);
		}

		// Column 1 shows the parent as "[type]name", using the parent's tag name in place of type
		// when it has no type attribute.
		if (formItemElement.getParent() != null) {
			String text_parent = new StringBuilder("[").append(formItemElement.getParent().attribute("type") != null ? formItemElement.getParent().attributeValue("type") : formItemElement.getParent().getName()).append("]").append(formItemElement.getParent().attributeValue("name")).toString();
			trtmNewTreeitem.setText(1, text_parent);
		}

		trtmNewTreeitem.setText(2, label2);
	}

	/**
	 * Sets the given state on every descendant, depth first; leaf rows are left unchanged.
	 */
	private void setChildChecked(boolean check, TreeItem treeItem) {

		TreeItem[] treeItems = treeItem.getItems();
		for (TreeItem treeItem2 : treeItems) {
			treeItem2.setChecked(check);
			setChildChecked(check, treeItem2);
		}

	}

	private Image extendsChainTreeIconFunc(Element item) {
		// Every row gets the same Default.png icon; the element argument does not affect the
		// choice.
		return Images.getIcon("Default.png");

	}

	/**
	 * Returns the number of rows renamed. Only top-level rows are scanned, and a row counts only
	 * if it is checked and column 2 shows the mismatch text.
	 */
	private int doBus() {

		int i = 0;

		TreeItem[] treeItems = tree.getItems();
		for (TreeItem treeItem : treeItems) {
			if (treeItem.getChecked() && treeItem.getText(2).equals("不一致")) {
				items.add(treeItem);
			}
		}

		// Rows whose data source field cannot be found are skipped through continue before i is
		// incremented, so they are not counted.
		for (TreeItem treeItem : items) {
			if (treeItem.getText(2).equals("不一致")) {
				Element formItemElement = (Element) treeItem.getData();
				String formItemType = formItemElement.attributeValue("type");
				// Uniqueness is checked across every FormItem descendant of this FormDesign
				// element, not only among the rows in this dialog.
				Element formDesignerElement = formDataSourceElement.getParent().getParent().element("FormDesign");
				String formItemName = null;
				// These editor types take their new name from the data source field named by their
				// Extends property.
				if (formItemType.equals("StringEditor") || formItemType.equals("LongEditor") || formItemType.equals("DecimalEditor") || formItemType.equals("DateEditor") || formItemType.equals("TimeEditor") || formItemType.equals("DateTimeEditor") || formItemType.equals("EnumEditor") || formItemType.equals("BooleanEditor")) {
					Element extendsProperty = GOTHelper.getProperty(formItemElement, "Extends");
					// The field is matched by the Extends property's refentityid and refinnerid,
					// with its Field value equal to the Extends value; the trailing ../../..
					// climbs from that Value back up to the FormDataSourceField.
					String xpath = String.format("./FormDataSourceFields/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s']/../../..", extendsProperty.attributeValue("refentityid"), extendsProperty.attributeValue("refinnerid"), extendsProperty.elementText("Value"));

					Element formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);

					if (formDataSourceField == null) {
						continue;
					}
					// Dots in the field name become underscores; for data source "ds" and field
					// "cust.code" the base name is "ds_cust_code".
					formItemName = new StringBuilder(String.valueOf(formDataSourceElement.attributeValue("name"))).append("_").append(formDataSourceField.attributeValue("name").replace(".", "_")).toString();
					// When the base name is taken, counters from 1 upward are appended until a
					// name is free; if "ds_cust_code" and "ds_cust_code1" both exist, the result
					// is "ds_cust_code2".
					if (formDesignerElement.selectSingleNode(String.format(".//FormItem[@name='%s']", formItemName)) != null) {
						int seq = 1;
						loop: while (true) {
							formItemName = new StringBuilder(String.valueOf(formDataSourceElement.attributeValue("name"))).append("_").append(formDataSourceField.attributeValue("name").replace(".", "_")).append(seq).toString();
							if (formDesignerElement.selectSingleNode(String.format(".//FormItem[@name='%s']", formItemName)) == null) {
								break loop;
							}
							seq++;
						}
					}
					updateFormItemName(formItemElement, formItemName);
				} else if ("FieldGroup".equals(formItemType)) {
					Element componentProperty = GOTHelper.getProperty(formItemElement, "Component");
					// The format has two placeholders, so the third argument (the Value) is
					// ignored. Only Component-type fields are matched, and only by refentityid and
					// refinnerid.
					String xpath = String.format("./FormDataSourceFields/FormDataSourceField[@type='Component']/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", componentProperty.attributeValue("refentityid"), componentProperty.attributeValue("refinnerid"), componentProperty.elementText("Value"));

					Element formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);

					if (formDataSourceField == null) {
						continue;
					}
					// The group's base name keeps any dots in the field name as they are, unlike
					// the editor branch.
					formItemName = new StringBuilder(String.valueOf(formDataSourceElement.attributeValue("name"))).append("_").append(formDataSourceField.attributeValue("name")).toString();
					int seq = 1;
					// Each pass first moves the group name to a free numbered name if it is taken.
					// It then requires every child's derived name, "<group>_<last segment of
					// Extends>", to be free as well. Example: with "ds_addr" free but
					// "ds_addr_city" taken, the next pass tries "ds_addr1" and seq becomes 2.
					loop: while (true) {
						if (formDesignerElement.selectSingleNode(String.format(".//FormItem[@name='%s']", formItemName)) != null) {
							loop2: while (true) {
								formItemName = new StringBuilder(String.valueOf(formDataSourceElement.attributeValue("name"))).append("_").append(formDataSourceField.attributeValue("name")).append(seq).toString();
								if (formDesignerElement.selectSingleNode(String.format(".//FormItem[@name='%s']", formItemName)) == null) {
									break loop2;
								}
								seq++;
							}
						}
						// the group name is only usable if none of its children's derived names are taken
						boolean pass = true;
						List<Element> formItems = formItemElement.selectNodes("./FormItem");
						for (Element formItem : formItems) {
							String extendsValue = GOTHelper.getPropertyValue(formItem, "Extends");
							if (formDesignerElement.selectSingleNode(String.format(".//FormItem[@name='%s_%s']", formItemName, extendsValue.substring(extendsValue.lastIndexOf(".") + 1))) != null) {
								pass = false;
								break;
							}
						}
						// The group and all of its direct FormItem children are renamed together,
						// so each child name is the chosen group name plus the last dot-separated
						// segment of its Extends value.
						if (pass) {
							updateFormItemName(formItemElement, formItemName);
							List<Element> formItems1 = formItemElement.selectNodes("./FormItem");
							for (Element formItem : formItems1) {
								String extendsValue = GOTHelper.getPropertyValue(formItem, "Extends");
								String name = new StringBuilder(String.valueOf(formItemName)).append("_").append(extendsValue.substring(extendsValue.lastIndexOf(".") + 1)).toString();
								updateFormItemName(formItem, name);
							}
							break loop;
						}
						// a child name collides: move on to the next numbered group name
						formItemName = new StringBuilder(String.valueOf(formDataSourceElement.attributeValue("name"))).append("_").append(formDataSourceField.attributeValue("name")).append(seq).toString();
						seq++;

					}

				}

				// Counts a row once even when it is a FieldGroup whose children were renamed with
				// it.
				i++;

			}

		}
		return i;
	}

	/**
	 * Finds the tree item for the element through FormDataSyn and uses its "id" data to locate the
	 * same node in each FormDataSyn.treeUis entry. It relabels that node before it writes the new
	 * name attribute.
	 */
	private void updateFormItemName(Element formItemElement, String formItemName) {

		TreeItem treeItem_tar = FormDataSyn.getTreeItrmByElement(formItemElement, null);

		for (TreeUi ui : FormDataSyn.treeUis) {
			TreeItem tar = ui.itemsMap.get(treeItem_tar.getData("id").toString());
			if (tar != null) {
				String result = "";
				// FormItem elements are labelled "type::name", for example
				// "StringEditor::ds_code"; any other element shows only the name.
				if (formItemElement.getName().equals("FormItem")) {
					result = new StringBuilder(String.valueOf(formItemElement.attributeValue("type"))).append("::").append(formItemName).toString();
				} else {
					result = formItemName;
				}
				tar.setText(result);
			}
		}

		formItemElement.addAttribute("name", formItemName);
		// After the attribute changes, the whole owning entity element is passed to GotXmlDto's
		// updateEntityElement.
		GotXmlDto.getInstance().updateEntityElement(NodeGOT.getEntity(formItemElement));
		// The entity's tree node in each TreeUi is marked unsaved through FormDataSyn.setUnSave,
		// located by the same id lookup.
		TreeItem entityItem = FormDataSyn.getTreeItrmByElement(NodeGOT.getEntity(formItemElement), null);
		for (TreeUi ui : FormDataSyn.treeUis) {
			String id = entityItem.getData("id").toString();
			TreeItem tar = ui.itemsMap.get(id);
			if (tar != null) {
				FormDataSyn.setUnSave(tar);
			}
		}

	}

	/**
	 * Filled by doBus with the rows to rename; it is a field, so the entries stay after the call
	 * returns.
	 */
	public List<TreeItem> items = new ArrayList<>();

	/**
	 * Returns true when the name matches the expected pattern. It also returns true when the type
	 * is not handled, when a group has a blank Component, or when no matching data source field is
	 * found, so none of those rows are pre-checked.
	 */
	private boolean checkName(Element formItemElement) {
		String xpath = "";
		String formItemType = formItemElement.attributeValue("type");
		if (formItemType.equals("StringEditor") || formItemType.equals("LongEditor") || formItemType.equals("DecimalEditor") || formItemType.equals("DateEditor") || formItemType.equals("TimeEditor") || formItemType.equals("DateTimeEditor") || formItemType.equals("EnumEditor") || formItemType.equals("BooleanEditor")) {

			Element extendsProperty = GOTHelper.getProperty(formItemElement, "Extends");

			Element parentElement = formItemElement.getParent();

			// An editor inside a FieldGroup that has a Component is judged against its group's
			// name rather than the data source name.
			if ("FieldGroup".equals(parentElement.getName()) && StringUtils.isNotBlank(GOTHelper.getPropertyValue(parentElement, "Component"))) {
				Element componentProperty = GOTHelper.getProperty(parentElement, "Component");

				xpath = String.format("./FormDataSourceFields/FormDataSourceField[@type='Component']/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", componentProperty.attributeValue("refentityid"), componentProperty.attributeValue("refinnerid"), componentProperty.elementText("Value"));

				Element formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);

				if (formDataSourceField == null) {
					return true;
				}
				// The group's name must be the data source name, an underscore and the component
				// field name, with optional trailing digits; "ds_addr" and "ds_addr2" both pass.
				String formItemNameRegex = String.format("^%s_%s[0-9]*$", formDataSourceElement.attributeValue("name"), formDataSourceField.attributeValue("name"));

				if (parentElement.attributeValue("name").matches(formItemNameRegex)) {

					xpath = String.format("./FormDataSourceFields/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s']/../../..", extendsProperty.attributeValue("refentityid"), extendsProperty.attributeValue("refinnerid"), extendsProperty.elementText("Value"));

					formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);

					if (formDataSourceField == null) {
						return true;
					}
					// Despite the variable name, this is an exact string, not a pattern. It takes
					// the text after the first dot of the field name, or the whole name if there
					// is no dot; for group "ds_addr2" and field "addr.city" the expected name is
					// "ds_addr2_city".
					formItemNameRegex = String.format("%s_%s", parentElement.attributeValue("name"), formDataSourceField.attributeValue("name").substring(formDataSourceField.attributeValue("name").indexOf(".") + 1));
					return formItemElement.attributeValue("name").equals(formItemNameRegex);
				} else {
					return false;
				}

			} else {
				xpath = String.format("./FormDataSourceFields/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s']/../../..", extendsProperty.attributeValue("refentityid"), extendsProperty.attributeValue("refinnerid"), extendsProperty.elementText("Value"));

				Element formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);

				if (formDataSourceField == null) {
					return true;
				}
				// For a free-standing editor, dots become underscores and trailing digits are
				// allowed, so "ds_cust_code" and "ds_cust_code3" both match field "cust.code".
				String formItemNameRegex = String.format("^%s_%s[0-9]*$", formDataSourceElement.attributeValue("name"), formDataSourceField.attributeValue("name").replace(".", "_"));
				return formItemElement.attributeValue("name").matches(formItemNameRegex);

			}

		} else if ("FieldGroup".equals(formItemType)) {
			// A FieldGroup is checked only when its Component property value is not blank.
			if (StringUtils.isNotBlank(GOTHelper.getPropertyValue(formItemElement, "Component"))) {
				Element componentProperty = GOTHelper.getProperty(formItemElement, "Component");

				xpath = String.format("./FormDataSourceFields/FormDataSourceField[@type='Component']/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", componentProperty.attributeValue("refentityid"), componentProperty.attributeValue("refinnerid"), componentProperty.elementText("Value"));

				Element formDataSourceField = (Element) formDataSourceElement.selectSingleNode(xpath);

				if (formDataSourceField == null) {
					return true;
				}
				// Group names keep the field name's dots as they are, matching how doBus builds
				// them.
				String formItemNameRegex = String.format("^%s_%s[0-9]*$", formDataSourceElement.attributeValue("name"), formDataSourceField.attributeValue("name"));
				return formItemElement.attributeValue("name").matches(formItemNameRegex);
			}
		}
		// Every other type is reported as consistent.
		return true;
	}
}
