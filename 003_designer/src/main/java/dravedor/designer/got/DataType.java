/*
 * Keeps a data dictionary data type in step with the XML model, the database and generated Java
 * source. The validate methods run before a save. They check that a narrower String size or a
 * smaller Decimal scale still fits the data already stored, and that a Component keeps its
 * referenced array items. After the save, saveRelation walks every entity that references this
 * type, rewrites its references and copied sizes, then saves it again or synchronizes its table.
 * saveOther turns the entity XML into Java through an XSLT. For a Component it then splices field,
 * accessor and equals code into that generated class. Most of these steps compare entityElement
 * with original, the element as it stood before the edit.
 */
package dravedor.designer.got;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.services.GOTService;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.database.Database;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * One entity of type DataType, whose kind is held in the "type" attribute: String, Decimal,
 * Component, Enum, Boolean, Date, Time, Long and so on.
 */
public class DataType extends Entity {
	/**
	 * Names of Component array items that exist in original but not in entityElement; filled by
	 * prepareChangedArrayItems and left null when none were removed.
	 */
	private List<String> minusArrayItems = null;
	/**
	 * Maps each newly added Component array item name to the name of the item just before it, with
	 * an empty string for the first position; null when nothing was added.
	 */
	private HashMap<String, String> addArrayItems = null;

	public DataType(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public DataType(EntityOperation opr, String _id) {
		super(opr, EntityType.DataType, _id);
	}

	@Override
	protected String getPathXml(String _name) {
		// Model XML lives under datadictionary/datatypes/<name>, resolved further by the base
		// class.
		return super.getPathXml("datadictionary/datatypes/" + _name);
	}

	@Override
	protected String getPathJava(String _name, String suffix) {
		// The Java class is named DataType_ plus the simple name, so a name such as "app.Money"
		// should resolve to DataType_Money under datatypes.
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
		return super.getPathJava("datatypes/DataType_" + simpleName, suffix);
	}

	@Override
	protected String validateRevert() {
		// A revert must pass the same size and scale checks as a save, because reverting can
		// shrink a column just as an edit can.
		String message = validateSaveOther();
		if (StringHelper.isNotBlank(message)) {
			return ProjectConst.ERROR(message);
		}
		return super.validateRevert();
	}

	@Override
	protected boolean validateDeleteOther() {
		return true;
	}

	@Override
	protected String validateSaveOther() {
		// Messages are concatenated, so an empty result means all three checks passed.
		String result = "";
		result += validateComponent();
		result += validateStringSize();
		result += validateNumOfDecimals();
		return result;
	}

	private String validateComponent() {

		String result = "";
		// Only Component types carry a DataTypeArray, so the array checks are skipped for every
		// other kind.
		if (entityElement.attributeValue("type").equals("Component")) {
			List<Element> items = entityElement.element("DataTypeArray")
					.elements("DataTypeArrayItem");
			for (Element item : items) {
				// Each item points to its element type through the RefDataType property's
				// refentityid. Only String element types are accepted.
				Element p = GOTHelper.getProperty(item, "RefDataType");
				Element dt = GOTHelper.getDataType(p.attributeValue("refentityid"));
				if (!"String".equals(dt.attributeValue("type"))) {
					// The result is assigned, not appended, so the message appears once however
					// many items fail.
					result = "DataTypeArrayItem目前只支持String类型";
				}
			}
			return result;
		} else {
			return result;
		}
	}

	private String validateStringSize() {

		String result = "";
		// A new entity has no original, so there is no earlier size to shrink from.
		if (original == null) {
			return result;
		}
		if (!entityElement.attributeValue("type").equals("String")) {
			return result;
		}

		String newStringSize = GOTHelper.getPropertyValue(entityElement, "StringSize");
		String origStringSize = GOTHelper.getPropertyValue(original, "StringSize");
		// Both sizes must be numeric text, or parseInt throws. Growing or keeping the size needs
		// no data check.
		int newSize = Integer.parseInt(newStringSize);
		int origSize = Integer.parseInt(origStringSize);
		if (newSize >= origSize) {
			return result;
		}

		List<String> fields = new ArrayList<String>();
		// Collects every table column that stores this type, directly or through components, as
		// "Table.Field" strings.
		getRefTableFields(id, null, fields);
		for (String field : fields) {
			String tableName = field.substring(0, field.lastIndexOf("."));
			String fieldName = field.substring(field.lastIndexOf(".") + 1);
			Database database = ObjectContainer.getInstance(Database.class);
			// Asks the database for the longest stored value in each column. For example, with
			// StringSize cut from 50 to 20 and a stored maximum of 35, that column is reported.
			int maxLength = database.maximumLength(DatabaseHelper.getTableName(tableName),
					DatabaseHelper.getDBFieldName(fieldName));
			String check = maxLength > newSize ? tableName + "." + fieldName + ": 数据库中存在字符串实际长度为"
					+ Integer.toString(maxLength) : "";
			if (!"".equals(check)) {
				result += (check + "\n");
			}
		}
		return result;
	}

	/**
	 * Recursive walk over the reference graph. Each referencing property sits two levels below its
	 * owning node. A TableField yields "Table.Field". A DataType that references this one is
	 * followed by its own id. A DataTypeArrayItem is followed through its owning Component with
	 * the item name as suffix, so a Component column "Home" with item "Zip" gives "Cust.Home_Zip".
	 */
	private void getRefTableFields(String _entityId, String arrayItemName, List<String> fields) {
		RefEntity re = ObjectContainer.getInstance(GOTManager.class).getRefEntity(_entityId);
		// An id with no references ends this branch of the recursion.
		if (re == null) {
			return;
		}

		for (Element property : re.getRefEntityPropertys()) {
			Element node = property.getParent().getParent();
			String nodeName = node.getName();
			if (nodeName.equals("TableField")) {
				if (arrayItemName == null) {
					// The table is two levels above the TableField, in its TableFields container.
					fields.add(node.getParent().getParent().attributeValue("name") + "."
							+ node.attributeValue("name"));
				} else {
					fields.add(node.getParent().getParent().attributeValue("name") + "."
							+ node.attributeValue("name") + "_" + arrayItemName);
				}
			} else if (nodeName.equals("DataType")) {
				getRefTableFields(node.attributeValue("id"), null, fields);
			} else if (nodeName.equals("DataTypeArrayItem")) {
				getRefTableFields(node.getParent().getParent().attributeValue("id"),
						node.attributeValue("name"), fields);
			}
		}
	}

	/**
	 * Same scheme as validateStringSize, applied to NumOfDecimals and the database's maximum
	 * stored scale.
	 */
	private String validateNumOfDecimals() {

		String result = "";
		if (original == null) {
			return result;
		}
		if (!entityElement.attributeValue("type").equals("Decimal")) {
			return result;
		}

		String newStringSize = GOTHelper.getPropertyValue(entityElement, "NumOfDecimals");
		String origStringSize = GOTHelper.getPropertyValue(original, "NumOfDecimals");
		int newSize = Integer.parseInt(newStringSize);
		int origSize = Integer.parseInt(origStringSize);
		if (newSize >= origSize) {
			return result;
		}

		List<String> fields = new ArrayList<String>();
		getRefTableFields(id, null, fields);
		for (String field : fields) {
			String tableName = field.substring(0, field.lastIndexOf("."));
			String fieldName = field.substring(field.lastIndexOf(".") + 1);
			Database database = ObjectContainer.getInstance(Database.class);
			int maximumScale = database.maximumScale(DatabaseHelper.getTableName(tableName),
					DatabaseHelper.getDBFieldName(fieldName));
			// For example, with decimals cut from 4 to 2, a column holding a value of scale 3
			// yields "Table.Field:  ...3" plus a newline.
			result += maximumScale > newSize
					? tableName + "." + fieldName + ":  数据库中存在数值实际精度为" + maximumScale + "\n" : "";
		}
		return result;
	}

	@Override
	protected boolean validateSyncOther() {
		return true;
	}

	@Override
	protected String validateSaveRelation() {

		// Returns the string "true" for success and a ProjectConst.ERROR text for failure. Safe
		// mode, a new entity, the same element object or an unreferenced type all pass at once.
		if (ObjectContainer.getInstance(GOTService.class).isSafeMode()) {
			return "true";
		}

		if (original == null) {
			return "true";
		}

		if (entityElement.equals(original)) {
			return "true";
		}

		if (!ObjectContainer.getInstance(GOTManager.class).ifRefExists(id)) {
			return "true";
		}

		String nodeType = entityElement.attributeValue("type");
		// These kinds have no size, scale or items whose change could invalidate references, so
		// they always pass.
		if ("Enum".equals(nodeType) || "Boolean".equals(nodeType)
				|| "Date".equals(nodeType) || "Time".equals(nodeType)
				|| "Long".equals(nodeType)) {
			return "true";
		} else if ("Component".equals(nodeType)) {
			// Every RefDataType target of an original item must still be referenced by some item
			// in the edited element. Removing an item therefore fails, while adding or reordering
			// items passes.
			List<Element> origArrayItems = this.original.element("DataTypeArray")
					.elements("DataTypeArrayItem");
			for (Element origArrayItem : origArrayItems) {
				String xpath = "Properties/Property[Name='RefDataType']";
				String origRefId = ((Element) origArrayItem.selectSingleNode(xpath))
						.attributeValue("refentityid");
				xpath = String.format(
						"DataTypeArray/DataTypeArrayItem/Properties/Property[Name='RefDataType' and @refentityid='%s']",
						origRefId);
				if (entityElement.selectSingleNode(xpath) == null) {
					return ProjectConst.ERROR("Component ArrayItems can't decrease");
				}
			}
			return "true";
		} else {
			return "true";
		}

	}

	@Override
	protected String saveRelation() {

		// needRelation decides whether any referencing entity can be affected; when it cannot,
		// nothing is saved and the result is empty.
		if (!needRelation()) {
			return "";
		}

		String nodeType = entityElement.attributeValue("type");
		final String xpathString = "Properties/Property[Name='StringSize']/Value";
		final String xpathDecimal = "Properties/Property[Name='NumOfDecimals']/Value";
		String basePropertyString = null;
		String basePropertyDecimal = null;
		// Captures the new size or scale text to copy into referencing nodes. For a Component it
		// records added and removed items instead.
		if (nodeType.equals("String")) {
			Element baseProperty = (Element) entityElement.selectSingleNode(xpathString);
			basePropertyString = baseProperty.getText();
		} else if (nodeType.equals("Decimal")) {
			Element baseProperty = (Element) entityElement.selectSingleNode(xpathDecimal);
			basePropertyDecimal = baseProperty.getText();
		} else if (nodeType.equals("Component")) {
			prepareChangedArrayItems();
		}

		boolean changed = false;
		boolean syncDBT = false;
		StringBuffer buffer = new StringBuffer();
		// getRefEntity(id) must be non-null here, which needRelation ensured through ifRefExists.
		// getEntityMap groups the referencing properties by the entity that owns them, so each
		// referencing entity is processed once.
		List<Element> list = ObjectContainer.getInstance(GOTManager.class).getRefEntity(id).getRefEntityPropertys();
		Iterator<ComplexElement> it = getEntityMap(list.iterator()).values().iterator();

		while (it.hasNext()) {
			// Both flags are per referencing entity and must be reset for each one.
			changed = false;
			syncDBT = false;
			ComplexElement ce = it.next();
			String targetType = ce.entity.getName();

			if (nodeType.equals("Component")) {
				// original and entityElement are compared as object references. When they differ
				// for a Component, Forms are skipped here and handled by
				// saveRelationFromComponentToForm at the end.
				if (original != entityElement) {
					if (targetType.equals("Form"))
						continue;
				}
			}

			Iterator<Element> its = ce.propertyList.iterator();
			while (its.hasNext()) {

				Element property = its.next();
				Element valueElement = property.element("Value");

				String valueText = valueElement.getText();
				boolean isComponent = false;
				// A reference value holds the type name, optionally followed by ".Item" for a
				// component item. For a solution entity the solution name and its dot are skipped
				// first, so "sol.Code" counts as a plain reference and "sol.Addr.Zip" as a
				// component reference.
				if (isSolutionEntity()) {
					String solutionName = getSolutionName();
					isComponent = valueText.substring(solutionName.length() + 1).contains(".");
				} else {
					isComponent = valueText.contains(".");
				}

				if (isComponent) {
					// Rewrites the reference to the current name and keeps the item suffix. This
					// is how a rename spreads: "OldAddr.Zip" becomes "NewAddr.Zip".
					if (!valueText.substring(0, valueText.lastIndexOf(".")).equals(name)) {
						valueElement.setText(name + "." + valueText.substring(valueText.lastIndexOf(".") + 1));
						changed = true;
					}
				} else {
					if (!valueText.equals(name)) {
						valueElement.setText(name);
						changed = true;
					}
				}

				// A reference from a Component array item is always saved again, and no size is
				// copied into it.
				if (property.getParent().getParent().getName().equals("DataTypeArrayItem")) {
					changed = true;
					continue;
				}

				if (nodeType.equals("String")) {
					// FormItems keep their own size. TableFields are not edited here but flagged,
					// so their table is synchronized to the database instead.
					if (!property.getParent().getParent().getName().equals("FormItem")) {
						if ("TableField".equals(property.getParent().getParent().getName())) {
							syncDBT = true;
							continue;
						}
						// The referencing node keeps its own StringSize property, which is
						// overwritten with this type's value when it differs.
						Element compProperty = (Element) property.getParent().getParent().selectSingleNode(xpathString);
						if (!basePropertyString.equals(compProperty.getText())) {
							compProperty.setText(basePropertyString);
							changed = true;
						}
					}
				} else if (nodeType.equals("Decimal")) {
					if (!property.getParent().getParent().getName().equals("FormItem")) {
						// Mirrors the String branch for NumOfDecimals. The lookup happens before
						// the TableField test, but a TableField still only sets syncDBT.
						Element compProperty = (Element) property.getParent().getParent()
								.selectSingleNode(xpathDecimal);
						if ("TableField".equals(property.getParent().getParent().getName())) {
							syncDBT = true;
							continue;
						}
						if (!basePropertyDecimal.equals(compProperty.getText())) {
							compProperty.setText(basePropertyDecimal);
							changed = true;
						}
					}
				} else if (nodeType.equals("Component")) {
					// For a Component, Table references are always saved again so their generated
					// columns follow the items. Report references are left alone.
					if (original == entityElement) {
						if (targetType.equals("Form")) {
						} else if (targetType.equals("Report")) {
						} else if (targetType.equals("Table")) {
							changed = true;
						}
					} else {
						if (targetType.equals("Report")) {
						} else if (targetType.equals("Table")) {
							changed = true;
						} else if (targetType.equals("Form")) {
							// Reaching a Form here for a changed Component is treated as an error,
							// because Forms are updated in the final step.
							throw new ERPException(ERPExceptionType.WARN, "Component变更引起Form的变更不在此处执行");
						}
					}
				}
			} // end of while

			if (changed) {
				if (nodeType.equals("Component")) {
					if (original != entityElement) {
						if (ce.entity.getName().equals("Form")) {
							throw new ERPException("Component变更引起Form的变更不在此处执行");
						}
					}
				}
				// The referencing entity is rebuilt from its own document and saved, and its save
				// output is appended to the result.
				Entity relationEntity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
						EntityOperation.Save, EntityType.valueOf(ce.entity.getName()), ce.entity.getDocument());
				buffer.append(relationEntity.save());
			} else {
				Entity relationEntity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
						EntityOperation.Save, EntityType.valueOf(ce.entity.getName()), ce.entity.getDocument());
				// A Table whose only change is a copied size is not saved again, but its database
				// structure is synchronized with the model.
				if (relationEntity instanceof Table && syncDBT) {
					DatabaseHelper.synchronizeTable(relationEntity.entityElement);
				}
			}

			if ("String".equals(nodeType)) {
				// When a String type used inside a Component changes size, every Table that
				// references that Component is synchronized too, since its item columns take their
				// size from this type.
				if ("DataType".equals(targetType)
						&& "Component".equals(ce.entity.attributeValue("type"))) {
					String newStringSize = GOTHelper.getPropertyValue(entityElement, "StringSize");
					String origStringSize = GOTHelper.getPropertyValue(original, "StringSize");
					if (!newStringSize.equals(origStringSize)) {
						RefEntity componentRef = ObjectContainer.getInstance(GOTManager.class)
								.getRefEntity(ce.entity.attributeValue("id"));
						List<Element> refElements = componentRef != null ? componentRef.getRefEntityPropertys()
								: new ArrayList<Element>();
						Iterator<ComplexElement> iterator = getEntityMap(refElements.iterator()).values().iterator();
						while (iterator.hasNext()) {
							ComplexElement complexElement = iterator.next();
							if ("Table".equals(complexElement.entity.getName())) {
								DatabaseHelper.synchronizeTable(complexElement.entity);
							}
						}
					}
				}
			}
		}

		// Form updates for a Component run only when its structure changed, ignoring properties,
		// version and nextInnerId.
		if (nodeType.equals("Component")) {
			if (original != entityElement) {
				if (isComponentChanged(entityElement, original)) {
					HashMap<String, Element> mapForm = new HashMap<String, Element>();
					saveRelationFromComponentToForm(mapForm);
					Iterator<Element> itForm = mapForm.values().iterator();
					while (itForm.hasNext()) {
						Element form = itForm.next();
						Entity _entity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
								EntityOperation.Save, EntityType.valueOf(form.getName()),
								form.attributeValue("id"));
						buffer.append(_entity.save());
					}

				}
			}
		}
		return buffer.toString();
	}

	private void saveRelationFromComponentToForm(HashMap<String, Element> mapForm) {
		// Maps each referencing form node to the node it is derived from: this DataType element,
		// the component TableField, or a TableFieldGroupItem.
		HashMap<Element, Element> mapNode = new HashMap<Element, Element>();
		List<Element> refList = ObjectContainer.getInstance(GOTManager.class).getRefEntity(id).getRefEntityPropertys();
		for (Element property : refList) {
			Element node = property.getParent().getParent();
			String nodeName = node.attributeValue("name");
			String nodeType = node.attributeValue("type");
			if (nodeName.equals("FormItem") && nodeType.equals("FieldGroup")) {
				mapNode.put(node, entityElement);
			} else if (nodeName.equals("TableField") && nodeType.equals("Component")) {
				// A component TableField leads on to the Form nodes that reference that field
				// through the table's inner references.
				RefEntity refTable = ObjectContainer.getInstance(GOTManager.class)
						.getRefEntity(node.getParent().getParent().attributeValue("id"));
				if (refTable == null) {
					continue;
				}

				RefInner refTableField = refTable.getRefInner(node.attributeValue("id"));
				List<Element> refElements = refTableField != null ? refTableField.getRefInnerPropertys() : null;
				if (refTableField != null && refElements != null) {
					for (Element fProperty : refElements) {
						Element fNode = fProperty.getParent().getParent();
						String fNodeName = fNode.attributeValue("name");
						String fNodeType = fNode.attributeValue("type");
						if (fNodeName.equals("FormDataSourceField")
								&& fNodeType.equals("Component")) {
							mapNode.put(fNode, node);
						} else if (fNodeName.equals("FormItem")
								&& fNodeType.equals("FieldGroup")) {
							mapNode.put(fNode, node);
						}
					}
				}

				// Also finds TableFieldGroupItems whose Field property points at this TableField,
				// and picks up FormItems that reference the enclosing group.
				String syntax = String.format(
						"TableFieldGroup/TableFieldGroupItem[Properties/Property[Name='Field' and @innerid='%s']]",
						node.attributeValue("id"));
				Element tfgNode = node.getParent().getParent().element("TableFieldGroups");
				List<Element> listItem = tfgNode.selectNodes(syntax);

				for (Element item : listItem) {
					Element tableFieldGroup = item.getParent();
					RefInner refTableFieldGroup = refTable
							.getRefInner(tableFieldGroup.attributeValue("id"));
					List<Element> _refElements = refTableFieldGroup != null
							? refTableFieldGroup.getRefInnerPropertys() : null;
					if (refTableFieldGroup != null && _refElements != null) {
						for (Element fProperty : _refElements) {
							Element fNode = fProperty.getParent().getParent();
							String fNodeName = fNode.attributeValue("name");
							String fNodeType = fNode.attributeValue("type");
							if (fNodeName.equals("FormItem")
									&& fNodeType.equals("FieldGroup")) {
								mapNode.put(fNode, item);
							}
						}
					}
				}
			}
		}

		// Groups the collected form nodes by the Form that owns them, so each Form appears once in
		// mapCE.
		HashMap<String, ComplexElement> mapCE = getEntityMap(mapNode.keySet().iterator());
		Iterator<ComplexElement> it = mapCE.values().iterator();
		while (it.hasNext()) {
			ComplexElement ce = it.next();
			Element form = ce.entity;
			// nextInnerId is read as an integer, so every Form is expected to carry it.
			Integer nextInnerId = Integer.valueOf(Integer.parseInt(form.attributeValue("nextInnerId")));
			String origName = original.attributeValue("name");

			for (Element node : ce.propertyList) {
				Element extendsNode = mapNode.get(node);

				String nodeName = node.getName();
				String extendsNodeName = extendsNode.getName();

				if (nodeName.equals("FormItem") && extendsNodeName.equals("DataType")) {
					if (minusArrayItems != null) {
						for (String origItemName : minusArrayItems) {
							String extendsValue = origName + "." + origItemName;
							Element element = (Element) node.selectSingleNode(String.format(
									"FormItem[Properties/Property[Name='Component' and Value='%s']]", extendsValue));
						}
					}
				} else if (nodeName.equals("FormDataSourceField")
						&& extendsNodeName.equals("TableField")) {

				} else if (nodeName.equals("FormItem") && extendsNodeName.equals("TableField")) {

				} else if (nodeName.equals("FormItem")
						&& !extendsNodeName.equals("TableFieldGroupItem")) {

				}
			}
		}
	}

	/**
	 * Looks a Component up by name. An unknown name or a non-Component type yields an empty list
	 * instead of null.
	 */
	protected static List<Element> getComponentArrayItemsByName(String componentName) {
		Element component = null;
		Element element = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.DataType,
				componentName);
		if (element != null) {
			if ("Component".equals(element.attributeValue("type"))) {
				component = element;
			}
		}

		if (component == null) {
			return Collections.emptyList();
		}

		return component.element("DataTypeArray").elements("DataTypeArrayItem");
	}

	/**
	 * Same as getComponentArrayItemsByName but by id. The id is expected to resolve, since the
	 * type attribute is read without a null check.
	 */
	protected static List<Element> getComponentArrayItems(String componentId) {
		Element component = null;
		Element element = ObjectContainer.getInstance(GOTManager.class).getEntity(componentId);
		if ("Component".equals(element.attributeValue("type"))) {
			component = element;
		}
		if (component == null) {
			return Collections.emptyList();
		}

		List<Element> arrayItems = component.element("DataTypeArray")
				.elements("DataTypeArrayItem");
		return arrayItems;
	}

	private boolean isComponentChanged(Element entity, Element orig) {
		// Works on copies so the live elements stay untouched. Dropping nextInnerId, version and
		// Properties, then stripping spaces from the XML, leaves name, type and the array items as
		// the parts compared.
		Element _entity = entity.createCopy();
		_entity.remove(_entity.attribute("nextInnerId"));
		_entity.remove(_entity.attribute("version"));
		_entity.remove(_entity.element("Properties"));
		String strEntity = _entity.asXML().replaceAll(" ", "");

		Element _orig = orig.createCopy();
		_orig.remove(_orig.attribute("nextInnerId"));
		_orig.remove(_orig.attribute("version"));
		_orig.remove(_orig.element("Properties"));
		String strOrig = _orig.asXML().replaceAll(" ", "");

		if (!strEntity.equals(strOrig)) {
			return true;
		}

		return false;
	}

	/**
	 * Matches items by id, so renaming an item is neither an add nor a removal. For example,
	 * original [A(1), B(2)] and new [A(1), C(3)] give minusArrayItems [B] and addArrayItems {C:
	 * "A"}.
	 */
	private void prepareChangedArrayItems() {
		Element array = this.entityElement.element("DataTypeArray");
		Element origArray = this.original.element("DataTypeArray");
		List<Element> arrayItems = array.elements("DataTypeArrayItem");
		List<Element> origArrayItems = origArray.elements("DataTypeArrayItem");
		for (Element origArrayItem : origArrayItems) {
			// Items present in the original but missing from the edit are recorded as removed.
			Element arrayItem = (Element) array.selectSingleNode(
					String.format("DataTypeArrayItem[@id='%s']", origArrayItem.attributeValue("id")));
			if (arrayItem == null) {
				if (this.minusArrayItems == null) {
					this.minusArrayItems = new ArrayList<String>();
				}
				this.minusArrayItems.add(origArrayItem.attributeValue("name"));
			}
		}

		// prevItemName lets an added item be placed after its predecessor; the first item maps to
		// "".
		String prevItemName = "";
		for (Element arrayItem : arrayItems) {
			Element origArrayItem = (Element) origArray.selectSingleNode(
					String.format("DataTypeArrayItem[@id='%s']", arrayItem.attributeValue("id")));
			if (origArrayItem == null) {
				if (this.addArrayItems == null) {
					this.addArrayItems = new HashMap<String, String>();
				}
				this.addArrayItems.put(arrayItem.attributeValue("name"), prevItemName);
			}
			prevItemName = arrayItem.attributeValue("name");
		}
	}

	@Override
	protected boolean saveOther() {

		// Every type gets the XSLT-generated class. A Component also has its accessors spliced in
		// afterward, and only if generation succeeded.
		if (!this.entityElement.attributeValue("type").equals("Component")) {
			return this.saveOtherForDataType();
		}

		if (!saveOtherForDataType()) {
			return false;
		}

		return adjustJavaSourceForComponentType();
	}

	private boolean saveOtherForDataType() {

		Map<String, Object> params = new HashMap<String, Object>();
		// Layer is read before updateModifiedLayer runs, so the XSLT gets the layer value from
		// before that update.
		params.put("Layer", getModifiedLayer());

		String type = this.entityElement.attributeValue("type");
		updateModifiedLayer();
		// Enum types get no Extends or LowerLayer parameters.
		if (!"Enum".equals(type)) {
			String extendsDataType = null;
			// Component类型的dataType没有extends属性
			if (!"Component".equals(type)) {
				extendsDataType = ((Element) this.entityElement
						.selectSingleNode("Properties/Property[Name='Extends']")).elementText("Value");
			}
			if (extendsDataType != null && !"".equals(extendsDataType)) {
				// For example, Extends "app.Money" gives Extends "Money" with prefix "app". A name
				// without a dot gets the prefix "dravedor.erp".
				if (extendsDataType.contains(".")) {
					String extendsPackagePrefix = extendsDataType.substring(0, extendsDataType.lastIndexOf("."));
					String extendsEntitySimpleName = extendsDataType
							.substring(extendsDataType.lastIndexOf(".") + 1);
					params.put("Extends", extendsEntitySimpleName);
					params.put("ExtendsPackagePrefix", extendsPackagePrefix);
				} else {
					params.put("Extends", extendsDataType);
					params.put("ExtendsPackagePrefix", "dravedor.erp");
				}

				String entityId = ObjectContainer.getInstance(GOTEntityManager.class)
						.getEntityId(EntityType.DataType, extendsDataType);
				// This local shadows the field and holds the extended type's element, whose
				// modifiedLayer becomes LowerLayer.
				Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
				String lowerLayer = entityElement.attributeValue("modifiedLayer");
				// "Dravedor_ERP_No_More_Layer" marks that no lower layer exists, and LowerLayer is
				// then left out.
				if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer) == false) {
					params.put("LowerLayer", lowerLayer);
				}
			} else {
				String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class)
						.getEntityUnderlyingLayer(this.entityType, this.id);
				// Without Extends, a lower layer is passed only when this entity is modified in a
				// layer other than the one it was created in. Its package prefix depends on
				// whether that layer is app, plg or ext.
				if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer) == false && !this.getCreatedLayer().equals(this.getModifiedLayer())) {
					params.put("LowerLayer", lowerLayer);
					if ("app".equals(lowerLayer)) {
						params.put("LowerLayerPackagePrefix", getSolutionName());
					} else if ("plg".equals(lowerLayer)) {
						params.put("LowerLayerPackagePrefix", getSolutionPluginName());
					} else if ("ext".equals(lowerLayer)) {
						params.put("LowerLayerPackagePrefix", getSolutionName());
					} else {
						params.put("LowerLayerPackagePrefix", "dravedor.erp");
					}

				}
			}
		}

		params.put("PackagePrefix", this.getLayerPackage());
		params.put("EntitySimpleName", ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(this.name));
		URL sourceUrl = null;
		try {
			sourceUrl = new File(getPathXml(name)).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new ERPException(e);
		}
		// Runs the XSLT over the model XML file and writes the Java file at getPathJava. The
		// transform's boolean becomes the save result.
		return XMLHelper.transform(getPathXslt(), sourceUrl,
				getPathJava(name, "java"), params);
	}

	private boolean adjustJavaSourceForComponentType() {

		// Everything generated here is spliced in before the last closing brace of the class the
		// XSLT just wrote.
		String content = FileIO.load(getPathJava(name, "java"));
		int last = content.lastIndexOf("}");

		// Only items modified in the current layer get fields and accessors in this layer's class.
		List<Element> arrayItemList = this.entityElement.selectNodes(String
				.format("./DataTypeArray/DataTypeArrayItem[@modifiedLayer='%s']", getModifiedLayer()));
		String getsetMethodCodeText = "";
		for (Element arrayItem : arrayItemList) {
			String tmp = "";
			String itemName = arrayItem.attributeValue("name");
			DataType refDataType = ((DataType) ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
					EntityOperation.Get, EntityType.DataType,
					GOTDom4jUtils.getPropertyRefEntityId(arrayItem, "RefDataType")));
			String refType = refDataType.entityElement.attributeValue("type");
			String refName = refDataType.name;
			// The field name lowercases the first letter: item "ZipCode" gives field zipCode with
			// getZipCode and setZipCode.
			String itemName_FirstLower = itemName.substring(0, 1).toLowerCase() + itemName.substring(1);
			// String and Decimal setters turn null into "" or BigDecimal.ZERO. Otherwise the value
			// passes through the referenced data type object, and the field stores that object's
			// getValue().
			if (refType.equals("String") || refType.equals("Decimal")) {
				String dataTypeKind = refType;
				String emptyValue = "\"\"";
				if (refType.equals("Decimal")) {
					refType = "java.math.BigDecimal";
					emptyValue = "java.math.BigDecimal.ZERO";
				}
				tmp = String.format(System.lineSeparator() + "\t private %s %s;\n\t" + "public %s get%s(){\n\t\t"
						+ "return %s;" + "\n\t}\n\t" + "public void set%s(%s %s){" + "\n\t\tif("
						+ itemName_FirstLower + "==null) {this." + itemName_FirstLower + " = " + emptyValue + ";return;}"
						+ "\n\t\tdravedor.erp.gotmodel.datatype.Dravedor" + dataTypeKind + " dataType = "
						+ "dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.core.LayeredGOTEntityManager.class).get" + dataTypeKind + "DataType(\"%s\");"
						+ "\n\t\tdataType.setValue(%s);\n\t\tthis.%s = dataType.getValue();\n\t}\n", refType,
						itemName_FirstLower, refType, itemName, itemName_FirstLower, itemName, refType, itemName_FirstLower,
						refName, itemName_FirstLower, itemName_FirstLower);
			} else {
				// The other kinds map to java.sql.Date, java.sql.Time, Timestamp, long, int or
				// boolean, and get plain setters. An unmapped kind is used as the Java type name
				// unchanged.
				if ("Date".equals(refType)) {
					refType = java.sql.Date.class.getName();
				} else if ("Time".equals(refType)) {
					refType = java.sql.Time.class.getName();
				} else if ("DateTime".equals(refType)) {
					refType = Timestamp.class.getName();
				} else if ("Long".equals(refType)) {
					refType = "long";
				} else if ("Enum".equals(refType)) {
					refType = "int";
				} else if ("Boolean".equals(refType)) {
					refType = "boolean";
				}
				tmp = String.format(
						"\n\tprivate %s %s;\n\tpublic %s get%s(){\n\t\treturn %s;\n\t}\n\tpublic void set%s(%s %s){\n\t\tthis.%s = %s;\n\t}\n",
						refType, itemName_FirstLower, refType, itemName, itemName_FirstLower, itemName, refType,
						itemName_FirstLower, itemName_FirstLower, itemName_FirstLower);
			}

			getsetMethodCodeText = getsetMethodCodeText.concat(tmp);
		}

		StringBuilder equalsMethodCode = new StringBuilder();
		equalsMethodCode.append("\t@Override\r\n" + "\tpublic boolean equals(Object obj) {\r\n"
				+ "\t\tif (this == obj) {\t\t\t\r\n" + "\t\t\treturn true;\r\n" + "\t\t}\r\n"
				+ "\t\tif (obj == null) {\t\t\t\r\n" + "\t\t\treturn false;\r\n" + "\t\t}\r\n"
				+ "\t\tif (getClass() != obj.getClass()) {\t\t\t\r\n" + "\t\t\treturn false;\r\n" + "\t\t}").append("\r\n");
		equalsMethodCode
				.append(String.format("\t\t%s other = (%s) obj;" + "", "DataType_" + this.getSimpleName(), "DataType_"
						+ this.getSimpleName())).append("\r\n");
		for (Element arrayItem : arrayItemList) {
			String itemName = arrayItem.attributeValue("name");
			String itemName_FirstLower = itemName.substring(0, 1).toLowerCase() + itemName.substring(1);
			String itemType = ((DataType) ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
					EntityOperation.Get, EntityType.DataType,
					GOTDom4jUtils.getPropertyRefEntityId(arrayItem, "RefDataType"))).entityElement.attributeValue("type");
			// Primitive-mapped kinds are compared with !=. Items created and modified in the same
			// layer compare their fields directly. The rest use getters with null handling.
			if ("Long".equals(itemType) || "Enum".equals(itemType) || "Boolean".equals(itemType)) {
				equalsMethodCode
						.append(String.format("\t\tif (this.get%s() != other.get%s()) {\r\n"
								+ "\t\t\treturn false;\r\n" + "\t\t}", itemName, itemName)).append("\r\n");
			} else if (GOTDom4jUtils.getModifiedLayer(arrayItem).equals(GOTDom4jUtils.getCreatedLayer(arrayItem))) {
				equalsMethodCode
						.append(String.format(
								"\t\tif (this.%s == null) {\r\n"
										+ "\t\t\tif (other.%s != null) {\r\n"
										+ "\t\t\t\treturn false;\r\n"
										+ "\t\t\t}\r\n"
										+ "\t\t} else if (!this.%s.equals(other.%s)) {\r\n"
										+ "\t\t\treturn false;\r\n" + "\t\t}", itemName_FirstLower, itemName_FirstLower,
										itemName_FirstLower, itemName_FirstLower)).append("\r\n");
			} else {
				equalsMethodCode
						.append(String.format(
								"\t\tif (this.get%s() == null) {\r\n"
										+ "\t\t\tif (other.get%s() != null) {\r\n"
										+ "\t\t\t\treturn false;\r\n"
										+ "\t\t\t}\r\n"
										+ "\t\t} else if (!this.get%s().equals(other.get%s())) {\r\n"
										+ "\t\t\treturn false;\r\n" + "\t\t}", itemName, itemName, itemName, itemName))
						.append("\r\n");
			}

		}
		equalsMethodCode.append("\t\treturn true;\r\n" + "\t}");

		String lastLine = "\n}";
		// Drops the old closing brace, appends accessors and equals, then closes the class again
		// and overwrites the file.
		content = content.substring(0, last).concat(getsetMethodCodeText).concat("\n")
				.concat(equalsMethodCode.toString()).concat(lastLine);

		return FileIO.save(getPathJava(name, "java"), content);
	}

	private boolean needRelation() {

		// Safe mode, a new entity and an unreferenced type never spread changes.
		if (ObjectContainer.getInstance(GOTService.class).isSafeMode()) {
			return false;
		}

		if (original == null) {
			return false;
		}

		if (!ObjectContainer.getInstance(GOTManager.class).ifRefExists(id)) {
			return false;
		}

		// The same element object as original always counts as changed.
		if (entityElement.equals(original)) {
			return true;
		}

		// A rename always spreads, because every reference stores the name.
		if (!name.equals(original.attributeValue("name"))) {
			return true;
		}

		String nodeType = entityElement.attributeValue("type");
		// Only the property that saveRelation copies into referencing nodes is compared for each
		// kind. Other kinds need a rename to spread.
		if (nodeType.equals("String")) {
			String xpath = "Properties/Property[Name='StringSize']/Value";
			Element baseProperty = (Element) entityElement.selectSingleNode(xpath);
			Element origProperty = (Element) original.selectSingleNode(xpath);
			if (!baseProperty.getText().equals(origProperty.getText())) {
				return true;
			}
		} else if (nodeType.equals("Decimal")) {
			String xpath = "Properties/Property[Name='NumOfDecimals']/Value";
			Element baseProperty = (Element) entityElement.selectSingleNode(xpath);
			Element origProperty = (Element) original.selectSingleNode(xpath);
			if (!baseProperty.getText().equals(origProperty.getText())) {
				return true;
			}
		} else if (nodeType.equals("Component")) {
			if (isComponentChanged(entityElement, original)) {
				return true;
			}
		}

		return false;
	}
}
