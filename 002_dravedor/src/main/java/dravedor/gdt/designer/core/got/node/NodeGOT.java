/*
 * Rules for one node of the GOT designer tree: the node's dom4j element (xml) together with its
 * contract (rNode). They cover creation, renaming, property edits, drag-and-drop creation,
 * deletion checks and validation. Both creation paths run doBeforeInsert, which stamps
 * createdLayer and modifiedLayer with the current editing layer, and then doAfterInsert, which
 * applies the contract's Unique rule to the name, takes an inner id from the entity's nextInnerId
 * counter and marks the entity unsaved. The owning entity is the nearest element with a version
 * attribute. Edits update it through markModified and setUnsaved. Check methods return
 * Macros.INFO_TRUE or a reason; name checks throw NodeNameInvalidException for a malformed name
 * and return false for a duplicate.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.eclipse.swt.widgets.TreeItem;

/**
 * GOT树节点的行为：新建、改名、修改属性、拖拽新建、删除及校验时的规则。子类按节点类型细化（见NodeFactory）。
 * 各校验方法返回"true"表示通过，否则返回不通过的说明
 */
public class NodeGOT {

	/** 节点名称：字母或下划线开头，可带命名空间（用.分隔） */
	private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

	/** 实体的创建、修改信息属性，由设计器维护 */
	protected static final List<String> DTB_PROPERTIES = Arrays.asList("CreatedDate", "CreatedTime", "CreatedBy", "ModifiedDate",
			"ModifiedTime", "ModifiedBy");

	/** 属性表格的右键菜单：menuitem的func为菜单功能 */
	public static String gridRightMenuDataString = "<menu><menuitem label='进入关联' func='enterRef'/><menuitem label='复制值' func='copyValue'/></menu>";

	public static Element gridRightMenuData;

	/** 节点的XML */
	public Element xml;

	/** 节点的合同 */
	protected ResolverNode rNode;

	/**
	 * @return 节点所属的实体（自身或最近的带version属性的祖先），不在实体中时返回null
	 */
	public static Element getEntity(Element node) {
		// The walk starts at the node itself, so an entity element returns itself; a detached node
		// without a version attribute gives null.
		for (Element element = node; element != null; element = element.getParent()) {
			if (element.attribute("version") != null) {
				return element;
			}
		}
		return null;
	}

	/**
	 * 取实体的下一个内部编号并递增实体的nextInnerId；编号不小于当前编辑层的基数（层级×10000）
	 */
	public static String getNextInnerId(Element node) {
		Element entity = getEntity(node);
		if (entity == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s节点不属于任何实体", node.getName()));
		}
		// A missing or non-numeric nextInnerId counts as 1, and the id is raised to at least layer
		// base + 1. Example: at layer level 0 with nextInnerId 29, max(29, 1) = 29 is returned and
		// 30 is stored; at level 2, max(29, 20001) gives 20001 and stores 20002.
		long next = Math.max(NumberUtils.toLong(entity.attributeValue("nextInnerId"), 1), getLayerBase() + 1);
		// The counter is written back into the entity element before returning, so the next call
		// on the same entity gets a higher id.
		entity.addAttribute("nextInnerId", Long.toString(next + 1));
		return Long.toString(next);
	}

	/**
	 * 按合同新建实体：分配实体编号，执行插入前后的处理
	 *
	 * @param nodeName 实体类型，如Table
	 * @param type 节点的type属性，没有时为null
	 */
	public static NodeGOT createEntity(String nodeName, String type) {
		Element entity = ResolverNodeFactory.getResolverNode(nodeName, type).createXML();
		// The entity id is set before doAfterInsert, so the blank-id check there does not also
		// give the entity an inner id.
		entity.addAttribute("id", ObjectContainer.getInstance(GOTService.class).getEntityId(EntityType.valueOf(nodeName)));
		// NodeFactory picks the NodeGOT subclass for the element, so the insert hooks follow that
		// node type's rules.
		NodeGOT node = NodeFactory.getNode(entity);
		node.doBeforeInsert();
		node.doAfterInsert();
		return node;
	}

	/**
	 * 改名：校验新名称后修改并执行改名后的处理
	 *
	 * @throws NodeNameInvalidException 名称无效或重名
	 */
	public void rename(String newName) {
		// The old name is read before it is overwritten, because doAfterNameModified receives it.
		String oldName = xml.attributeValue("name");
		// A malformed name makes validateNewName throw, and that exception propagates; only a
		// duplicate reaches the exception below.
		if (!validateNewName(newName)) {
			throw new NodeNameInvalidException(String.format("%s：%s", Macros.ERROR_VALUE_NONUNIQUE, newName));
		}
		xml.addAttribute("name", newName);
		doAfterNameModified(oldName);
	}

	/**
	 * 保存前的校验：节点属性、Property、其它节点依次校验
	 */
	public String validate() {
		// Short-circuits: properties are checked only if attributes pass, and validateOther only
		// if both pass; the first failure text is returned.
		String result = validateAttributes();
		if (Macros.INFO_TRUE.equals(result)) {
			result = validateProperties(xml);
		}
		if (Macros.INFO_TRUE.equals(result)) {
			result = validateOther();
		}
		return result;
	}

	/**
	 * The same bookkeeping as a property edit, without the property trigger.
	 */
	public void doAfterNameModified(String oldName) {
		markModified();
		setUnsaved();
	}

	/**
	 * 属性修改后的联动处理，由子类实现
	 */
	protected void doPropertyTrigger(Element property) {
	}

	/**
	 * @return 名称是否不重名（按合同中name的Unique范围）
	 * @throws NodeNameInvalidException 名称格式无效
	 */
	public Boolean validateNewName(String newName) {
		// The blank check comes first, so a null name gives NodeNameInvalidException instead of a
		// NullPointerException from the matcher. "Sales.Invoice_1" matches; "1Invoice" and "a..b"
		// do not.
		if (StringUtils.isBlank(newName) || !NAME_PATTERN.matcher(newName).matches()) {
			throw new NodeNameInvalidException(String.format("无效的节点名称：%s", newName));
		}
		for (Element other : getNameScope(xml)) {
			// The comparison ignores case, so "invoice" collides with "Invoice"; the node itself
			// is skipped by identity, so keeping its own name is valid.
			if (other != xml && newName.equalsIgnoreCase(other.attributeValue("name"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 名称已被拒绝时（重名或无效），在名称后加序号直到有效且不重名
	 */
	public void setBrotherUniqueName1(Element node) {
		// Start 1 skips the original name: "Name" becomes "Name1", then "Name2", and so on.
		node.addAttribute("name", findName(node, baseName(node), 1));
	}

	/**
	 * 新节点：名称（为空时用元素名）在同级中重名或无效时加序号
	 */
	public void setBrotherUniqueName(Element node) {
		// Start 0 tries the name unchanged first and adds a number only if it is rejected.
		node.addAttribute("name", findName(node, baseName(node), 0));
	}

	/**
	 * 新节点：名称在实体内同类节点中重名或无效时加序号
	 */
	public void setInnerUniqueName(Element node) {
		// The body matches setBrotherUniqueName; whether siblings or the whole entity are compared
		// is decided by getNameScope from the contract.
		node.addAttribute("name", findName(node, baseName(node), 0));
	}

	/**
	 * 标记所属实体未保存，并更新树上实体的显示
	 */
	public void setUnsaved() {
		Element entity = getEntity(xml);
		// A node outside any entity has nothing to mark.
		if (entity == null) {
			return;
		}
		entity.addAttribute("saved", "0");
		// The tree item is updated only when tree views exist, so marking works with no tree open.
		if (FormDataSyn.treeUis != null && !FormDataSyn.treeUis.isEmpty()) {
			TreeItem item = FormDataSyn.getTreeItrmByElement(entity, null);
			if (item != null) {
				FormDataSyn.setUnSave(item);
			}
		}
	}

	public String validateDelete() {
		String result = allowEdit();
		if (!Macros.INFO_TRUE.equals(result)) {
			// allowEdit's reason is prefixed with INFO_FALSE, so the result is never the bare
			// reason text.
			return Macros.INFO_FALSE + result;
		}
		String createdLayer = xml.attributeValue("createdLayer");
		// Deletion needs the exact creating layer: a node from a lower layer may be editable under
		// allowEdit, yet cannot be deleted here. A blank createdLayer passes.
		if (StringUtils.isNotBlank(createdLayer) && !createdLayer.equals(getCurrentLayer())) {
			return Macros.INFO_FALSE + "该节点为下层创建，不允许删除";
		}
		return Macros.INFO_TRUE;
	}

	/**
	 * @return "true"或不允许编辑的原因：未设置编辑层、编辑层为二进制层、节点由上层创建
	 */
	public String allowEdit() {
		String currentLayer = getCurrentLayer();
		if (StringUtils.isBlank(currentLayer)) {
			return "未设置编辑层";
		}
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(currentLayer);
		// A layer that LayerDefinationManager does not know skips the binary-layer check.
		if (layer != null && layer.getDeploymentMode() == LayerDeploymentMode.Package) {
			return Macros.INFO_OPR_LAYERBINARAY_NOT_ALLOW;
		}
		String createdLayer = xml.attributeValue("createdLayer");
		// Only a creator layer with a higher level than the editing layer blocks editing; an equal
		// or lower level is allowed.
		if (StringUtils.isNotBlank(createdLayer) && getLayerLevel(createdLayer) > getLayerLevel(currentLayer)) {
			return Macros.INFO_OPR_NOT_ALLOW;
		}
		return Macros.INFO_TRUE;
	}

	/**
	 * @return 属性是否可编辑（"true"/"false"）：创建、修改信息由设计器维护，不可编辑
	 */
	public String allowPropertyEdit(String propertyName) {
		// The creation and modification properties are locked even when the node is otherwise
		// editable.
		if (DTB_PROPERTIES.contains(propertyName)) {
			return Macros.INFO_FALSE;
		}
		return Macros.INFO_TRUE.equals(allowEdit()) ? Macros.INFO_TRUE : Macros.INFO_FALSE;
	}

	/**
	 * 把src拖放到本节点时新建的节点，不接受时返回null
	 */
	public NodeGOT getAccpDragNewNode(Element src) {
		// Returns null here, meaning no drop is accepted.
		return null;
	}

	/**
	 * 按合同新建节点，插在拖放基准（getAccpDragNewInsertBase）处：self为本节点之下，parent为本节点之后
	 *
	 * @param type 节点的type属性，没有时为空串
	 */
	public NodeGOT doAccpDragNew(String nodeName, String type) {
		Element child = ResolverNodeFactory.getResolverNode(nodeName, type).createXML();
		NodeGOT node = NodeFactory.getNode(child);
		// doBeforeInsert runs before the child is attached; doAfterInsert runs after, because the
		// name scope and getNextInnerId need the child's parent chain up to the entity, and a
		// child with no owning entity would make getNextInnerId throw.
		node.doBeforeInsert();
		if ("self".equals(getAccpDragNewInsertBase())) {
			xml.add(child);
		} else {
			// Inserts into the parent's live content list at the index after this node, so the new
			// node becomes the next sibling.
			List<Object> content = xml.getParent().content();
			content.add(content.indexOf(xml) + 1, child);
		}
		node.doAfterInsert();
		return node;
	}

	/**
	 * @return 拖放新建节点的插入基准：实体与分组节点（没有id）为self，内部节点为parent
	 */
	public String getAccpDragNewInsertBase() {
		// An entity, or a group element such as TableFields with no id, receives the drop as a
		// child; an inner node with an id, such as a TableField, gets a sibling.
		return getEntity(xml) == xml || xml.attribute("id") == null ? "self" : "parent";
	}

	/**
	 * @return "true"（合同的Accept中有该节点）或不接受拖放的原因
	 */
	public String validateAccpDragNew(Element srcItem) {
		// Acceptance is by element name only, against the contract's Accepts list.
		if (rNode.getAccepts().contains(srcItem.getName())) {
			return Macros.INFO_TRUE;
		}
		return String.format("%s不接受拖放%s", xml.getName(), srcItem.getName());
	}

	/**
	 * @param fixedRuglar 可选值规则，为空时取合同中该属性的Items：|分隔的固定值，Entity:实体类型（该类型的实体名称），Inner:路径（实体内节点的名称）
	 * @param baseXML Inner路径的起点，为null时为本节点所属实体
	 * @return 属性编辑时的可选值
	 */
	public List<String> getPropertyItemEditorArray(String propertyName, String fixedRuglar, Element baseXML) {
		// An explicit rule replaces the contract's Items; a null rule becomes an empty string,
		// which gives an empty list.
		String rule = StringUtils.isBlank(fixedRuglar) ? rNode.getPropertyValue(propertyName, "Items") : fixedRuglar;
		List<String> items = new ArrayList<String>();
		// Example: "A|B|Entity:Table|Inner:TableFields/TableField" gives "A", "B", the names of
		// the current Tables entities, then the names of the fields under the base;
		// StringUtils.split drops empty parts.
		for (String part : StringUtils.split(StringUtils.defaultString(rule), '|')) {
			if (part.startsWith("Entity:")) {
				// substring(7) removes "Entity:", and getGroupName turns the type into its group
				// name.
				for (Element entity : GotXmlDto.getInstance().currentElements(getGroupName(part.substring(7)))) {
					items.add(entity.attributeValue("name"));
				}
			} else if (part.startsWith("Inner:")) {
				Element base = baseXML != null ? baseXML : getEntity(xml);
				// substring(6) removes "Inner:"; the rest is an XPath evaluated relative to the
				// base element.
				for (Element node : (List<Element>) base.selectNodes(part.substring(6))) {
					items.add(node.attributeValue("name"));
				}
			} else {
				items.add(part);
			}
		}
		return items;
	}

	/**
	 * 插入前：节点及其带id的子节点没有层信息时记为当前编辑层创建
	 */
	public void doBeforeInsert() {
		String currentLayer = getCurrentLayer();
		// Copied into a new list so that xml itself can be added; descendants without an id, such
		// as group elements, are not stamped.
		List<Element> nodes = new ArrayList<Element>(xml.selectNodes(".//*[@id]"));
		nodes.add(xml);
		for (Element node : nodes) {
			// Only blank values are filled, so nodes that already carry layer information keep it.
			if (StringUtils.isBlank(node.attributeValue("createdLayer"))) {
				node.addAttribute("createdLayer", currentLayer);
			}
			if (StringUtils.isBlank(node.attributeValue("modifiedLayer"))) {
				node.addAttribute("modifiedLayer", currentLayer);
			}
		}
	}

	/**
	 * 插入后：按合同处理名称唯一，分配内部编号，标记未保存
	 */
	public void doAfterInsert() {
		String unique = rNode.getAttributeValue("name", "Unique");
		// Only "brother" and "inner" change the name; any other Unique value leaves it as given.
		if ("brother".equals(unique)) {
			setBrotherUniqueName(xml);
		} else if ("inner".equals(unique)) {
			setInnerUniqueName(xml);
		}
		// Only this node gets an inner id, and only if its id is blank; descendants keep what they
		// have.
		if (StringUtils.isBlank(xml.attributeValue("id"))) {
			xml.addAttribute("id", getNextInnerId(xml));
		}
		setUnsaved();
	}

	/**
	 * 属性修改后：记录修改层，执行联动，标记未保存
	 *
	 * @param args args[0]为修改前的值
	 */
	public void doAfterPropertyModified(Element property, String... args) {
		markModified();
		// doPropertyTrigger is empty here, so in this class the call changes nothing.
		doPropertyTrigger(property);
		setUnsaved();
	}

	protected String validateOther() {
		return Macros.INFO_TRUE;
	}

	protected String validateAttributes() {
		return Macros.INFO_TRUE;
	}

	protected String validateProperties(Element nodeBeValidated) {
		return Macros.INFO_TRUE;
	}

	/**
	 * @return 与node比较名称的节点：合同中name的Unique为inner时为实体内同类节点，否则为同级同类节点
	 */
	protected List<Element> getNameScope(Element node) {
		Element entity = getEntity(node);
		if ("inner".equals(rNode.getAttributeValue("name", "Unique")) && entity != null) {
			// Inner scope is every descendant of the entity with the same element name, at any
			// depth.
			return entity.selectNodes(".//" + node.getName());
		}
		// Otherwise same-named siblings; a detached node has no scope, so any well-formed name
		// passes.
		return node.getParent() == null ? new ArrayList<Element>() : node.getParent().elements(node.getName());
	}

	/**
	 * 记录节点及所属实体的修改层和修改信息
	 */
	protected void markModified() {
		String currentLayer = getCurrentLayer();
		xml.addAttribute("modifiedLayer", currentLayer);
		Element entity = getEntity(xml);
		if (entity == null) {
			return;
		}
		entity.addAttribute("modifiedLayer", currentLayer);
		// Modified* values are written only for properties the entity already has.
		setDTBProperties(entity, "Modified");
	}

	/**
	 * 填写实体的创建或修改信息（prefix为Created或Modified）：日期、时间、用户
	 */
	protected static void setDTBProperties(Element entity, String prefix) {
		// One Date is used for both the date and the time so they agree; the formatters are
		// created per call because SimpleDateFormat keeps mutable state.
		Date now = new Date();
		setPropertyIfExists(entity, prefix + "Date", new SimpleDateFormat("yyyy-MM-dd").format(now));
		setPropertyIfExists(entity, prefix + "Time", new SimpleDateFormat("HH:mm:ss").format(now));
		setPropertyIfExists(entity, prefix + "By", ObjectContainer.getInstance(LayerService.class).getCuurentUserId());
	}

	/**
	 * @return 实体类型在设计器模型中的分组名，如Tables、Classes
	 */
	static String getGroupName(String entityType) {
		// "Table" gives "Tables", "Class" gives "Classes", "MenuItem" gives "MenuItems".
		return entityType + ("Class".equals(entityType) ? "es" : "s");
	}

	protected static String getCurrentLayer() {
		return ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
	}

	private static void setPropertyIfExists(Element entity, String propertyName, String value) {
		if (GOTDom4jUtils.getProperty(entity, propertyName) != null) {
			GOTDom4jUtils.setPropertyValue(entity, propertyName, value);
		}
	}

	private static int getLayerLevel(String layerName) {
		return ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(layerName);
	}

	private static long getLayerBase() {
		// Example: layer level 3 gives base 30000, so that layer's first inner id is at least
		// 30001.
		return getLayerLevel(getCurrentLayer()) * 10000L;
	}

	private static String baseName(Element node) {
		// A missing or empty name falls back to the element name, such as "TableField".
		return StringUtils.defaultIfEmpty(node.attributeValue("name"), node.getName());
	}

	/**
	 * @param start 0时先试原名，否则从该序号起加在原名后
	 */
	private String findName(Element node, String name, int start) {
		// Uses this object when the node is its own xml; otherwise NodeFactory gives the node's
		// own rules, so the check uses the node's contract.
		NodeGOT target = node == xml ? this : NodeFactory.getNode(node);
		// Tries at most the numbers from start through 9999; a candidate that throws is treated
		// like a duplicate, and the next number is tried.
		for (int i = start; i < 10000; i++) {
			String candidate = i == 0 ? name : name + i;
			try {
				if (target.validateNewName(candidate)) {
					return candidate;
				}
			} catch (NodeNameInvalidException e) {
				// 加序号后再试
			}
		}
		// Reached only when every candidate up to number 9999 was rejected.
		throw new NodeNameInvalidException(String.format("无法为%s节点生成唯一的名称：%s", node.getName(), name));
	}
}
