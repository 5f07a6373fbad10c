/*
 * Drives one GOT tree and its property table. Nodes wrap dom4j elements, and children are created
 * lazily on expand behind a placeholder item. Each node is indexed in itemsMap under the id
 * FormDataSyn.getNodeId gives its element. Instances live in FormDataSyn.treeUis, where slot 0 is
 * the main tree with the entity groups and the rest are entity windows. Selection fills the table,
 * and double-click or Enter on a row opens an inline Text or CCombo editor that commits through
 * modify. Every registered tree then refreshes that entity's nodes. The context menu is rebuilt on
 * each right-click from the node's resolver rules.
 */
package info.dravedor.got.ui;

import dravedor.gdt.designer.core.got.node.NodeFactory;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.resolvergot.ResolverUi;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.help.GOTPPHelpUtil;
import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.EnterNodeRef;
import info.dravedor.got.tool.EnterNodeResetFormDataSource;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.tool.GetPropertieValue;
import info.dravedor.got.tool.MergeCleanAllTable;
import info.dravedor.got.tool.TreeChineseLabel;
import info.dravedor.got.util.ComposeIMG;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.NumCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * GOT树界面：一棵GOT节点树和显示所选节点属性的表格。节点的数据是GOT元素，"id"数据是节点编号（itemsMap的键）；
 * 子节点在展开时才建立。右键菜单按节点规则新建、删除、保存节点，属性表格中双击（或回车）值单元格编辑名称和属性
 */
public class TreeUi {
	/** 主树中实体的分组：分组名 -> 上级分组 */
	public static final String[][] GROUPS = { { "DataDictionary", null }, { "Enums", "DataDictionary" }, { "DataTypes", "DataDictionary" },
			{ "Tables", "DataDictionary" }, { "Forms", null }, { "MenuItems", null }, { "Menus", null }, { "Reports", null }, { "Classes", null } };

	private final Tree tree;
	private final Table table;
	/** 属性表格中值单元格的编辑器 */
	private final TableEditor editor;
	/** 修改成功、值未改变等提示 */
	private ToolTip tip;
	/** 节点编号 -> 节点 */
	public Map<String, TreeItem> itemsMap = new HashMap<String, TreeItem>();

	public TreeUi(Tree tree, Table table) {
		this.tree = tree;
		this.table = table;
		// Columns are added only when the table has none, so building another TreeUi on an already
		// set-up Table adds no duplicate headers.
		if (table.getColumnCount() == 0) {
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			String[] titles = { "属性", "值", "说明" };
			int[] widths = { 160, 240, 400 };
			for (int i = 0; i < titles.length; i++) {
				TableColumn column = new TableColumn(table, SWT.NONE);
				column.setText(titles[i]);
				column.setWidth(widths[i]);
			}
		}
		// Expanding replaces the placeholder child with real children; loadChildren ignores repeat
		// expands through its loaded flag.
		tree.addListener(SWT.Expand, e -> loadChildren((TreeItem) e.item));
		tree.addListener(SWT.Selection, e -> {
			// Any selection makes this tree FormDataSyn's current one before the table is
			// refilled.
			FormDataSyn.currentTreeUi = this;
			TreeItem item = (TreeItem) e.item;
			loadTableValue(table, GotXmlDto.getInstance().getCurrentElement(item), item);
		});
		tree.addListener(SWT.DefaultSelection, e -> {
			TreeItem item = (TreeItem) e.item;
			Element element = GotXmlDto.getInstance().getCurrentElement(item);
			// Only root elements (entities, with no parent) open in an entity window, and only
			// from the main tree, so a double-click inside an entity window opens nothing new.
			if (element != null && element.getParent() == null && isMainTree()) {
				new TreeUiBean(item, false);
			}
		});
		// The menu is built fresh on each right-click for the node selected at that moment.
		tree.addListener(SWT.MenuDetect, e -> showMenu());
		editor = new TableEditor(table);
		editor.grabHorizontal = true;
		// Enter or double-click on a table row starts editing its value column.
		table.addListener(SWT.DefaultSelection, e -> editValue((TableItem) e.item));
		// On dispose the instance unregisters itself, so refreshEntity and the main-tree slot no
		// longer reach it.
		tree.addListener(SWT.Dispose, e -> {
			FormDataSyn.treeUis.remove(this);
			if (FormDataSyn.currentTreeUi == this) {
				FormDataSyn.currentTreeUi = null;
			}
		});
	}

	public Tree getTree() {
		return tree;
	}

	public Table getTable() {
		return table;
	}

	private boolean isMainTree() {
		// The main tree is whichever TreeUi sits at index 0 of the shared list; an empty list
		// means there is none.
		return !FormDataSyn.treeUis.isEmpty() && FormDataSyn.treeUis.get(0) == this;
	}

	/**
	 * 清空树和属性表
	 */
	public void clear() {
		tree.removeAll();
		table.removeAll();
		// The id index is emptied together with the widgets, so lookups cannot return disposed
		// items from the old tree.
		itemsMap.clear();
	}

	/**
	 * 主树：建立实体分组，并把当前编辑范围内的实体放进各分组
	 */
	public void loadEntitys() {
		// Maps group name to its item so Enums, DataTypes and Tables can be attached under
		// DataDictionary. This relies on each parent group coming before its children in GROUPS.
		Map<String, TreeItem> groups = new HashMap<String, TreeItem>();
		for (String[] group : GROUPS) {
			TreeItem item = group[1] == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(groups.get(group[1]), SWT.NONE);
			item.setText(group[0]);
			item.setImage(ComposeIMG.drawImgDef(group[0]));
			item.setData("group", group[0]);
			groups.put(group[0], item);
			// DataDictionary only holds the sub-groups and gets no entities of its own.
			if (!"DataDictionary".equals(group[0])) {
				for (Element entity : GotXmlDto.getInstance().currentElements(group[0])) {
					createItem(item, entity, -1);
				}
			}
		}
	}

	/**
	 * 在父节点下为元素建立节点
	 *
	 * @param index 位置，小于0时放在最后
	 */
	public TreeItem createItem(TreeItem parent, Element element, int index) {
		// A negative index appends; otherwise SWT inserts at that position, which must lie between
		// 0 and the parent's current child count.
		TreeItem item = index < 0 ? new TreeItem(parent, SWT.NONE) : new TreeItem(parent, SWT.NONE, index);
		return initItem(item, element);
	}

	/**
	 * 为元素建立根节点
	 */
	public TreeItem createItem(Element element) {
		return initItem(new TreeItem(tree, SWT.NONE), element);
	}

	private TreeItem initItem(TreeItem item, Element element) {
		// The id is both stored on the item and used as the itemsMap key, so a later item with the
		// same id replaces the earlier one in the index.
		String id = FormDataSyn.getNodeId(element);
		item.setData(element);
		item.setData("id", id);
		itemsMap.put(id, item);
		refreshItem(item);
		// An empty placeholder child makes SWT draw the expand arrow; it is swapped for real
		// children on first expand.
		if (!children(element).isEmpty()) {
			new TreeItem(item, SWT.NONE);
		}
		return item;
	}

	/**
	 * @return 在树中显示为节点的子元素（属性不是节点）
	 */
	@SuppressWarnings("unchecked")
	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Element child : (List<Element>) element.elements()) {
			// Properties holds the property list shown in the table, so it is the one child never
			// shown as a tree node.
			if (!"Properties".equals(child.getName())) {
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * 建立节点的子节点（只建一次）
	 */
	public void loadChildren(TreeItem item) {
		Element element = GotXmlDto.getInstance().getCurrentElement(item);
		// Returns early when the item's element resolves to null and when the item was already
		// loaded, so real children are never rebuilt by a second expand.
		if (element == null || item.getData("loaded") != null) {
			return;
		}
		// The placeholder and anything else present go through disposeItem, so their ids leave
		// itemsMap as well.
		for (TreeItem child : item.getItems()) {
			disposeItem(child);
		}
		item.setData("loaded", Boolean.TRUE);
		for (Element child : children(element)) {
			createItem(item, child, -1);
		}
	}

	/**
	 * 展开节点下的全部节点
	 */
	public void expandAll(TreeItem item) {
		// Each level is loaded before descending, so the whole subtree is created at once, which
		// can mean many items for a large entity.
		loadChildren(item);
		item.setExpanded(true);
		for (TreeItem child : item.getItems()) {
			expandAll(child);
		}
	}

	/**
	 * 删除节点及其子节点
	 */
	public void disposeItem(TreeItem item) {
		// Children go first so every descendant's id is removed from itemsMap before the widgets
		// vanish.
		for (TreeItem child : item.getItems()) {
			disposeItem(child);
		}
		Object id = item.getData("id");
		// The index entry is removed only if it still points at this very item, because a newer
		// item with the same id may have replaced it.
		if (id != null && itemsMap.get(id) == item) {
			itemsMap.remove(id);
		}
		item.dispose();
	}

	/**
	 * 用元素重建节点的子节点
	 */
	public void rebuildItem(TreeItem item, Element element) {
		// Remembers whether the node had been expanded: a loaded node is rebuilt at once, while an
		// unloaded one only gets a fresh placeholder.
		boolean loaded = item.getData("loaded") != null;
		for (TreeItem child : item.getItems()) {
			disposeItem(child);
		}
		item.setData(element);
		// Clearing the flag lets loadChildren run again for the new element.
		item.setData("loaded", null);
		refreshItem(item);
		if (loaded) {
			loadChildren(item);
		} else if (!children(element).isEmpty()) {
			new TreeItem(item, SWT.NONE);
		}
	}

	/**
	 * 按元素刷新节点的文字和图标：实体未保存时文字前加*
	 */
	public void refreshItem(TreeItem item) {
		Element element = GotXmlDto.getInstance().getCurrentElement(item);
		String name = element.attributeValue("name");
		// Without a name attribute, the element name serves as both the text and the icon name.
		String text = element.getName();
		String icon = element.getName();
		// Example: a FormItem with type Button and name ok shows Button::ok plus the
		// commitProperties suffix, with icon FormItemButton; with saved="0" it becomes
		// *Button::ok… with icon FormItemButtonUnsaved.
		if (name != null) {
			text = "FormItem".equals(element.getName()) ? element.attributeValue("type") + "::" + name : name;
			text += TreeChineseLabel.commitProperties(element);
		}
		if ("FormItem".equals(element.getName())) {
			icon = "FormItem" + element.attributeValue("type");
		}
		if ("0".equals(element.attributeValue("saved"))) {
			text = "*" + text;
			icon += "Unsaved";
		}
		item.setText(text);
		item.setImage(ComposeIMG.drawImgDef(icon));
	}

	/**
	 * @return 元素在本树中的节点，需要时建立其上级节点的子节点；元素不在本树中时为null
	 */
	public TreeItem findItem(Element element) {
		String id = FormDataSyn.getNodeId(element);
		TreeItem item = itemsMap.get(id);
		// A cached item counts only while it is not disposed.
		if (item != null && !item.isDisposed()) {
			return item;
		}
		// Otherwise walks up: finds or creates the parent's item recursively, then loads its
		// children, which registers this element if it belongs there. An unindexed element with no
		// parent yields null.
		TreeItem parent = element.getParent() == null ? null : findItem(element.getParent());
		if (parent == null) {
			return null;
		}
		loadChildren(parent);
		item = itemsMap.get(id);
		return item == null || item.isDisposed() ? null : item;
	}

	/**
	 * 在属性表中显示元素的属性：节点的特性、各属性的值（继承来的值加【】）与说明
	 */
	@SuppressWarnings("unchecked")
	public void loadTableValue(Table table, Element element, TreeItem item) {
		table.removeAll();
		// The table remembers the shown element for editValue; a null element leaves the table
		// empty, so editing then warns that no node is selected.
		table.setData(element);
		if (element == null) {
			return;
		}
		for (String attr : new String[] { "id", "name", "type", "createdLayer", "modifiedLayer" }) {
			if (element.attribute(attr) != null) {
				// These attribute rows carry no row data, so editValue treats them as read-only
				// except @name.
				new TableItem(table, SWT.NONE).setText(new String[] { "@" + attr, element.attributeValue(attr), "" });
			}
		}
		Element properties = element.element("Properties");
		if (properties == null) {
			return;
		}
		// Help text is looked up by the owning entity's element name and a path built from this
		// element's name, e.g. //FormItem/Property for a FormItem.
		String entityType = NodeGOT.getEntity(element).getName();
		for (Element property : (List<Element>) properties.elements("Property")) {
			String name = property.elementText("Name");
			// Shows the flabel entry, blank when absent; the row keeps its Property element so an
			// edit can write back to it.
			String value = GetPropertieValue.getValue(property).get("flabel");
			TableItem row = new TableItem(table, SWT.NONE);
			row.setText(new String[] { name, StringUtils.defaultString(value),
					GOTPPHelpUtil.getPPHelpText(entityType, String.format("//%s/Property", element.getName()), name) });
			row.setData(property);
		}
	}

	/**
	 * 加载完成：展开分组，选中第一个节点
	 */
	public void afterInit() {
		for (TreeItem item : tree.getItems()) {
			item.setExpanded(true);
		}
		if (tree.getItemCount() > 0) {
			tree.setSelection(tree.getItem(0));
		}
		FormDataSyn.currentTreeUi = this;
		// ConfigComposite is told loading finished only for the main tree, and only once it
		// exists.
		if (isMainTree() && ConfigComposite.configComposite != null) {
			ConfigComposite.configComposite.loaded();
		}
	}

	/**
	 * 所选节点的右键菜单
	 */
	private void showMenu() {
		// The previous menu is disposed before a new one is built, so menus do not pile up on the
		// tree.
		if (tree.getMenu() != null) {
			tree.getMenu().dispose();
		}
		TreeItem[] selection = tree.getSelection();
		if (selection.length == 0) {
			GOTMessageDialog.alert(Macros.WARNING_NODE_UNSELECTED);
			return;
		}
		FormDataSyn.currentTreeUi = this;
		TreeItem item = selection[0];
		Element element = GotXmlDto.getInstance().getCurrentElement(item);
		Menu menu = new Menu(tree);
		Object group = item.getData("group");
		// Group items offer one New entry per type the resolver lists for the group's entity type;
		// DataDictionary holds only sub-groups and gets none.
		if (group != null && !"DataDictionary".equals(group)) {
			String nodeName = GotXmlDto.toEntityType((String) group).name();
			for (String type : ResolverUi.getTypes(nodeName)) {
				addMenuItem(menu, "新建" + nodeName + typeText(type), () -> newEntity(item, nodeName, type));
			}
		}
		if ("Tables".equals(group)) {
			addMenuItem(menu, "全部表协同数据源", () -> new MergeCleanAllTable(tree.getShell(), SWT.TITLE).open(true));
		}
		if (element != null) {
			addNewChildItems(menu, item, element);
		}
		// Delete is offered only for inner nodes with an id; getEntity returning the element
		// itself marks an entity, which is not deleted from here.
		if (element != null && element.attribute("id") != null && NodeGOT.getEntity(element) != element) {
			addMenuItem(menu, "删除", () -> delete(item, element));
		}
		// Open, Save and the data-source action apply only to root elements; Save appears only
		// while saved is "0".
		if (element != null && element.getParent() == null) {
			if (isMainTree()) {
				addMenuItem(menu, "打开", () -> new TreeUiBean(item, false));
			}
			if ("0".equals(element.attributeValue("saved"))) {
				addMenuItem(menu, "保存", () -> save(item, element));
			}
			if ("Table".equals(element.getName())) {
				addMenuItem(menu, "协同数据源", () -> new MergeCleanAllTable(tree.getShell(), SWT.TITLE).open(false));
			}
		}
		if (element != null && "FormDataSource".equals(element.getName())) {
			addMenuItem(menu, "重置关联节点名称",
					() -> new EnterNodeResetFormDataSource(tree.getShell(), SWT.DIALOG_TRIM | SWT.RESIZE, boundFormItems(element), element).open());
		}
		// The reference lookup needs the id attribute, since nodeRefs sends it to the service.
		if (element != null && element.attribute("id") != null) {
			addMenuItem(menu, "查看引用", () -> showRef(element));
		}
		tree.setMenu(menu);
	}

	private static void addMenuItem(Menu menu, String text, Runnable action) {
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(text);
		// The action uses the item and element captured when the menu was built, not whatever is
		// selected later.
		menuItem.addListener(SWT.Selection, e -> action.run());
	}

	private static String typeText(String type) {
		// Example: type X gives （X） appended to the label; an empty type adds nothing.
		return type.isEmpty() ? "" : "（" + type + "）";
	}

	/**
	 * 节点的新建菜单：合同Accept中的节点按其各type新建，Inner:路径的节点（如索引的字段）拖放到本节点
	 */
	@SuppressWarnings("unchecked")
	private void addNewChildItems(Menu menu, TreeItem item, Element element) {
		// Each accept string either names a node type to create or, prefixed with Inner:, holds a
		// path evaluated from the owning entity whose matches can be added to this node.
		for (String accept : ResolverNodeFactory.getRNodeByItem(element).getAccepts()) {
			if (accept.startsWith("Inner:")) {
				// substring(6) drops the six-character Inner: prefix, leaving the path passed to
				// selectNodes.
				for (Element src : (List<Element>) NodeGOT.getEntity(element).selectNodes(accept.substring(6))) {
					addMenuItem(menu, "加入" + src.getName() + "：" + src.attributeValue("name"), () -> newChild(item, element, src, null));
				}
			} else {
				for (String type : ResolverUi.getTypes(accept)) {
					addMenuItem(menu, "新建" + accept + typeText(type),
							() -> newChild(item, element, ResolverNodeFactory.getResolverNode(accept, type).createXML(), type));
				}
			}
		}
	}

	/**
	 * 在分组下按合同新建实体（未保存）
	 */
	private void newEntity(TreeItem groupItem, String nodeName, String type) {
		try {
			NodeGOT node = NodeGOT.createEntity(nodeName, type);
			// The new entity XML goes to GotXmlDto.updateEntityElement before its item exists;
			// selecting it then shows it in the table.
			GotXmlDto.getInstance().updateEntityElement(node.xml);
			select(createItem(groupItem, node.xml, -1));
		} catch (RuntimeException e) {
			GOTMessageDialog.alert(e);
		}
	}

	/**
	 * 按节点规则把src拖放到节点上新建子节点：src为新节点的样板（type为其合同的type）或实体内的节点（type为null）
	 */
	private void newChild(TreeItem item, Element element, Element src, String type) {
		try {
			NodeGOT node = NodeFactory.getNode(element);
			// Macros.INFO_TRUE allows the drop; any other string is the message shown.
			String result = node.validateAccpDragNew(src);
			if (!Macros.INFO_TRUE.equals(result)) {
				GOTMessageDialog.alert(result);
				return;
			}
			// The parent's children are loaded first, so actionSyn inserts by index among real
			// children rather than beside the placeholder.
			loadChildren(item);
			// With a type the node builds a new child from the template's element name and type;
			// with null it works on src, an existing node of the entity.
			NodeGOT created = type == null ? node.getAccpDragNewNode(src) : node.doAccpDragNew(src.getName(), type);
			if (created != null) {
				Element parent = created.xml.getParent();
				// The insert index is the new element's position among its parent's non-Properties
				// children, matching how the tree lists them.
				FormDataSyn.actionSyn(findItem(parent), NumCore.getId(), created.xml, null, children(parent).indexOf(created.xml), "new", true);
				findItem(parent).setExpanded(true);
				select(findItem(created.xml));
			}
		} catch (RuntimeException e) {
			GOTMessageDialog.alert(e);
		}
	}

	/**
	 * 按节点规则删除内部节点：从各树中移除，所属实体标记为未保存
	 */
	private void delete(TreeItem item, Element element) {
		// Validation must pass before anything changes; the shown reason has its false prefix
		// stripped.
		String result = NodeFactory.getNode(element).validateDelete();
		if (!Macros.INFO_TRUE.equals(result)) {
			GOTMessageDialog.alert(reason(result));
			return;
		}
		// The parent item is captured before actionSyn runs and is selected afterwards.
		TreeItem parent = item.getParentItem();
		GOTXMLHelper.deleteNode(element);
		FormDataSyn.actionSyn(item, null, element, null, 0, "delete", true);
		select(parent);
	}

	/**
	 * 保存实体：先按节点规则校验，不通过时提示错误、不保存；保存后各树显示保存后的版本
	 */
	private void save(TreeItem item, Element entity) {
		// A failed validation leaves the entity unsaved and untouched.
		String result = NodeFactory.getNode(entity).validate();
		if (!Macros.INFO_TRUE.equals(result)) {
			GOTMessageDialog.alert(Macros.WARNING_PROPERTIES_INVALID + "：" + reason(result));
			return;
		}
		try {
			FormDataSyn.restore(item, GotXmlDto.getInstance().saveEntity(entity), false);
			// The success tip shows only if saveEntity and restore both finish without throwing.
			showTip(Macros.INFO_OPR_SUCCESS);
		} catch (RuntimeException e) {
			GOTMessageDialog.alert(e);
		}
		// Tables of all trees are reloaded whether or not saving succeeded.
		for (TreeUi ui : FormDataSyn.treeUis) {
			ui.reloadTable();
		}
	}

	/**
	 * @return 不通过的原因（去掉开头的false）
	 */
	private static String reason(String result) {
		// Example: INFO_FALSE + ": name missing" becomes "name missing"; without the prefix the
		// text is only trimmed, after dropping a leading colon.
		return StringUtils.removeStart(StringUtils.removeStart(result, Macros.INFO_FALSE), ":").trim();
	}

	private void select(TreeItem item) {
		// setSelection sends no Selection event, so the current tree and the table are updated
		// here directly.
		tree.setSelection(item);
		FormDataSyn.currentTreeUi = this;
		loadTableValue(table, GotXmlDto.getInstance().getCurrentElement(item), item);
	}

	/**
	 * 按树中所选节点重新显示属性表
	 */
	private void reloadTable() {
		TreeItem[] selection = tree.getSelection();
		// An empty selection passes a null item.
		TreeItem item = selection.length == 0 ? null : selection[0];
		loadTableValue(table, GotXmlDto.getInstance().getCurrentElement(item), item);
	}

	/**
	 * 编辑属性表中一行的值：@name按节点规则改名，Property按节点规则修改；节点或属性不可编辑时提示原因
	 */
	private void editValue(TableItem row) {
		// The element is the one loadTableValue last stored on the table.
		Element element = (Element) table.getData();
		if (element == null) {
			GOTMessageDialog.alert(Macros.WARNING_NODE_UNSELECTED);
			return;
		}
		Element property = (Element) row.getData();
		// Rows without a Property are the attribute rows; among those only @name is editable.
		if (property == null && !"@name".equals(row.getText(0))) {
			return;
		}
		NodeGOT node = NodeFactory.getNode(element);
		String allowEdit = node.allowEdit();
		// A node that allows editing can still refuse a single property; that case shows the
		// generic not-allowed message rather than the property's own result.
		if (property != null && Macros.INFO_TRUE.equals(allowEdit) && !Macros.INFO_TRUE.equals(node.allowPropertyEdit(property.elementText("Name")))) {
			allowEdit = Macros.INFO_OPR_NOT_ALLOW;
		}
		if (!Macros.INFO_TRUE.equals(allowEdit)) {
			GOTMessageDialog.alert(allowEdit);
			return;
		}
		String oldValue = property == null ? element.attributeValue("name") : property.elementText("Value");
		// The list is empty for @name and for free-text properties; a non-empty list switches the
		// editor to a CCombo.
		List<String> items = property == null ? new ArrayList<String>() : node.getPropertyItemEditorArray(property.elementText("Name"), null, null);
		Control control;
		if (items.isEmpty()) {
			control = new Text(table, SWT.NONE);
			((Text) control).setText(oldValue);
		} else {
			control = new CCombo(table, SWT.NONE);
			((CCombo) control).setItems(items.toArray(new String[0]));
			((CCombo) control).setText(oldValue);
		}
		// Enter and focus loss can both fire for one edit; disposing the control first makes the
		// second call do nothing, and the cancel flag set by Escape blocks a commit.
		Runnable commit = () -> {
			if (!control.isDisposed() && control.getData("cancel") == null) {
				String value = control instanceof Text ? ((Text) control).getText() : ((CCombo) control).getText();
				control.dispose();
				modify(element, property, value, items);
			}
		};
		control.addListener(SWT.DefaultSelection, e -> commit.run());
		control.addListener(SWT.FocusOut, e -> commit.run());
		control.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE) {
				control.setData("cancel", Boolean.TRUE);
				control.dispose();
			}
		});
		// Column 1 is the value column.
		editor.setEditor(control, row, 1);
		control.setFocus();
	}

	/**
	 * 修改名称或属性的值；被拒绝时提示原因，保留原值
	 *
	 * @param property 为null时修改名称
	 * @param items 属性的可选值，为空时不限
	 */
	private void modify(Element element, Element property, String value, List<String> items) {
		NodeGOT node = NodeFactory.getNode(element);
		// The old value is read again from the model, so the comparison uses the current value.
		String oldValue = property == null ? element.attributeValue("name") : property.elementText("Value");
		try {
			if (value.equals(oldValue)) {
				showTip(Macros.INFO_VALUE_NOTCHANGED);
				return;
			}
			// Blank names are refused; blank property values are allowed.
			if (property == null && StringUtils.isBlank(value)) {
				GOTMessageDialog.alert("name" + Macros.ERROR_PROPERTIES_NULL);
				return;
			}
			// An empty value skips the list check, so a listed property can be cleared; any other
			// value must be one of the offered items.
			if (!value.isEmpty() && !items.isEmpty() && !items.contains(value)) {
				GOTMessageDialog.alert(Macros.ERROR_VALUE_VALUENOTINLIST);
				return;
			}
			if (property == null) {
				node.rename(value);
			} else {
				GOTXMLHelper.setProperty(element, property.elementText("Name"), value, true);
			}
			showTip(Macros.INFO_VALUE_MODIFIEDSUCCESS);
		} catch (RuntimeException e) {
			GOTMessageDialog.alert(e);
		} finally {
			// The refresh in finally runs on refusal and error too, redrawing the tree and the
			// table after the inline editor is gone.
			refreshEntity(NodeGOT.getEntity(element));
		}
	}

	/**
	 * 在各树中刷新实体的节点（名称可能随修改联动）及属性表
	 */
	private static void refreshEntity(Element entity) {
		// Walks every registered tree's index and refreshes items of the same entity, compared by
		// identity, then reloads that tree's table.
		for (TreeUi ui : FormDataSyn.treeUis) {
			for (TreeItem item : ui.itemsMap.values()) {
				if (!item.isDisposed() && NodeGOT.getEntity(GotXmlDto.getInstance().getCurrentElement(item)) == entity) {
					ui.refreshItem(item);
				}
			}
			ui.reloadTable();
		}
	}

	private void showTip(String message) {
		// One ToolTip is reused per TreeUi and recreated only after it was disposed.
		if (tip == null || tip.isDisposed()) {
			tip = new ToolTip(table.getShell(), SWT.ICON_INFORMATION);
			tip.setAutoHide(true);
		}
		tip.setMessage(message);
		// The tip appears at the table's top-left corner in screen coordinates.
		tip.setLocation(table.toDisplay(0, 0));
		tip.setVisible(true);
	}

	/**
	 * 打开引用该节点的节点列表
	 */
	private void showRef(Element element) {
		try {
			new EnterNodeRef(tree.getShell(), SWT.DIALOG_TRIM | SWT.RESIZE, nodeRefs(element), true).open();
		} catch (DocumentException | RuntimeException e) {
			GOTMessageDialog.alert(String.format("查看引用错误：%s", e.getMessage()));
		}
	}

	/**
	 * @return 引用树：根为该节点，子节点为引用它的节点（nodeType、name为"实体[.内部节点]"、entityId、innerId、relation为引用属性）
	 */
	@SuppressWarnings("unchecked")
	public static Element nodeRefs(Element element) throws DocumentException {
		Element entity = NodeGOT.getEntity(element);
		// innerId is null for an entity and the element's own id for an inner node.
		String innerId = entity == element ? null : element.attributeValue("id");
		String xml = LoadXmlCore.gotServices.getNodeRef(element.getName(), entity.attributeValue("id"), innerId);
		// Example: inner node f of entity T yields name T.f, with T's id as entityId and f's id as
		// innerId; for T itself the name is just T.
		Element root = DocumentHelper.createElement("NodeRef").addAttribute("nodeType", element.getName())
				.addAttribute("name", innerId == null ? entity.attributeValue("name") : entity.attributeValue("name") + "." + element.attributeValue("name"))
				.addAttribute("entityId", entity.attributeValue("id")).addAttribute("innerId", innerId);
		// Each reply Node is copied over: the service's property attribute becomes relation, and
		// nodes with an innerId are named entityName.name.
		for (Element node : (List<Element>) DocumentHelper.parseText(xml).getRootElement().elements("Node")) {
			String name = node.attributeValue("entityName");
			if (node.attribute("innerId") != null) {
				name += "." + node.attributeValue("name");
			}
			root.addElement("Node").addAttribute("nodeType", node.attributeValue("nodeType")).addAttribute("name", name)
					.addAttribute("entityId", node.attributeValue("entityId")).addAttribute("innerId", node.attributeValue("innerId"))
					.addAttribute("relation", node.attributeValue("property"));
		}
		return root;
	}

	/**
	 * @return 界面中数据源为该FormDataSource的FormItem
	 */
	@SuppressWarnings("unchecked")
	public static List<Element> boundFormItems(Element formDataSource) {
		List<Element> items = new ArrayList<Element>();
		Element form = NodeGOT.getEntity(formDataSource);
		// Searches FormItems at any depth under the form's FormDesign and keeps those whose
		// DataSource innerid equals this data source's id.
		for (Element formItem : (List<Element>) form.selectNodes("./FormDesign//FormItem")) {
			Element dataSource = GOTHelp.getProperty(formItem, "DataSource");
			if (dataSource != null && formDataSource.attributeValue("id").equals(dataSource.attributeValue("innerid"))) {
				items.add(formItem);
			}
		}
		return items;
	}
}
