package info.dravedor.got.ui;

import dravedor.gdt.designer.core.got.node.NodeGOT;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * GOT树界面：一棵GOT节点树和显示所选节点属性的表格。节点的数据是GOT元素，"id"数据是节点编号（itemsMap的键）；
 * 子节点在展开时才建立
 */
public class TreeUi {
	/** 主树中实体的分组：分组名 -> 上级分组 */
	public static final String[][] GROUPS = { { "DataDictionary", null }, { "Enums", "DataDictionary" }, { "DataTypes", "DataDictionary" },
			{ "Tables", "DataDictionary" }, { "Forms", null }, { "MenuItems", null }, { "Menus", null }, { "Reports", null }, { "Classes", null } };

	private final Tree tree;
	private final Table table;
	/** 节点编号 -> 节点 */
	public Map<String, TreeItem> itemsMap = new HashMap<String, TreeItem>();

	public TreeUi(Tree tree, Table table) {
		this.tree = tree;
		this.table = table;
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
		tree.addListener(SWT.Expand, e -> loadChildren((TreeItem) e.item));
		tree.addListener(SWT.Selection, e -> {
			FormDataSyn.currentTreeUi = this;
			TreeItem item = (TreeItem) e.item;
			loadTableValue(table, GotXmlDto.getInstance().getCurrentElement(item), item);
		});
		tree.addListener(SWT.DefaultSelection, e -> {
			TreeItem item = (TreeItem) e.item;
			Element element = GotXmlDto.getInstance().getCurrentElement(item);
			if (element != null && element.getParent() == null && isMainTree()) {
				new TreeUiBean(item, false);
			}
		});
		tree.addListener(SWT.MenuDetect, e -> showMenu());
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
		return !FormDataSyn.treeUis.isEmpty() && FormDataSyn.treeUis.get(0) == this;
	}

	/**
	 * 清空树和属性表
	 */
	public void clear() {
		tree.removeAll();
		table.removeAll();
		itemsMap.clear();
	}

	/**
	 * 主树：建立实体分组，并把当前编辑范围内的实体放进各分组
	 */
	public void loadEntitys() {
		Map<String, TreeItem> groups = new HashMap<String, TreeItem>();
		for (String[] group : GROUPS) {
			TreeItem item = group[1] == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(groups.get(group[1]), SWT.NONE);
			item.setText(group[0]);
			item.setImage(ComposeIMG.drawImgDef(group[0]));
			item.setData("group", group[0]);
			groups.put(group[0], item);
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
		String id = FormDataSyn.getNodeId(element);
		item.setData(element);
		item.setData("id", id);
		itemsMap.put(id, item);
		refreshItem(item);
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
		if (element == null || item.getData("loaded") != null) {
			return;
		}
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
		for (TreeItem child : item.getItems()) {
			disposeItem(child);
		}
		Object id = item.getData("id");
		if (id != null && itemsMap.get(id) == item) {
			itemsMap.remove(id);
		}
		item.dispose();
	}

	/**
	 * 用元素重建节点的子节点
	 */
	public void rebuildItem(TreeItem item, Element element) {
		boolean loaded = item.getData("loaded") != null;
		for (TreeItem child : item.getItems()) {
			disposeItem(child);
		}
		item.setData(element);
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
		String text = element.getName();
		String icon = element.getName();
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
		if (item != null && !item.isDisposed()) {
			return item;
		}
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
		table.setData(element);
		if (element == null) {
			return;
		}
		for (String attr : new String[] { "id", "name", "type", "createdLayer", "modifiedLayer" }) {
			if (element.attribute(attr) != null) {
				new TableItem(table, SWT.NONE).setText(new String[] { "@" + attr, element.attributeValue(attr), "" });
			}
		}
		Element properties = element.element("Properties");
		if (properties == null) {
			return;
		}
		String entityType = NodeGOT.getEntity(element).getName();
		for (Element property : (List<Element>) properties.elements("Property")) {
			String name = property.elementText("Name");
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
		if (isMainTree() && ConfigComposite.configComposite != null) {
			ConfigComposite.configComposite.loaded();
		}
	}

	/**
	 * 所选节点的右键菜单
	 */
	private void showMenu() {
		if (tree.getMenu() != null) {
			tree.getMenu().dispose();
		}
		TreeItem[] selection = tree.getSelection();
		if (selection.length == 0) {
			return;
		}
		FormDataSyn.currentTreeUi = this;
		TreeItem item = selection[0];
		Element element = GotXmlDto.getInstance().getCurrentElement(item);
		Menu menu = new Menu(tree);
		if ("Tables".equals(item.getData("group"))) {
			addMenuItem(menu, "全部表协同数据源", () -> new MergeCleanAllTable(tree.getShell(), SWT.TITLE).open(true));
		}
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
		if (element != null && element.attribute("id") != null) {
			addMenuItem(menu, "查看引用", () -> showRef(element));
		}
		tree.setMenu(menu);
	}

	private static void addMenuItem(Menu menu, String text, Runnable action) {
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(text);
		menuItem.addListener(SWT.Selection, e -> action.run());
	}

	private void save(TreeItem item, Element entity) {
		try {
			String message = GotXmlDto.getInstance().saveEntity(entity);
			for (TreeUi ui : FormDataSyn.treeUis) {
				TreeItem target = ui.itemsMap.get(item.getData("id"));
				if (target != null) {
					ui.refreshItem(target);
				}
			}
			if (StringUtils.isNotBlank(message)) {
				GOTMessageDialog.info(message);
			}
		} catch (RuntimeException e) {
			GOTMessageDialog.alert(e);
		}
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
		String innerId = entity == element ? null : element.attributeValue("id");
		String xml = LoadXmlCore.gotServices.getNodeRef(element.getName(), entity.attributeValue("id"), innerId);
		Element root = DocumentHelper.createElement("NodeRef").addAttribute("nodeType", element.getName())
				.addAttribute("name", innerId == null ? entity.attributeValue("name") : entity.attributeValue("name") + "." + element.attributeValue("name"))
				.addAttribute("entityId", entity.attributeValue("id")).addAttribute("innerId", innerId);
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
		for (Element formItem : (List<Element>) form.selectNodes("./FormDesign//FormItem")) {
			Element dataSource = GOTHelp.getProperty(formItem, "DataSource");
			if (dataSource != null && formDataSource.attributeValue("id").equals(dataSource.attributeValue("innerid"))) {
				items.add(formItem);
			}
		}
		return items;
	}
}
