/*
 * Keeps the open tree views consistent with each other. Each GOT element gets a node id, and each
 * view's itemsMap is searched by that id to find the matching item in every view. actionSyn
 * carries additions, refreshes and deletions to all views; restore rebuilds an item from an
 * element, and setUnSave marks the owning entity with saved="0" and refreshes it everywhere.
 * refTreeItem opens an entity and selects the inner node that a reference names. treeUis and
 * currentTreeUi are shared static state that callers keep up to date.
 */
package info.dravedor.got.tool;

import dravedor.gdt.designer.core.got.node.NodeGOT;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.ui.TreeUiBean;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.NumCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 各树界面（主树与各实体窗口）之间的同步：同一GOT元素在各树中的节点共用一个编号（TreeItem的"id"数据）
 */
public class FormDataSyn {
	/** 打开的树界面，第一个是主视图的GOT树 */
	public static List<TreeUi> treeUis = new ArrayList<TreeUi>();
	/** 最近操作的树界面 */
	public static TreeUi currentTreeUi;

	/**
	 * Weak keys let an entry go once its element is no longer reachable elsewhere. The
	 * synchronized wrapper makes computeIfAbsent atomic.
	 */
	private static final Map<Element, String> nodeIds = Collections.synchronizedMap(new WeakHashMap<Element, String>());

	/**
	 * @return 元素的节点编号，没有时分配一个
	 */
	public static String getNodeId(Element element) {
		// The first call for an element allocates its id, and later calls return the same one.
		return nodeIds.computeIfAbsent(element, e -> NumCore.getId());
	}

	/**
	 * @param treeUi 所在的树界面，为null时先找当前树界面，再找其它的
	 * @return 元素在树中的节点，没有时为null
	 */
	public static TreeItem getTreeItrmByElement(Element element, TreeUi treeUi) {
		if (element == null) {
			return null;
		}
		if (treeUi != null) {
			return treeUi.findItem(element);
		}
		// The search uses a copy of the list so that the current view can be tried first without
		// reordering treeUis. If currentTreeUi is not in the list, it is not searched.
		List<TreeUi> uis = new ArrayList<TreeUi>(treeUis);
		if (currentTreeUi != null && uis.remove(currentTreeUi)) {
			uis.add(0, currentTreeUi);
		}
		for (TreeUi ui : uis) {
			TreeItem item = ui.findItem(element);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 从各树界面删除该节点
	 */
	public static void deleteOneTreeItem(TreeItem item) {
		// The item's id finds its matching items in all views, including the view that holds the
		// item itself.
		Object id = item.getData("id");
		for (TreeUi ui : new ArrayList<TreeUi>(treeUis)) {
			TreeItem target = ui.itemsMap.get(id);
			if (target != null) {
				ui.disposeItem(target);
			}
		}
		// The item is disposed here only if no view already did so through its itemsMap.
		if (!item.isDisposed()) {
			item.dispose();
		}
	}

	/**
	 * 把元素的变化同步到各树界面
	 *
	 * @param parentItem 父节点（new）或元素自己的节点（update、delete）
	 * @param id 新节点的编号
	 * @param element 新增、修改或删除的元素
	 * @param before 新节点插在它之前，为null时按index插入
	 * @param index 新节点在父节点中的位置
	 * @param action new、update或delete
	 * @param unsave 是否把所属实体标记为未保存
	 */
	public static void actionSyn(TreeItem parentItem, String id, Element element, Element before, int index, String action, boolean unsave) {
		// With no item there is nothing to find, so unsave is ignored as well.
		if (parentItem == null) {
			return;
		}
		Object parentId = parentItem.getData("id");
		if ("new".equals(action)) {
			// Registering the caller's id first makes getNodeId return that id for this element
			// from now on.
			nodeIds.put(element, id);
			for (TreeUi ui : treeUis) {
				TreeItem parent = ui.itemsMap.get(parentId);
				if (parent != null && !parent.isDisposed()) {
					TreeItem ref = before == null ? null : ui.itemsMap.get(getNodeId(before));
					// A before node that exists in the view sets the position. Otherwise index is
					// clamped to the child count: for example, index 10 with 3 children becomes 3,
					// which appends.
					ui.createItem(parent, element, ref != null ? parent.indexOf(ref) : Math.min(index, parent.getItemCount()));
				}
			}
		} else if ("update".equals(action)) {
			for (TreeUi ui : treeUis) {
				TreeItem target = ui.itemsMap.get(parentId);
				if (target != null) {
					ui.refreshItem(target);
				}
			}
		} else if ("delete".equals(action)) {
			// The parent is read before the item is disposed, because a disposed item can no
			// longer be queried.
			TreeItem parent = parentItem.getParentItem();
			deleteOneTreeItem(parentItem);
			if (unsave) {
				setUnSave(parent);
			}
			// The early return skips the shared setUnSave below, which would otherwise act on the
			// deleted item.
			return;
		}
		if (unsave) {
			setUnSave(parentItem);
		}
	}

	/**
	 * @return 主树中实体的节点，实体不在当前编辑范围内时为null
	 */
	public static TreeItem getEntityTreeItem(String entityId) {
		Element entity = GotXmlDto.getInstance().getEntity(entityId);
		// The main tree is the first entry in treeUis.
		return entity == null || treeUis.isEmpty() ? null : treeUis.get(0).findItem(entity);
	}

	/**
	 * @return 树界面中编号为innerId的内部节点
	 */
	public static TreeItem getTreeItemById(String innerId, TreeUi treeUi) {
		for (TreeItem root : treeUi.getTree().getItems()) {
			Element entity = GotXmlDto.getInstance().getCurrentElement(root);
			// Any descendant with that id matches, and the first root that contains one wins.
			Element inner = entity == null ? null : (Element) entity.selectSingleNode(String.format(".//*[@id='%s']", innerId));
			if (inner != null) {
				return treeUi.findItem(inner);
			}
		}
		return null;
	}

	/**
	 * 打开引用信息所指的实体，并选中其内部节点
	 *
	 * @param ref 带entityId、innerId属性的引用信息
	 */
	public static void refTreeItem(Element ref) {
		if (ref == null) {
			return;
		}
		TreeItem item = getEntityTreeItem(ref.attributeValue("entityId"));
		if (item == null) {
			GOTMessageDialog.alert("节点不在当前编辑范围");
			return;
		}
		TreeUiBean bean = new TreeUiBean(item, false, true);
		String innerId = ref.attributeValue("innerId");
		if (StringUtils.isNotBlank(innerId)) {
			// The search runs in the view held by the bean, and that view's table is loaded with
			// the selected node's element.
			TreeItem child = getTreeItemById(innerId, bean.treeUip);
			if (child != null) {
				bean.treeUip.getTree().setSelection(child);
				bean.treeUip.loadTableValue(bean.treeUip.getTable(), GotXmlDto.getInstance().getCurrentElement(child), child);
			}
		}
	}

	/**
	 * 用元素重建各树界面中该节点及其子节点
	 */
	public static void restore(TreeItem item, Element element, boolean expand) {
		if (item == null) {
			return;
		}
		Object id = item.getData("id");
		// The new element takes over the item's id, so lookups by id in every view reach the items
		// rebuilt from it.
		nodeIds.put(element, (String) id);
		for (TreeUi ui : treeUis) {
			TreeItem target = ui.itemsMap.get(id);
			if (target != null && !target.isDisposed()) {
				ui.rebuildItem(target, element);
				// This can only expand a node; an item that is already expanded stays open.
				target.setExpanded(expand || target.getExpanded());
			}
		}
	}

	/**
	 * 把节点所属实体标记为未保存，并在各树界面中显示
	 */
	public static void setUnSave(TreeItem item) {
		Element element = GotXmlDto.getInstance().getCurrentElement(item);
		if (element == null) {
			return;
		}
		Element entity = NodeGOT.getEntity(element);
		// The mark is placed on the entity element itself, so it stays on the model, not only on
		// the tree.
		entity.addAttribute("saved", "0");
		String id = getNodeId(entity);
		for (TreeUi ui : treeUis) {
			TreeItem target = ui.itemsMap.get(id);
			if (target != null) {
				ui.refreshItem(target);
			}
		}
	}
}
