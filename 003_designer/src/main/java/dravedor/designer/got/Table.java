/*
 * Handles saving, validating, reverting and deleting a table definition kept as an XML element,
 * keeping three things in step with it: the generated Java classes, the physical database table
 * and every other entity that refers to the table. The inherited fields entityElement (the edited
 * XML) and original (the last saved XML, null for a new table) drive nearly every decision, and
 * most checks match inner items between the two by their id attribute. On save, validateSaveOther
 * checks the edit against live data, saveOther regenerates the base class, creates or renames the
 * editable subclass and alters the table, and saveRelation rewrites referencing forms and
 * relations and saves each one it changed. revertEntity swaps entityElement between the
 * current-layer and lower-layer elements in a fixed order, so the database, files and registry
 * each see the version they need. Shared services are fetched from ObjectContainer.getInstance on
 * every use rather than held in fields.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityAuthorizationManager;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.services.GOTService;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.GOTTemplate;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_TableType;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Table-specific behaviour for the generic Entity save, delete, sync and revert hooks; methods
 * returning String use "true" for success and a message otherwise, while validateSaveOther returns
 * accumulated message text.
 */
public class Table extends Entity {

	/**
	 * Used only to log the name clash found in validateSaveOther.
	 */
	private Logger log = Logger.getLogger(Table.class);

	/**
	 * Wraps an already loaded XML document for the given operation and leaves setup to Entity.
	 */
	public Table(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);

	}

	/**
	 * Locates the entity by id, with the entity type fixed to Table.
	 */
	public Table(EntityOperation _opr, String _id) {
		super(_opr, EntityType.Table, _id);

	}

	/**
	 * The relative path gets the "datadictionary/tables/" prefix before Entity resolves it, so a
	 * table named Order is looked up as datadictionary/tables/Order.
	 */
	protected String getPathXml(String _name) {
		return super.getPathXml("datadictionary/tables/" + _name);

	}

	/**
	 * The Java path uses the simple name from GOTEntityManager rather than the raw entity name,
	 * and the suffix is passed through unchanged.
	 */
	protected String getPathJava(String _name, String suffix) {
		final String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
		return super.getPathJava("tables/" + simpleName, suffix);

	}

	/**
	 * Revert order matters: entityElement first points at the lower-layer element so validation
	 * and the database alter work against the version being restored, then it points back at the
	 * current-layer element while that layer's files and XML are removed, and finally at the
	 * restored element again for registration and relation updates. An early return leaves
	 * entityElement set to the revertable element.
	 */
	protected String revertEntity(boolean force) {
		final Element revertableEntity = ObjectContainer.getInstance(LayeredEntityManager.class)
				.getRevertalbeEntity(entityType, id);
		final Element currentLayerEntity = entityElement;
		entityElement = revertableEntity;
		// force skips only the validation; the database, file and registry steps still run.
		if (!force) {
			final String validateMsg = validateRevert();
			if (!"true".equals(validateMsg)) {
				return validateMsg;
			}
		}

		// syncDatabase alters the table from entityElement, now the lower-layer version, against
		// original, so the schema takes the restored shape before any current-layer file is
		// removed.
		if (!revertDatabase()) {
			return ProjectConst.FALSE("回滚至下层可回退版本时出现错误！");
		}

		// The current-layer element is put back so removeEntityInCurrentLayer and the XML deletion
		// it calls see the layer being removed.
		entityElement = currentLayerEntity;
		final String strDelete = removeEntityInCurrentLayer();
		if (!strDelete.equals("true")) {
			return strDelete;
		}

		// From here on the restored element is the entity: a brand new entity (original null) is
		// added to GOTManager, an existing one replaces its original XML there, and inner items
		// absent from it are pruned.
		entityElement = revertableEntity;
		if (original == null) {
			ObjectContainer.getInstance(GOTManager.class).addEntity(entityElement.asXML());
		} else {
			ObjectContainer.getInstance(GOTManager.class).updateEntity(entityElement.asXML(), original.asXML());
		}
		final String strSaveRelation = saveRelation();
		ObjectContainer.getInstance(GOTManager.class).removeNotExistInner(entityElement);

		// The caller receives the restored XML followed by whatever the relation saves returned.
		final String result = entityElement.asXML() + strSaveRelation;
		return result;
	}

	/**
	 * Java generation is skipped only when the table was created in "app" and last modified in
	 * "plg"; the database sync runs in every case. Checked exceptions are wrapped in
	 * RuntimeException, and runtime ones pass through unchanged.
	 */
	protected boolean saveOther() {
		try {
			if (!("app".equals(getCreatedLayer()) && "plg".equals(getModifiedLayer()))) {
				if (!saveTableJava()) {
					return false;
				}
			}

			if (!syncDatabase()) {
				return false;
			}
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes two classes: the base class, regenerated on every save by saveBaseTableJava, and the
	 * editable subclass, which is created from an XSLT template only when no file exists at the
	 * path built from the original name, and otherwise is renamed and patched in place.
	 */
	private boolean saveTableJava() {
		final String pathXslt = "/Xslt/GOT/Table_";
		final String pathXml = getPathXml(name);
		final String currentLayer = LayerChainContext.getCurrentLayer();

		final String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class)
				.getEntityUnderlyingLayer(entityType, id);

		// The base class is written before the subclass is touched; a failure here stops the save
		// before the subclass is created or renamed.
		if (!saveBaseTableJava(lowerLayer, pathXslt, pathXml)) {
			return false;
		}

		// A new table has no original, so origName is empty and the existence check is made on the
		// path built from an empty name.
		final String origName = (original == null ? "" : original.attributeValue("name"));
		final String filePathJavaOrig = getPathJava(origName, "java");
		final String filePathJavaNew = getPathJava(name, "java");

		// Parameters handed to the XSLT template: the current layer, the layer's package prefix
		// and the table's simple name.
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("Layer", currentLayer);
		params.put("PackagePrefix", getLayerPackage());
		params.put("EntitySimpleName",
				ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name));

		if (!FileIO.exists(filePathJavaOrig)) { //如果当前层下不存在java文件，则使用模板生成新的java
			// The template is "/Xslt/GOT/Table_Java.xslt", loaded from the classpath next to this
			// class, and it reads the table XML from pathXml.
			if (!XMLHelper.transform(Table.class.getResource(pathXslt + "Java" + ".xslt"), pathXml, filePathJavaNew,
					params)) {
				return false;
			}
		} else { //如果当前层下已存在java文件，则更改文件名以及文件内容
			// The file is renamed first, and the class text is then patched in the file at its new
			// path.
			if (!FileIO.rename(filePathJavaOrig, filePathJavaNew)) {
				return false;
			}
			final String serverPackagePrefix = getEntityPackage(getSimpleName());
			final String origSimpleName = ObjectContainer.getInstance(GOTEntityManager.class)
					.getEntitySimpleName(origName);
			final String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
			String codeText = FileIO.load(filePathJavaNew);
			// Only the first import and the first class header are rewritten. replaceFirst takes a
			// regular expression, so for a rename from Order to SalesOrder "import
			// p.base.BaseOrder" becomes "import p.base.BaseSalesOrder" and "public class Order
			// extends BaseOrder" becomes "public class SalesOrder extends BaseSalesOrder"; any
			// other text in the file is kept.
			codeText = codeText.replaceFirst("import " + serverPackagePrefix + ".base.Base" + origSimpleName,
					"import " + serverPackagePrefix + ".base.Base" + simpleName);
			codeText = codeText.replaceFirst("public class " + origSimpleName + " extends Base" + origSimpleName,
					"public class " + simpleName + " extends Base" + simpleName);
			if (!FileIO.save(filePathJavaNew, codeText)) {
				return false;
			}
		}

		return true;
	}

	protected boolean deleteOther() {
		try {
			// Files on disk carry the last saved name, so the original name is preferred whenever
			// one exists.
			final String _name = (original == null ? name : original.attributeValue("name"));

			// The same app/plg exemption as in saveOther: files are left alone when the table was
			// created in "app" and last modified in "plg".
			if (!("app".equals(getCreatedLayer()) && "plg".equals(getModifiedLayer()))) {
				if (!FileIO.delete(getPathJavaBase(_name))) {
					return false;
				}
				// Only a real Delete removes the editable subclass; any other operation reaching
				// here removes just the base class.
				if (operation == EntityOperation.Delete) {
					if (!FileIO.delete(getPathJava(_name, "java"))) {
						return false;
					}
				}
			}

			// Dropping the table reads original's name, so a Delete operation needs a saved
			// original; the existence check keeps the drop from running on a table that is not
			// there.
			if (operation == EntityOperation.Delete) {
				final String origTableName = DatabaseHelper.getTableName(original.attributeValue("name"));
				if (ObjectContainer.getInstance(Database.class).exitTable(origTableName)) {
					ObjectContainer.getInstance(Database.class).dropTable(origTableName);
				}
			}

			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs against the lower-layer element that revertEntity has just placed in entityElement.
	 * Relation checks come first, then every table field that extends another entity is inspected,
	 * and only when neither finds a problem does Entity's own revert validation run.
	 */
	protected String validateRevert() {
		final String validateRelationMsg = validateSaveRelation();
		if (!"true".equals(validateRelationMsg)) {
			return validateRelationMsg;
		}

		final StringBuffer msgBuffer = new StringBuffer();

		final LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		final LayerDefination currentLayer = layerDefinationManager.getCurrentLayer();

		List<Element> tableFields = entityElement.selectNodes("TableFields/TableField");
		for (Element tableField : tableFields) {
			final Element extendsProperty = GOTHelper.getProperty(tableField, "Extends");
			// Every field is expected to carry an Extends property, since its result is
			// dereferenced directly; fields without a refentityid are skipped.
			final String refentityid = extendsProperty.attributeValue("refentityid");
			if (refentityid != null) {
				final EntityType entityType = ObjectContainer.getInstance(GOTEntityManager.class)
						.getEntityType(refentityid);
				// Enum references never block a revert.
				if (entityType == EntityType.Enum)  {
					continue;
				}
				// This local shadows the entityElement field, so the table element being reverted
				// is not changed.
				final Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(refentityid);
				// The case flagged is an entity created in another layer but modified in the
				// current one. With current layer "ext" and a DataType having createdLayer "app"
				// and modifiedLayer "ext", one line naming that DataType is added.
				if (!currentLayer.getLayerName().equals(entityElement.attributeValue("createdLayer"))
						&& currentLayer.getLayerName().equals(entityElement.attributeValue("modifiedLayer"))) {
					msgBuffer.append(entityType.name() + "在当前层被修改：" + entityElement.attributeValue("name") + "\n");
				}
			}
		}

		// All offending references are collected before anything is returned, so the user sees
		// every one of them at once.
		if (msgBuffer.length() > 0) {
			return ProjectConst.ERROR(msgBuffer.toString());
		}

		return super.validateRevert();
	}

	/**
	 * 校验要删除的节点是否可删除
	 */
	protected boolean validateDeleteOther() {
		// Deletion is never blocked here; deleteOther does the file and table work.
		return true;
	}

	/**
	 * Messages from each check are concatenated into result, so an empty string means none of
	 * these checks objected. A name clash returns at once, and a Blob/Clob table referenced by a
	 * Form throws instead of adding a message.
	 */
	protected String validateSaveOther() {
		String result = "";
		final String newTableName = entityElement.attributeValue("name");

		// The name clash checks run only for a new table or a rename; an unchanged name is already
		// backed by its own table and Java file.
		if (original == null || !newTableName.equals(original.attributeValue("name"))) {
			if (ObjectContainer.getInstance(Database.class).exitTable(newTableName)) {
				log.info(String.format("Table(%s) already exists!", newTableName));
				return String.format("Table(%s) already exists!", newTableName);
			}

			if (FileIO.exists(getPathJava(newTableName, "java"))) {
				return "newTableName.java already exists";
			}
		}

		// The data checks below compare entityElement with original and, where a column shrinks or
		// gains a constraint, query the existing rows.
		result += validateStringSize();
		result += validateNumOfDecimals();

		result += validateUniqueIndex();

		result += validateIndexLength();

		result += validateFieldNotNull();

		// 如果存在Blob/Clob，这个Table不能被Form引用
		List<Element> largeTableFieldElements = entityElement
				.selectNodes("./TableFields/TableField[@type='Blob' or @type='Clob']");
		// Both direct references to the table and references to its inner items are walked, and
		// the first one owned by a Form aborts validation with a WARN-type ERPException.
		if (largeTableFieldElements.size() > 0) {
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(id);
			if (refEntity != null) {
				List<Element> refElements = refEntity.getRefEntityPropertys();
				for (Element refElement : refElements) {
					// GOTHelper.getEntityElement resolves a referring property to the entity that
					// owns it, and the element name of that entity gives its type.
					Element entityElement = GOTHelper.getEntityElement(refElement);
					if (EntityType.Form.name().equals(entityElement.getName()))
						throw new ERPException(ERPExceptionType.WARN,
								String.format("表%s存在大字段Blob/Clob，不允许Form进行引用", id));
				}
				Collection<RefInner> refInners = refEntity.getRefInners().values();
				for (RefInner refInner : refInners) {
					refElements = refInner.getRefInnerPropertys();
					for (Element refElement : refElements) {
						Element entityElement = GOTHelper.getEntityElement(refElement);
						if (EntityType.Form.name().equals(entityElement.getName()))
							throw new ERPException(ERPExceptionType.WARN,
									String.format("表%s存在大字段Blob/Clob，不允许Form进行引用", id));
					}
				}
			}
		}

		return result;
	}

	protected boolean validateSyncOther() {
		// No table-specific precondition exists for sync.
		return true;
	}

	/**
	 * Stops an edit from removing a field, field group or index that another entity still refers
	 * to. It passes in safe mode, for a new table, for an element equal to original, and when
	 * nothing refers to the table. References from FormDataSourceField and
	 * FormDataSourceFieldGroup are exempt because saveRelation deletes those nodes when their
	 * target is gone; index references have no such exemption.
	 */
	protected String validateSaveRelation() {
		if (ObjectContainer.getInstance(GOTService.class).isSafeMode())
			return "true";
		if (original == null || entityElement.equals(original) ||
				!ObjectContainer.getInstance(GOTManager.class).ifRefExists(id))
			return "true";
		StringBuffer buffer = new StringBuffer(200);
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(id);
		if (refEntity.getRefInners().isEmpty())
			return "true";
		for (RefInner refInner : refEntity.getRefInners().values()) {
			String nodeName = refInner.getElement().getName();
			if (nodeName.equals("TableField")) {
				List<Element> refElements = refInner.getRefInnerPropertys();
				if (refElements.size() > 0) {
					for (Element e : refElements) {
						// A property's grandparent is the element that owns the Properties list,
						// so eName is the kind of element making the reference.
						String eName = e.getParent().getParent().getName();
						if (!eName.equals("FormDataSourceField")
								&& entityElement.selectSingleNode(
										String.format("TableFields/TableField[@id='%s']",
												refInner.getElement().attributeValue("id"))) ==
										null) {
							// Each loss is reported as the path of the removed inner item, an
							// arrow, and the path of the element that still points at it.
							buffer.append("\nrefinnerid loss: \n");
							buffer.append(getPathInfo(refInner.getElement()));
							buffer.append("\n->");
							buffer.append(getPathInfo(e.getParent().getParent()));
						}
					}
				}
			} else if (nodeName.equals("TableFieldGroup")) {
				List<Element> refElements = refInner.getRefInnerPropertys();
				if (refElements.size() > 0) {
					for (Element e : refElements) {
						String eName = e.getParent().getParent().getName();
						if (!eName.equals("FormDataSourceFieldGroup")
								&& entityElement.selectSingleNode(String.format(
										"TableFieldGroups/TableFieldGroup[@id='%s']", refInner.getElement().attributeValue("id")))
										== null) {
							buffer.append("\nrefinnerid loss: \n");
							buffer.append(getPathInfo(refInner.getElement()));
							buffer.append("\n->");
							buffer.append(getPathInfo(e.getParent().getParent()));
						}
					}
				}
			} else if (nodeName.equals("TableIndex")) {
				List<Element> refElements = refInner.getRefInnerPropertys();
				if (refElements.size() > 0) {
					for (Element e : refElements) {
						if (entityElement.selectSingleNode(
								String.format("TableIndexes/TableIndex[@id='%s']",
										refInner.getElement().attributeValue("id"))) ==
										null) {
							buffer.append("\nrefinnerid loss:\n ");
							buffer.append(getPathInfo(refInner.getElement()));
							buffer.append("\n->");
							buffer.append(getPathInfo(e.getParent().getParent()));
						}
					}
				}
			}
		}
		// An empty buffer means every reference still resolves.
		String result = buffer.toString();
		if (!result.equals(""))
			return ProjectConst.ERROR(result);
		return "true";
	}

	/**
	 * Runs only when needRelation finds a rename, an added or removed item, or a changed field
	 * group. Every property elsewhere that refers to this table or its inner items is collected
	 * and grouped by owning entity; values are rewritten to the new names, new fields and groups
	 * are spliced into forms, and each entity that changed is saved through its own Entity with
	 * the outputs concatenated. Any failure becomes a RuntimeException and stops the remaining
	 * entities.
	 */
	protected String saveRelation() {
		if (!needRelation())
			return "";

		// These three maps are computed once from entityElement and original and reused for every
		// referencing form; prepareChangedFieldGroups returns null when no group gained or lost
		// items.
		Map<String, Element> newFields = prepareNewFields();
		LinkedHashMap<String, Element> newFieldGroups = prepareNewFieldGroups();
		Map<String, LinkedHashMap<String, String>> changedFieldGroups = prepareChangedFieldGroups();
		// needRelation returns false when original is null, so it is present from here on.
		String origName = original.attributeValue("name");

		List<Element> refPropertyList = new ArrayList<Element>();
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(id);
		refPropertyList.addAll(refEntity.getRefEntityPropertys());
		if (refEntity.getRefInners().size() > 0) {
			for (RefInner refInner : refEntity.getRefInners().values()) {
				refPropertyList.addAll(refInner.getRefInnerPropertys());
			}
		}
		StringBuffer buffer = new StringBuffer();
		// Each ComplexElement pairs a referencing entity element with the properties inside it
		// that point at this table.
		for (ComplexElement complexElement : getEntityMap(refPropertyList.iterator()).values()) {
			try {
				boolean changed = false;
				for (Element property : complexElement.propertyList) {
					String propertyName = property.elementText("Name");
					String originalPropertyValue = property.element("Value").getText();
					Element refElement = property.getParent().getParent();
					String refElementName = refElement.getName();
					Element innerElement = null;
					// The referenced inner item is looked up in the new table by refinnerid: in
					// field groups for FieldGroup properties, in indexes for DefaultOrderBy, and
					// in fields otherwise. An item deleted in this edit leaves innerElement and
					// newInnerName null.
					if (property.attribute("refinnerid") != null)
						if (propertyName.equals("FieldGroup")) {
							innerElement = (Element) entityElement.selectSingleNode(String.format(
									"TableFieldGroups/TableFieldGroup[@id='%s']", property.attributeValue("refinnerid")));
						} else {
							if (propertyName.equals("DefaultOrderBy"))
								innerElement = (Element) entityElement.selectSingleNode(String.format(
										"TableIndexes/TableIndex[@id='%s']", property.attributeValue("refinnerid")));
							else
								innerElement = (Element) entityElement.selectSingleNode(String.format(
										"TableFields/TableField[@id='%s']", property.attributeValue("refinnerid")));
						}
					String newInnerName = null;

					if (innerElement != null)
						newInnerName = innerElement.attributeValue("name");
					// A property naming the table itself is rewritten only when the table was
					// renamed.
					if ((refElementName.equals("DataTypeRelation") && propertyName.equals("Table"))
							|| (refElementName.equals("FormDataSource") && propertyName.equals("Table"))) {
						if (!origName.equals(name)) {
							property.element("Value").setText(name);
							changed = true;
						}
					} else if (refElementName.equals("DataTypeRelation")
							&& (propertyName.equals("FilterField") || "Field".equals(propertyName))) {
						if (!originalPropertyValue.equals(newInnerName)) {
							property.element("Value").setText(newInnerName);
							changed = true;
						}
					} else if ((refElementName.equals("DataTypeRelationItem") && propertyName.equals("Field"))) {
						// The item is rewritten if either the table or the field was renamed. For
						// a "Fixed" item the name "Order.Status==1", with the table renamed to
						// SalesOrder and the field to State, becomes "SalesOrder.State==1"; the
						// text after "==" is kept.
						if (!(origName.equals(name) && originalPropertyValue.equals(newInnerName))) {
							property.element("Value").setText(newInnerName);
							if ((refElement.attributeValue("type")).equals("Fixed"))
								refElement.attribute("name").setValue(String.format("%s.%s==%s", name, newInnerName,
										refElement.attributeValue("name").split("==")[1]));
							changed = true;
						}
					} else if ((refElementName.equals("FormDataSources") && propertyName.equals("RelatedField"))
							|| (refElementName.equals("FormDataSource")
									&& propertyName.equals("DefaultOrderBy"))) {
						if (!originalPropertyValue.equals(newInnerName)) {
							property.element("Value").setText(newInnerName);
							changed = true;
						}
					} else if (refElementName.equals("FormDataSourceField") && propertyName.equals("Field")) {
						// A data source field whose table field was deleted is removed from the
						// form outright, which is why validateSaveRelation lets this case through.
						if (innerElement == null) {
							Element node = property.getParent().getParent();
							node.getParent().remove(node);
							changed = true;
						} else if ("Component".equals(innerElement.attributeValue("type"))) {
							String simpleOriginalPropertyValue = originalPropertyValue;
							// A table field id containing a dot has a namespace prefix, which is
							// cut from the stored value: id "ns.1005" gives namespace "ns", and a
							// value "ns.Addr.City" becomes "Addr.City".
							if (innerElement.attributeValue("id").contains(".")) {
								String namespace = innerElement.attributeValue("id").substring(0,
										innerElement.attributeValue("id").lastIndexOf("."));
								//处理Component中的fieldname带有namespace
								simpleOriginalPropertyValue = originalPropertyValue.substring(namespace.length() + 1);
							}
							// Without a dot the value names the component field itself; with one
							// it is "field.item", and only the field part is renamed. "Addr.City"
							// with the field renamed to Address becomes "Address.City" in both
							// Value and the name attribute.
							if (!simpleOriginalPropertyValue.contains(".")) {
								if (!originalPropertyValue.equals(newInnerName)) {
									property.element("Value").setText(newInnerName);
									refElement.attribute("name").setValue(newInnerName);
									changed = true;
								}
							} else {
								String originalFieldName = originalPropertyValue.substring(0,
										originalPropertyValue.lastIndexOf("."));
								String arrayItemName = originalPropertyValue
										.substring(originalPropertyValue.lastIndexOf(".") + 1);
								if (!originalFieldName.equals(newInnerName)) {
									String newValue = newInnerName + "." + arrayItemName;
									property.element("Value").setText(newValue);
									refElement.attribute("name").setValue(newValue);
									changed = true;
								}
							}
						} else {
							if (!originalPropertyValue.equals(newInnerName)) {
								property.element("Value").setText(newInnerName);
								refElement.attribute("name").setValue(newInnerName);
								changed = true;
							}
						}
					} else if (refElementName.equals("FormDataSourceFieldGroup") && propertyName.equals("FieldGroup")) {
						if (innerElement == null) {
							Element node = property.getParent().getParent();
							node.getParent().remove(node);
							changed = true;
						} else {
							if (!originalPropertyValue.equals(newInnerName)) {
								property.element("Value").setText(newInnerName);
								refElement.attribute("name").setValue(newInnerName);
								changed = true;
							}
						}
					} else if ((refElementName.equals("FormDataSourceRelationItem")
							&& propertyName.equals("Field")) || (refElementName.equals("FormDataSourceRelationItem")
									&& propertyName.equals("ParentField"))) {
						// Relation items whose field no longer exists are left as they are; only
						// renames are applied.
						if (innerElement != null) {
							if ("Component".equals(innerElement.attributeValue("type"))) {
								String originalFieldName = originalPropertyValue.substring(0,
										originalPropertyValue.lastIndexOf("."));
								String arrayItemName = originalPropertyValue
										.substring(originalPropertyValue.lastIndexOf(".") + 1);
								if (!originalFieldName.equals(newInnerName)) {
									String newValue = newInnerName + "." + arrayItemName;
									property.element("Value").setText(newValue);
									String[] relationItemNames = refElement.attributeValue("name").split("=");
									if (propertyName.equals("Field")) {
										Element formDataSourceElement = refElement.getParent().getParent();
										refElement.attribute("name").setValue(String.format("%s.%s=%s",
												formDataSourceElement.attributeValue("name"), newValue,
												relationItemNames[1]));
									} else if (propertyName.equals("ParentField")) {
										Element formDataSourceElement = refElement.getParent().getParent();
										refElement.attribute("name").setValue(String.format("%s=%s.%s",
												relationItemNames[0],
												GOTDom4jUtils.getPropertyValue(formDataSourceElement, "JoinSource"),
												newValue));
									}
									changed = true;
								}
							} else {
								if (!originalPropertyValue.equals(newInnerName)) {
									property.element("Value").setText(newInnerName);
									String[] relationItemNames = refElement.attributeValue("name").split("=");
									if (propertyName.equals("Field")) {
										Element formDataSourceElement = refElement.getParent().getParent();
										refElement.attribute("name").setValue(String.format("%s.%s=%s",
												formDataSourceElement.attributeValue("name"), newInnerName,
												relationItemNames[1]));
									} else if (propertyName.equals("ParentField")) {
										Element formDataSourceElement = refElement.getParent().getParent();
										refElement.attribute("name").setValue(String.format("%s=%s.%s",
												relationItemNames[0],
												GOTDom4jUtils.getPropertyValue(formDataSourceElement, "JoinSource"),
												newInnerName));
									}
									changed = true;
								}
							}
						}
					} else if (refElementName.equals("FormItem") && (propertyName.equals("Extends")
							|| propertyName.equals("QueryField"))) {
						// For component fields only values of the form "field.item" are rewritten,
						// and the item suffix is kept; a component value without a dot is left
						// unchanged.
						if (innerElement != null) {
							if ("Component".equals(innerElement.attributeValue("type"))) {
								if (originalPropertyValue.contains(".")) {
									String originalFieldName = originalPropertyValue.substring(0,
											originalPropertyValue.lastIndexOf("."));
									String arrayItemName = originalPropertyValue
											.substring(originalPropertyValue.lastIndexOf(".") + 1);
									if (!originalFieldName.equals(newInnerName)) {
										property.element("Value").setText(newInnerName + "." + arrayItemName);
										changed = true;
									}
								}
							} else {
								if (!originalPropertyValue.equals(newInnerName)) {
									property.element("Value").setText(newInnerName);
									changed = true;
								}
							}
						}
					} else if (refElementName.equals("FormItem") && propertyName.equals("FieldGroup")) {
						if (!originalPropertyValue.equals(newInnerName)) {
							property.element("Value").setText(newInnerName);
							changed = true;
						}
					}
				}

				// The structural changes below apply only to Forms; other referencing entity types
				// receive the value rewrites above. valueOf throws on an element name that is not
				// an EntityType, which the outer catch turns into a RuntimeException.
				if (EntityType.Form == EntityType.valueOf(complexElement.entity.getName())) {

					// Before new fields or groups are spliced in, the form's modifiedLayer may
					// need raising to the current layer. A "continue" here moves straight to the
					// next referencing entity, so this form is not saved at all, including any
					// value rewrites already made to it.
					if (!newFields.isEmpty() || !newFieldGroups.isEmpty() || (changedFieldGroups != null && !changedFieldGroups.isEmpty())) {
						Element formElement = complexElement.entity;
						String formId = formElement.attributeValue("id");
						if ("app".equals(GOTDom4jUtils.getCreatedLayer(formElement)) && "app".equals(GOTDom4jUtils.getModifiedLayer(formElement))) {
							String nameSpace = GOTDom4jUtils.getNamespaceById(formId);
							String currentLayer = LayerChainContext.getCurrentLayer();
							// In "app" the edit fails when the form's solution is deployed as a
							// Package. In "plg" the form is raised only when the current plugin is
							// Source-deployed. In "ext" or any other layer it is raised to "ext"
							// only when a Source-deployed solution extension exists for its
							// namespace.
							if ("app".equals(currentLayer)) {
								SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(nameSpace);
								if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
									throw new ERPException(String.format("Form【%s】所属应用为二进制形式部署，无法级联修改", formId));
								}
							} else if ("plg".equals(currentLayer)) {
								String currentSolutionPluginName = LayerChainContext.getCurrentSolutionPluginName();
								SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(currentSolutionPluginName);
								if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
									continue;
								}
								updateModifiedLayer(formElement, "plg");
							} else if ("ext".equals(currentLayer)) {
								SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
								if (!solutionExtensionDefinitionManager.solutionExtensionExists(nameSpace)) {
									continue;
								}
								SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager.getSolutionExtension(nameSpace);
								if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
									continue;
								}
								updateModifiedLayer(formElement, "ext");

							} else {
								SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
								if (!solutionExtensionDefinitionManager.solutionExtensionExists(nameSpace)) {
									continue;
								}
								SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager.getSolutionExtension(nameSpace);
								if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
									continue;
								}
								updateModifiedLayer(formElement, "ext");
							}
						} else if ("plg".equals(formElement.attributeValue("createdLayer")) && "plg".equals(formElement.attributeValue("modifiedLayer"))) {
							// For a form created and modified in "plg" the plugin name is the id
							// up to its last dot, so "plgA.Form1" gives "plgA". Only a
							// Package-deployed plugin is raised, and then only when its solution
							// has a Source-deployed extension.
							String nameSpace = formId.substring(0, formId.lastIndexOf("."));
							SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(nameSpace);
							if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
								SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
								if (!solutionExtensionDefinitionManager.solutionExtensionExists(solutionPluginDefinition.getSolutionName())) {
									continue;
								}
								SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager.getSolutionExtension(solutionPluginDefinition.getSolutionName());
								if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
									continue;
								}
								updateModifiedLayer(formElement, "ext");
							}
						}
					}

					// New fields go into every data source of this form whose Table property
					// points at this table by refentityid. Keys come from prepareNewFields and
					// name the field that precedes the new one: a blank key inserts at the front,
					// a key missing from the data source inserts at the CreatedDate field's
					// position, and a present key inserts next to that field.
					if (!newFields.isEmpty()) {
						List<Element> listFormDataSourceFields = complexElement.entity.selectNodes(
								String.format("FormDataSources/FormDataSource[Properties/Property[Name='Table' and @refentityid='%s']]/FormDataSourceFields",
										id));
						for (Element formDataSourceFields : listFormDataSourceFields) {
							Iterator<String> newFieldKeyIterator = newFields.keySet().iterator();
							while (newFieldKeyIterator.hasNext()) {
								String key = newFieldKeyIterator.next();
								if (StringUtils.isBlank(key)) {
									addFormDataSourceField(complexElement.entity, newFields, key, formDataSourceFields, 0);
								} else {
									List<Element> formDataSourceFieldList = formDataSourceFields.elements();
									if (formDataSourceFields
											.selectNodes(String.format("./FormDataSourceField[@name='%s']",
													key)).isEmpty()) {
										Element createByFormDataSourceFieldElement = (Element) formDataSourceFields
												.selectSingleNode(String.format("././FormDataSourceField[@name='%s']",
														"CreatedDate"));
										// Without a CreatedDate field, indexOf returns -1, and
										// addFormDataSourceField then appends at the end.
										int index = formDataSourceFieldList.indexOf(createByFormDataSourceFieldElement);
										addFormDataSourceField(complexElement.entity, newFields, key, formDataSourceFields, index);
									} else {
										// index starts at 1 and advances once per non-Properties
										// child; on a match the new elements go in at index, and
										// the returned count is added so later positions account
										// for them.
										int index = 1;
										for (Element formDataSourceField : formDataSourceFieldList) {
											if (formDataSourceField.getName().equals("Properties"))
												continue;
											if (formDataSourceField.attributeValue("name").equals(key)) {
												index += addFormDataSourceField(complexElement.entity, newFields,
														key, formDataSourceFields, index);
											} else {
												index++;
											}
										}
									}
								}
							}
						}
						changed = true;
					}

					// Field groups follow the same scheme as fields, except that a key not found
					// in the data source inserts nothing.
					if (!newFieldGroups.isEmpty()) {
						List<Element> listFormDataSourceFieldGroups = complexElement.entity.selectNodes(
								String.format("FormDataSources/FormDataSource[Properties/Property[Name='Table' and @refentityid='%s']]/FormDataSourceFieldGroups",
										id));
						for (Element formDataSourceFieldGroups : listFormDataSourceFieldGroups) {
							Iterator<String> newFieldGroupKeyIterator = newFieldGroups.keySet().iterator();
							while (newFieldGroupKeyIterator.hasNext()) {
								String key = newFieldGroupKeyIterator.next();
								if (key.equals("")) {
									addFormDataSourceFieldGroup(complexElement.entity, newFieldGroups, key, formDataSourceFieldGroups, 0);
								} else {
									int index = 1;
									for (Element formDataSourceFieldGroup : (List<Element>) formDataSourceFieldGroups.elements()) {
										if (formDataSourceFieldGroup.getName().equals("Properties"))
											continue;
										if (formDataSourceFieldGroup.attributeValue("name").equals(key)) {
											index += addFormDataSourceFieldGroup(complexElement.entity,
													newFieldGroups, key, formDataSourceFieldGroups, index);
										} else {
											index++;
										}
									}
								}
							}
						}
						changed = true;
					}
					// For each field group that gained or lost items, every FieldGroup form item
					// bound to that group of this table is edited in two passes: first the items
					// for removed fields ("-") are dropped, then items for added fields are
					// inserted after the item of the field that precedes them.
					if (changedFieldGroups != null) {
						Iterator<String> changedFieldGroupIdIterator = changedFieldGroups.keySet().iterator();
						while (changedFieldGroupIdIterator.hasNext()) {
							String fieldGroupId = changedFieldGroupIdIterator.next();
							LinkedHashMap<String, String> fieldGroupItems = changedFieldGroups.get(fieldGroupId);
							List<Element> formFieldGroups = complexElement.entity.selectNodes(
									String.format("FormDesign//FormItem[@type='FieldGroup' and Properties/Property[Name='FieldGroup' and @refentityid and @refentityid='%s' and @refinnerid='%s']]",
											id, fieldGroupId));
							for (Element formFieldGroup : formFieldGroups) {
								changed = true;
								Iterator<String> fieldGroupItemIterator = fieldGroupItems.keySet().iterator();
								while (fieldGroupItemIterator.hasNext()) {
									String prevFieldId = fieldGroupItemIterator.next();
									String newFieldId = fieldGroupItems.get(prevFieldId);
									if (newFieldId.equals("-")) {
										for (Element formFieldGroupItem : (List<Element>) formFieldGroup.elements("FormItem")) {
											String refInnerId = ((Element) formFieldGroupItem
													.selectSingleNode("Properties/Property[Name='Extends']"))
															.attributeValue("refinnerid");
											if (refInnerId.equals(prevFieldId)) {
												formFieldGroup.remove(formFieldGroupItem);
											}
										}
									}
								}
								fieldGroupItemIterator = fieldGroupItems.keySet().iterator();
								while (fieldGroupItemIterator.hasNext()) {
									String prevFieldId = fieldGroupItemIterator.next();
									String newFieldId = fieldGroupItems.get(prevFieldId);
									if (newFieldId.equals("-")) {
										continue;
									}
									if (prevFieldId.equals("")) {
										addFormItemUnderFieldGroup(complexElement.entity, formFieldGroup, newFieldId,
												1);
									} else {
										// With Properties as the first child, index starts at 2,
										// one past the first item. A component field spans several
										// consecutive items whose Extends value contains a dot, so
										// the scan walks past all of them. Items [X, A.c1, A.c2,
										// Y] with previous field A give X→3, A.c1→4, A.c2→5, then
										// Y steps back to 4 and stops, so the new item goes in
										// right after A.c2.
										int index = 2;
										boolean recordComponent = false;
										for (Element formFieldGroupItem : (List<Element>) formFieldGroup.elements()) {
											if (formFieldGroupItem.getName().equals("Properties"))
												continue;
											String refInnerId = ((Element) formFieldGroupItem
													.selectSingleNode("Properties/Property[Name='Extends']"))
															.attributeValue("refinnerid");
											if (refInnerId.equals(prevFieldId)) {
												if (((Element) formFieldGroupItem
														.selectSingleNode("Properties/Property[Name='Extends']/Value"))
																.getText().indexOf(".") != -1) {
													recordComponent = true;
													index++;
												} else {
													break;
												}
											} else if (recordComponent) {
												recordComponent = false;
												index--;
												break;
											} else {
												index++;
											}
										}
										// A component run that reaches the end of the list leaves
										// index one too far; [X, A.c1, A.c2] ends at 5 and is
										// stepped back to 4, the append position.
										if (recordComponent)
											index--;
										addFormItemUnderFieldGroup(complexElement.entity, formFieldGroup, newFieldId,
												index);
									}
								}
							}
						}
					}
				}

				// The changed entity is saved through a fresh Save-mode Entity built from its own
				// document, and the output is appended to the combined result.
				if (changed) {
					Entity relationEntity = ObjectContainer.getInstance(GOTEntityManager.class).
							getEntity(EntityOperation.Save, EntityType.valueOf(complexElement.entity.getName()), complexElement.entity.getDocument());
					buffer.append(relationEntity.save());
				}
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
		return buffer.toString();
	}

	/**
	 * Records "oldPath|newPath" pairs for the XML, the subclass and the base class that exist on
	 * disk when the table is renamed. The list is reset on every call and stays empty for a new
	 * table or an unchanged name.
	 */
	protected void beforeSaveForSVN() {
		listFilesForSVN = new ArrayList<>();
		if (original == null)
			return;

		if (!original.attributeValue("name").equals(entityElement.attributeValue("name"))) {
			String origName = original.attributeValue("name");
			String newName = name;
			String origPathXML = getPathXml(origName);
			String newPathXML = getPathXml(newName);

			if (FileIO.exists(origPathXML))
				listFilesForSVN.add(origPathXML + "|" + newPathXML);

			String origPathJava = getPathJava(origName, "java");
			String newPathJava = getPathJava(newName, "java");

			if (FileIO.exists(origPathJava))
				listFilesForSVN.add(origPathJava + "|" + newPathJava);

			String origPathJavaBase = getPathJavaBase(origName);
			String newPathJavaBase = getPathJavaBase(newName);

			if (FileIO.exists(origPathJavaBase))
				listFilesForSVN.add(origPathJavaBase + "|" + newPathJavaBase);
		}
	}

	/**
	 * The same check as saveOther's sync step, but checked exceptions are wrapped in ERPException
	 * instead of RuntimeException.
	 */
	private boolean revertDatabase() {
		try {
			if (!syncDatabase()) {
				return false;
			}
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ERPException(e);
		}
	}

	/**
	 * Files are removed before the XML, and the first failure is reported with the step that
	 * failed.
	 */
	private String removeEntityInCurrentLayer() {
		if (!deleteOtherExceptDatabase()) {
			return ProjectConst.FALSE("delete other except database");
		}
		if (!deleteXML()) {
			return ProjectConst.FALSE("delete xml");
		}
		return "true";
	}

	/**
	 * Same file removal as deleteOther, but it never touches the database and has no app/plg
	 * exemption.
	 */
	private boolean deleteOtherExceptDatabase() {
		try {
			final String _name = (original == null ? name : original.attributeValue("name"));

			if (!FileIO.delete(getPathJavaBase(_name))) {
				return false;
			}
			if (operation == EntityOperation.Delete) {
				if (!FileIO.delete(getPathJava(_name, "java"))) {
					return false;
				}
			}
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The base class sits under "tables/base/" with a "Base" prefix, so simple name Order gives
	 * tables/base/BaseOrder.java.
	 */
	private String getPathJavaBase(String _name) {
		final String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
		return super.getPathJava("tables/base/Base" + simpleName, "java");
	}

	/**
	 * Alters the physical table from the original definition to the current one; it always reports
	 * true, so failures can only surface as exceptions.
	 */
	protected boolean syncDatabase() {
		DatabaseHelper.alterTable(entityElement, original);
		return true;
	}

	/**
	 * Only Decimal fields that existed before are checked. When NumOfDecimals shrinks, the largest
	 * scale actually stored is fetched, and a message is added if the data would not fit: a field
	 * cut from 4 to 2 decimals that holds a value with scale 3 yields one line.
	 */
	private String validateNumOfDecimals() {
		try {
			String result = "";

			if (original == null) {
				return result;
			}

			List<Element> fields = entityElement.element("TableFields").elements("TableField");
			for (Element field : fields) {
				if (!field.attributeValue("type").equals("Decimal")) {
					continue;
				}
				String fieldId = field.attributeValue("id");

				// Fields are matched by id, so a rename does not hide a precision cut; the
				// database lookup uses the original table and field names because the rename has
				// not been applied yet.
				Node origField = original.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldId));

				if (origField == null)
					continue;
				else {
					int newSize = getNumOfDecimals(field);
					int origSize = getNumOfDecimals((Element) origField);
					if (newSize < origSize) {
						String tableName = original.attributeValue("name");
						String fieldName = ((Element) origField).attributeValue("name");
						int maximumScale = ObjectContainer.getInstance(Database.class).maximumScale(DatabaseHelper.getTableName(tableName),
								DatabaseHelper.getDBFieldName(fieldName));

						if (maximumScale > newSize)
							result += (maximumScale > newSize) ? tableName + "." + fieldName + ":  数据库中存在数值实际精度为" + maximumScale + "\n" : "";
					}
				}
			}
			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same scheme for String fields: shrinking StringSize from 100 to 50 while the longest stored
	 * value is 80 characters adds a line reporting 80.
	 */
	private String validateStringSize() {

		try {
			String result = "";

			if (original == null) {
				return result;
			}

			List<Element> fields = entityElement.element("TableFields").elements("TableField");
			for (Element field : fields) {
				if (!field.attributeValue("type").equals("String")) {
					continue;
				}
				String fieldId = field.attributeValue("id");

				Node origField = original.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldId));

				if (origField == null)
					continue;
				else {
					int newSize = getStringSize(field);
					int origSize = getStringSize((Element) origField);
					if (newSize < origSize) {
						String tableName = original.attributeValue("name");
						String fieldName = ((Element) origField).attributeValue("name");
						int maxLength = ObjectContainer.getInstance(Database.class).maximumLength(DatabaseHelper.getTableName(tableName),
								DatabaseHelper.getDBFieldName(fieldName));

						if (maxLength > newSize)
							result += tableName + "." + fieldName + ": " + "数据库中存在字符串实际长度为"
									+ Integer.toString(maxLength) + "\n";
					}
				}
			}
			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A field that extends an entity takes its size from that DataType, and a blank size there
	 * raises an ERPException naming the table and field; otherwise the field's own StringSize is
	 * parsed, and a blank or non-numeric value throws NumberFormatException.
	 */
	private int getStringSize(Element tableFieldElement) {
		String extendsRefentityid = GOTPropertyUtils.getProperty(tableFieldElement, "Extends").attributeValue("refentityid");
		if (StringUtils.isNotBlank(extendsRefentityid)) {
			Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class).getEntity(extendsRefentityid);
			if (StringUtils.isBlank(GOTPropertyUtils.getPropertyValue(dataTypeElement, "StringSize"))) {
				throw new ERPException(String.format("TableFeild【%s %s】继承DataTyep的StringSize为空", name, tableFieldElement.attributeValue("name")));
			} else {
				return Integer.parseInt(GOTPropertyUtils.getPropertyValue(dataTypeElement, "StringSize"));
			}
		} else {
			return Integer.parseInt(GOTPropertyUtils.getPropertyValue(tableFieldElement, "StringSize"));
		}
	}

	/**
	 * Same lookup for NumOfDecimals.
	 */
	private int getNumOfDecimals(Element tableFieldElement) {
		String extendsRefentityid = GOTPropertyUtils.getProperty(tableFieldElement, "Extends").attributeValue("refentityid");
		if (StringUtils.isNotBlank(extendsRefentityid)) {
			Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class).getEntity(extendsRefentityid);
			if (StringUtils.isBlank(GOTPropertyUtils.getPropertyValue(dataTypeElement, "NumOfDecimals"))) {
				throw new ERPException(String.format("TableFeild【%s %s】继承DataTyep的NumOfDecimals为空", name, tableFieldElement.attributeValue("name")));
			} else {
				return Integer.parseInt(GOTPropertyUtils.getPropertyValue(dataTypeElement, "NumOfDecimals"));
			}
		} else {
			return Integer.parseInt(GOTPropertyUtils.getPropertyValue(tableFieldElement, "NumOfDecimals"));
		}
	}

	/**
	 * For each unique index other than RecIdx, the physical columns of its fields that already
	 * existed are gathered and the database is asked whether existing rows are unique across them.
	 * Fields new in this edit are skipped because they hold no data yet. Component fields name one
	 * column per array item: field Address with item City gives the column name for Address plus
	 * "_City".
	 */
	private String validateUniqueIndex() {
		String result = "";
		if (original == null) {
			return result;
		}
		try {
			List<Element> indexes = entityElement.element("TableIndexes").elements("TableIndex");
			for (Element index : indexes) {
				if (index.attributeValue("name").equals("RecIdx")) {
					continue;
				}
				// Every index is expected to carry a Unique property, since the value is compared
				// directly.
				if (GOTHelper.getPropertyValue(index, "Unique").equals("true")) {
					ArrayList<String> listFieldName = new ArrayList<String>();
					List<Element> listIndexItem = index.elements("TableIndexItem");//索引项索引
					for (Element indexItem : listIndexItem) {
						String fieldId = GOTHelper.getProperty(indexItem, "Field").attributeValue("innerid");//表字段
						Element origField = (Element) original
								.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldId));
						if (origField == null)
							continue;
						else {
							String arrayItemName = GOTHelper.getPropertyValue(indexItem, "ArrayItem");
							if ("Component".equals(origField.attributeValue("type"))) {
								listFieldName.add(
										DatabaseHelper.getDBFieldName(origField.attributeValue("name")) + "_" + arrayItemName);
							} else {
								listFieldName.add(DatabaseHelper.getDBFieldName(origField.attributeValue("name")));
							}
						}
					}

					// An index made up only of new fields has no columns to check.
					if (listFieldName.size() > 0) {
						String tableName = original.attributeValue("name");
						boolean uniqueColumn = ObjectContainer.getInstance(Database.class).isUniqueColumn(DatabaseHelper.getTableName(tableName),
								listFieldName.toArray(new String[listFieldName.size()]));
						if (!uniqueColumn) {
							result += tableName + "索引" + index.attributeValue("name") + "唯一性不满足" + "\n";
						}
					}
				}
			}
			return result;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs for new tables too. Each String field in a unique index whose size is above 255 adds
	 * one line, so an index with two such fields adds two lines.
	 */
	private String validateIndexLength() {
		String result = "";
		try {
			List<Element> indexes = entityElement.element("TableIndexes").elements("TableIndex");
			for (Element index : indexes) {
				if (GOTHelper.getPropertyValue(index, "Unique").equals("true")) {
					List<Element> listIndexItem = index.elements("TableIndexItem");//索引项索引
					for (Element indexItem : listIndexItem) {
						String fieldId = GOTHelper.getProperty(indexItem, "Field").attributeValue("innerid");//表字段
						Element field = (Element) entityElement.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldId));
						if ("String".equals(field.attributeValue("type"))) {
							int stringSize = getStringSize(field);
							if (stringSize > 255) {
								result += "唯一性索引列的StringSize不能大于255" + "\n";
							}
						}
					}
				}

			}
			return result;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only for a table that already holds rows: new Date, Time or DateTime fields with NotNull
	 * "true" are listed, joined by commas, as in "StartDate,EndDate". Fields of any other type
	 * never appear in this list.
	 */
	private String validateFieldNotNull() {
		if (original == null) {
			return "";
		} else {
			String dbTableName = DatabaseHelper.getTableName(original.attributeValue("name"));
			if (ObjectContainer.getInstance(Database.class).getRowCount(dbTableName) > 0) {
				List<Element> tableFieldList = entityElement.selectNodes("./TableFields/TableField");
				String fieldList = tableFieldList.stream().filter(tableField -> {
					if (original.selectSingleNode(String.format("./TableFields/TableField[@id='%s']", tableField.attributeValue("id"))) == null) {
						String type = tableField.attributeValue("type");
						if ("Date".equals(type) || "Time".equals(type) || "DateTime".equals(type)) {
							return "true".equals(GOTHelper.getPropertyValue(tableField, "NotNull"));
						}
					}
					return false;
				}).map(tableField -> tableField.attributeValue("name")).collect(Collectors.joining(","));
				if (StringUtils.isNotBlank(fieldList)) {
					return String.format("新增字段【%s】不允许为空，但数据库表已存在数据导致无法新增字段", fieldList);
				}
			}

		}
		return "";
	}

	/**
	 * Decides whether referencing entities need rewriting: true on a table rename, on any original
	 * field removed or renamed, on any new field, on any field group added, removed or changed
	 * apart from its Properties, and on any index removed or renamed. New indexes alone do not
	 * count.
	 */
	private boolean needRelation() {
		if (ObjectContainer.getInstance(GOTService.class).isSafeMode())
			return false;

		if (original == null || entityElement.equals(original) ||
				!ObjectContainer.getInstance(GOTManager.class).ifRefExists(id))
			return false;

		//判断实体名称是否被更改
		if (!name.equals(original.attributeValue("name")))
			return true;

		List<Element> list = original.selectNodes("TableFields/TableField");
		for (Element origField : list) {
			Element newField = (Element) entityElement
					.selectSingleNode(String.format("TableFields/TableField[@id='%s']", origField.attributeValue("id")));
			if (newField == null)
				return true;
			if (!newField.attributeValue("name").equals(origField.attributeValue("name")))
				return true;
		}
		list = entityElement.selectNodes("TableFields/TableField");
		for (Element newField : list) {
			Element origField = (Element) original
					.selectSingleNode(String.format("TableFields/TableField[@id='%s']", newField.attributeValue("id")));
			if (origField == null)
				return true;
		}
		List<Element> listFieldGroup = original.selectNodes("TableFieldGroups/TableFieldGroup");
		for (Element origFieldGroup : listFieldGroup) {
			Element newFieldGroup = (Element) entityElement.selectSingleNode(
					String.format("TableFieldGroups/TableFieldGroup[@id='%s']", origFieldGroup.attributeValue("id")));
			if (newFieldGroup == null)
				return true;
			// Clones are compared so that removing Properties does not touch the live documents;
			// edits to a group's properties alone therefore do not trigger relation updates.
			Element clonedNewGroup = (Element) newFieldGroup.clone();
			Element clonedOrigGroup = (Element) origFieldGroup.clone();
			clonedNewGroup.remove(clonedNewGroup.element("Properties"));
			clonedOrigGroup.remove(clonedOrigGroup.element("Properties"));
			if (!clonedNewGroup.asXML().equals(clonedOrigGroup.asXML()))
				return true;
		}
		listFieldGroup = entityElement.selectNodes("TableFieldGroups/TableFieldGroup");
		for (Element newFieldGroup : listFieldGroup) {
			Element origFieldGroup = (Element) original.selectSingleNode(
					String.format("TableFieldGroups/TableFieldGroup[@id='%s']", newFieldGroup.attributeValue("id")));
			if (origFieldGroup == null)
				return true;
			Element clonedNewGroup = (Element) newFieldGroup.clone();
			Element clonedOrigGroup = (Element) origFieldGroup.clone();
			clonedNewGroup.remove(clonedNewGroup.element("Properties"));
			clonedOrigGroup.remove(clonedOrigGroup.element("Properties"));
			if (!clonedNewGroup.asXML().equals(clonedOrigGroup.asXML()))
				return true;
		}
		List<Element> listTableIndex = original.selectNodes("TableIndexes/TableIndex");
		for (Element origIndex : listTableIndex) {
			Element newIndex = (Element) entityElement
					.selectSingleNode(String.format("TableIndexes/TableIndex[@id='%s']", origIndex.attributeValue("id")));
			if (newIndex == null)
				return true;
			if (!newIndex.attributeValue("name").equals(origIndex.attributeValue("name")))
				return true;
		}
		return false;
	}

	/**
	 * Each new field becomes a data source field template copy bound to this table and field,
	 * keyed by the name of the field before it in the new order, with "" for the first. For fields
	 * [Id, A, B] with A and B new the map is {"Id": A, "A": B}. The LinkedHashMap keeps that
	 * order, so A is inserted after Id first and B then finds A already present.
	 */
	private Map<String, Element> prepareNewFields() {
		List<Element> fields = entityElement.element("TableFields").elements("TableField");
		Map<String, Element> newFields = new LinkedHashMap<String, Element>();
		Element origTableFields = original.element("TableFields");
		String prevFieldName = "";
		for (Element field : fields) {
			if (origTableFields
					.selectSingleNode(String.format("TableField[@id='%s']", field.attributeValue("id"))) == null) {
				Element e;
				// String fields use their own template; every other type gets the generic template
				// with its type attribute overwritten.
				if (field.attributeValue("type").equals("String"))
					e = GOTTemplate.getStringFormDataSourceFieldTemplate().createCopy();
				else {
					e = GOTTemplate.getFormDataSourceFieldTemplate().createCopy();
					e.attribute("type").setValue(field.attributeValue("type"));
				}
				e.attribute("name").setValue(field.attributeValue("name"));
				Element fieldProperty = (Element) e.selectSingleNode("Properties/Property[Name='Field']");
				fieldProperty.element("Value").setText(field.attributeValue("name"));
				fieldProperty.attribute("refentityid").setValue(id);
				fieldProperty.attribute("refinnerid")
						.setValue(field.attributeValue("id"));
				newFields.put(prevFieldName, e);
			}
			prevFieldName = field.attributeValue("name");
		}
		return newFields;
	}

	/**
	 * Same keying as prepareNewFields, but the key is the preceding field group's name.
	 */
	private LinkedHashMap<String, Element> prepareNewFieldGroups() {
		List<Element> fieldGroups = entityElement.element("TableFieldGroups").elements("TableFieldGroup");
		LinkedHashMap<String, Element> newFieldGroups = new LinkedHashMap<String, Element>();
		Element origTableFieldGroups = original.element("TableFieldGroups");
		String prevFieldName = "";
		for (Element fieldGroup : fieldGroups) {
			if (origTableFieldGroups
					.selectSingleNode(String.format("TableFieldGroup[@id='%s']", fieldGroup.attributeValue("id"))) == null) {
				Element e = GOTTemplate.getFormDataSourceFieldGroupTemplate().createCopy();
				e.attribute("name").setValue(fieldGroup.attributeValue("name"));
				Element p = (Element) e.selectSingleNode("Properties/Property[Name='FieldGroup']");
				p.element("Value").setText(fieldGroup.attributeValue("name"));
				p.attribute("refentityid").setValue(id);
				p.attribute("refinnerid")
						.setValue(fieldGroup.attributeValue("id"));
				newFieldGroups.put(prevFieldName, e);
			}
			prevFieldName = fieldGroup.attributeValue("name");
		}
		return newFieldGroups;
	}

	/**
	 * Inserts copies of a prepared data source field at index (or at the end when index is
	 * negative) and returns how many were added. Ids come from the form's nextInnerId, raised to
	 * at least layerLevel × 10000, so level 3 with nextInnerId 120 starts at 30000; each use is
	 * written back to the form.
	 */
	private int addFormDataSourceField(Element form, Map<String, Element> newFields, String key, Element formDataSourceFields, int index) {
		int count = 0;
		int nextInnerId = Integer.parseInt(form.attributeValue("nextInnerId"));
		String currentLayer = LayerChainContext.getCurrentLayer();
		int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(currentLayer);
		if (nextInnerId < layerLevel * 10000) {
			nextInnerId = layerLevel * 10000;
		}
		String namespace = null;
		// When an "app" form is edited from "plg", the new ids carry the plugin name as a prefix,
		// as in "plgA.30000".
		if ("app".equals(GOTDom4jUtils.getCreatedLayer(form)) && "plg".equals(currentLayer)) {
			namespace = LayerChainContext.getCurrentSolutionPluginName();
		}

		Element tableFieldElement = newFields.get(key);
		// A component field first adds one element per array item, named "field.item" and typed by
		// the item's RefDataType, then the component element itself. With two items at index 5
		// they land at 5 and 6, the component at 7, and the result is 3.
		if (tableFieldElement.attributeValue("type").equals("Component")) {
			Element p = (Element) tableFieldElement
					.selectSingleNode("Properties/Property[Name='Field']");
			Element tableField = (Element) entityElement.selectSingleNode(
					String.format("TableFields/TableField[@id='%s']", p.attributeValue("refinnerid")));
			String componentId = ((Element) tableField
					.selectSingleNode("Properties/Property[Name='Extends']")).attributeValue("refentityid");
			List<Element> arrayItems = DataType.getComponentArrayItems(componentId);
			for (Element arrayItem : arrayItems) {
				Element e = (Element) tableFieldElement.createCopy();
				e.attribute("id").setValue(StringUtils.isBlank(namespace) ? Integer.toString(nextInnerId++) : namespace + "." + Integer.toString(nextInnerId++));
				String extendsValue = e.attributeValue("name") + "." + arrayItem.attributeValue("name");
				e.attribute("name").setValue(extendsValue);
				((Element) e.selectSingleNode("Properties/Property[Name='Field']")).element("Value").setText(extendsValue);
				String dataTypeId = ((Element) arrayItem.selectSingleNode(
						"Properties/Property[Name='RefDataType']")).attributeValue("refentityid");
				Element dataType = (Element) ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
				String type = dataType.attributeValue("type");
				e.attribute("type").setValue(type);
				form.attribute("nextInnerId").setValue(Integer.toString(nextInnerId));
				if (index < 0)
					formDataSourceFields.elements().add(e);
				else
					formDataSourceFields.elements().add(index + count, e);
				count++;
			}
		}

		Element e = (Element) tableFieldElement.createCopy();
		e.attribute("id").setValue(StringUtils.isBlank(namespace) ? Integer.toString(nextInnerId++) : namespace + "." + Integer.toString(nextInnerId++));
		form.attribute("nextInnerId").setValue(Integer.toString(nextInnerId));
		if (index < 0)
			formDataSourceFields.elements().add(e);
		else
			formDataSourceFields.elements().add(index + count, e);
		count++;
		return count;
	}

	/**
	 * Always inserts exactly one group copy at index, with the next id from the form and without
	 * the layer floor or namespace prefix used for fields.
	 */
	private int addFormDataSourceFieldGroup(Element form, Map<String, Element> newFieldGroups, String key, Element formDataSourceFieldGroups, int index) {
		Integer nextInnerId = Integer.parseInt(form.attributeValue("nextInnerId"));
		Element e = (Element) newFieldGroups.get(key).createCopy();
		e.attribute("id").setValue(nextInnerId.toString());
		nextInnerId++;
		form.attribute("nextInnerId").setValue(nextInnerId.toString());
		formDataSourceFieldGroups.elements().add(index, e);
		return 1;
	}

	/**
	 * Per field group present in both versions, maps changes by field innerid: removed items map
	 * to "-", and added items are keyed by the field innerid of the item before them, "" for the
	 * first. Fields [10, 11] becoming [10, 12] give {"11": "-", "10": "12"}. Returns null when no
	 * group gained or lost items.
	 */
	private HashMap<String, LinkedHashMap<String, String>> prepareChangedFieldGroups() {
		HashMap<String, LinkedHashMap<String, String>> result = null;
		List<Element> list = entityElement.element("TableFieldGroups").elements("TableFieldGroup");
		for (Element fieldGroup : list) {
			LinkedHashMap<String, String> map = null;
			Node node = original.element("TableFieldGroups").selectSingleNode(
					String.format("TableFieldGroup[@id='%s']", fieldGroup.attributeValue("id")));
			if (node != null) {
				Element origFieldGroup = (Element) node;
				List<Element> items = fieldGroup.elements("TableFieldGroupItem");
				List<Element> origItems = origFieldGroup.elements("TableFieldGroupItem");

				for (Element origItem : origItems) {
					if (fieldGroup.selectSingleNode(
							String.format("TableFieldGroupItem[@id='%s']", origItem.attributeValue("id"))) == null) {
						if (map == null) {
							if (result == null)
								result = new HashMap<String, LinkedHashMap<String, String>>();

							map = new LinkedHashMap<String, String>();
							result.put(origFieldGroup.attributeValue("id"), map);
						}
						map.put(((Element) origItem.selectSingleNode("Properties/Property[Name='Field']"))
								.attributeValue("innerid"), "-");
					}
				}

				String prevFieldId = "";
				for (Element item : items) {
					if (origFieldGroup.selectSingleNode(
							String.format("TableFieldGroupItem[@id='%s']", item.attributeValue("id"))) == null) {
						if (map == null) {
							if (result == null)
								result = new HashMap<String, LinkedHashMap<String, String>>();

							map = new LinkedHashMap<String, String>();
							result.put(fieldGroup.attributeValue("id"), map);
						}
						map.put(prevFieldId, ((Element) item.selectSingleNode("Properties/Property[Name='Field']"))
								.attributeValue("innerid"));
					}
					prevFieldId = ((Element) item.selectSingleNode("Properties/Property[Name='Field']"))
							.attributeValue("innerid");
				}
			}
		}
		return result;
	}

	/**
	 * Builds a form item for a table field inside a FieldGroup form item, copying the group's data
	 * source and pointing Extends at this table and field. A component field is replaced by one
	 * item per array item, named "<ds>_<field>_<item>" with Extends "field.item"; the count of
	 * items inserted is returned.
	 */
	private int addFormItemUnderFieldGroup(Element form, Element formItemFieldGroup,
			String tableFieldId, int index) {
		int count = 0;
		Integer nextInnerId = Integer.parseInt(form.attributeValue("nextInnerId"));
		Element pDataSource = (Element) formItemFieldGroup.selectSingleNode("Properties/Property[Name='DataSource']");
		String dataSourceName = pDataSource.element("Value").getText();
		String dataSourceId = pDataSource.attributeValue("innerid");
		Element tableField = (Element) entityElement
				.selectSingleNode(String.format("TableFields/TableField[@id='%s']", tableFieldId));
		String fieldName = tableField.attributeValue("name");
		String fieldType = tableField.attributeValue("type");
		// For a Component field this template is replaced inside the loop by one per array item
		// type.
		Element newItem = getFormItemFromTemplate(fieldType);

		if (fieldType.equals("Component")) {
			String componentId = ((Element) tableField.selectSingleNode("Properties/Property[Name='Extends']"))
					.attributeValue("refentityid");
			List<Element> arrayItems = DataType.getComponentArrayItems(componentId);
			for (Element arrayItem : arrayItems) {
				String arrayItemName = arrayItem.attributeValue("name");

				String refDataTypeId = ((Element) arrayItem.selectSingleNode(
						"Properties/Property[Name='RefDataType']")).attributeValue("refentityid");
				Element refDataType = (Element) ObjectContainer.getInstance(GOTManager.class).getEntity(refDataTypeId);
				String arrayItemType = refDataType.attributeValue("type");
				newItem = getFormItemFromTemplate(arrayItemType);
				newItem.attribute("id").setValue(nextInnerId.toString());
				nextInnerId++;
				form.attribute("nextInnerId").setValue(nextInnerId.toString());
				newItem.attribute("name").setValue(
						getUsableFormItemName(form, dataSourceName + "_" + fieldName + "_" + arrayItemName));
				pDataSource = (Element) newItem.selectSingleNode("Properties/Property[Name='DataSource']");
				pDataSource.element("Value").setText(dataSourceName);
				pDataSource.attribute("innerid").setValue(dataSourceId);
				Element pExtends = (Element) newItem.selectSingleNode("Properties/Property[Name='Extends']");
				pExtends.element("Value").setText(fieldName + "." + arrayItemName);
				pExtends.attribute("refentityid").setValue(id);
				pExtends.attribute("refinnerid")
						.setValue(tableFieldId);
				formItemFieldGroup.elements().add(index + count, newItem);
				count++;
			}
			return count;
		}

		newItem.attribute("id").setValue(nextInnerId.toString());
		nextInnerId++;
		form.attribute("nextInnerId").setValue(nextInnerId.toString());
		newItem.attribute("name").setValue(getUsableFormItemName(form, dataSourceName + "_" + fieldName));
		pDataSource = (Element) newItem.selectSingleNode("Properties/Property[Name='DataSource']");
		pDataSource.element("Value").setText(dataSourceName);
		pDataSource.attribute("innerid").setValue(dataSourceId);

		Element pExtends = (Element) newItem.selectSingleNode("Properties/Property[Name='Extends']");
		pExtends.element("Value").setText(fieldName);
		pExtends.attribute("refentityid").setValue(id);
		pExtends.attribute("refinnerid")
				.setValue(tableFieldId);
		formItemFieldGroup.elements().add(index + count, newItem);
		count++;
		return count;

	}

	/**
	 * Types other than the seven listed return null.
	 */
	private Element getFormItemFromTemplate(String fieldType) {
		Element newItem = null;
		if (fieldType.equals("String"))
			newItem = GOTTemplate.getStringFormItemTemplate().createCopy();
		else if (fieldType.equals("Long"))
			newItem = GOTTemplate.getLongFormItemTemplate().createCopy();
		else if (fieldType.equals("Decimal"))
			newItem = GOTTemplate.getDecimalFormItemTemplate().createCopy();
		else if (fieldType.equals("Date"))
			newItem = GOTTemplate.getDateFormItemTemplate().createCopy();
		else if (fieldType.equals("Time"))
			newItem = GOTTemplate.getTimeFormItemTemplate().createCopy();
		else if (fieldType.equals("Boolean"))
			newItem = GOTTemplate.getBooleanFormItemTemplate().createCopy();
		else if (fieldType.equals("Enum"))
			newItem = GOTTemplate.getEnumFormItemTemplate().createCopy();
		return newItem;
	}

	/**
	 * Appends the smallest counter that makes the name unique among FormItems under FormDesign's
	 * children: if "Lines_Qty" and "Lines_Qty1" exist the result is "Lines_Qty2", and a free base
	 * name is returned unchanged.
	 */
	private String getUsableFormItemName(Element form, String baseName) {
		Integer i = 0;
		Element e = form.element("FormDesign");
		Node n = e.selectSingleNode(String.format("*//FormItem[@name='%s']", baseName));
		while (n != null) {
			i++;
			n = e.selectSingleNode(String.format("*//FormItem[@name='%s']", baseName + i.toString()));
			if (n == null)
				break;
		}
		if (i == 0)
			return baseName;
		else
			return baseName + i.toString();
	}

	/**
	 * The component's package follows its DataType's modifiedLayer: a solution entity uses
	 * "<solution>.layers.<layer>.datatypes.", anything else the fixed framework prefix; the
	 * trailing dot lets callers append the class name directly.
	 */
	private String getComponentPackagePrefix(Element tableField) {
		Element componentDataType = GOTHelper.getDataType(GOTHelper.getProperty(tableField, "Extends").attributeValue("refentityid"));
		String packagePrefix = null;
		if (ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(componentDataType.attributeValue("id"))) {
			String hostingSolutionName = ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolution(componentDataType.attributeValue("id"));
			packagePrefix = String.format("%s.layers.%s.datatypes", hostingSolutionName, componentDataType.attributeValue("modifiedLayer")) + ".";
		} else {
			packagePrefix = String.format("dravedor.erp.layers.%s.datatypes", componentDataType.attributeValue("modifiedLayer")) + ".";
		}
		return packagePrefix;
	}

	/**
	 * Generates the source of Base<SimpleName> as text and writes it to the base path. Only fields
	 * created in the modified layer become members; fields from lower layers are inherited from
	 * the superclass, which is the lower layer's table class or DravedorRecord when there is none.
	 */
	private boolean saveBaseTableJava(String lowerLayer, String pathXslt, String pathXml) {
		// Runs before getModifiedLayer is read below, so packages and field filters use whatever
		// layer it leaves on the entity.
		updateModifiedLayer();
		// The sentinel lower layer, or a table still in the layer that created it, means there is
		// no lower class to extend.
		if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer) || getCreatedLayer().equals(getModifiedLayer())) {
			lowerLayer = null;
		}
		final String tableName = entityElement.attributeValue("name");
		final String tableSimpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(tableName);
		final String tableType = GOTHelper.getPropertyValue(entityElement, "TableType");
		String xpath;

		final String modifiedLayer = getModifiedLayer();
		String tablePackage = null;
		String tableBasePackage = null;

		// "app" and "ext" packages use the solution name and "plg" uses the plugin name, so
		// solution sales in "app" gives sales.layers.app.tables with the base class in its ".base"
		// subpackage.
		if ("app".equals(modifiedLayer)) {
			tablePackage = String.format("%s.layers.%s.tables", getSolutionName(), modifiedLayer);
			tableBasePackage = String.format("%s.layers.%s.tables.base", getSolutionName(), modifiedLayer);
		} else if ("plg".equals(getModifiedLayer())) {
			tablePackage = String.format("%s.layers.%s.tables", getSolutionPluginName(), modifiedLayer);
			tableBasePackage = String.format("%s.layers.%s.tables.base", getSolutionPluginName(), modifiedLayer);
		} else if ("ext".equals(getModifiedLayer())) {
			tablePackage = String.format("%s.layers.%s.tables", getSolutionName(), modifiedLayer);
			tableBasePackage = String.format("%s.layers.%s.tables.base", getSolutionName(), modifiedLayer);
		} else {
			tablePackage = String.format("dravedor.erp.layers.%s.tables", modifiedLayer);
			tableBasePackage = String.format("dravedor.erp.layers.%s.tables.base", modifiedLayer);
		}
		final StringBuffer buffer = new StringBuffer(1000);
		buffer.append("package ").append(tableBasePackage).append(";\n\n");

		// SingleParm tables also need the subclass, the helper and the Util annotation for the
		// generated find method.
		if (GOT_Property_TableType.SingleParm.name().equals(tableType)) {
			buffer.append(String.format("import %s.%s", tablePackage, tableSimpleName)).append(";\n");
			buffer.append("import dravedor.erp.gotmodel.table.SingleParmHelper;\n");
			buffer.append("import dravedor.erp.framework.core.Util;\n");
		}

		// Imports are emitted only when a matching field created in this layer will be generated;
		// the excluded audit names match the exclusions in the member query below.
		xpath = String.format(
				"TableFields/TableField[@createdLayer='%s' and @type='Date'][@name!='CreatedDate' and @name!='ModifiedDate']",
				modifiedLayer);
		if (entityElement.selectNodes(xpath).size() > 0) {
			buffer.append("import java.sql.Date;\n");
		}

		xpath = String.format(
				"TableFields/TableField[@createdLayer='%s' and @type='Time'][@name!='CreatedTime' and @name!='ModifiedTime']",
				modifiedLayer);
		if (entityElement.selectNodes(xpath).size() > 0) {
			buffer.append("import java.sql.Time;\n");
		}
		xpath = String.format("TableFields/TableField[@createdLayer='%s' and @type='DateTime']", modifiedLayer);
		if (entityElement.selectNodes(xpath).size() > 0) {
			buffer.append("import java.sql.Timestamp;\n");
		}
		xpath = String.format("TableFields/TableField[@createdLayer='%s' and @type='Decimal']", modifiedLayer);
		if (entityElement.selectNodes(xpath).size() > 0) {
			buffer.append("import java.math.BigDecimal;\n");
		}

		buffer.append("\n");
		buffer.append("public class Base").append(tableSimpleName).append(" extends ");
		String superClassFullName;
		// An "ext" lower layer for a plugin entity resolves through the plugin's owning solution,
		// because extension packages are named after solutions.
		if (lowerLayer == null) {
			superClassFullName = DravedorRecord.class.getName();
		} else if ("app".equals(lowerLayer)) {
			superClassFullName = String.format("%s.layers.%s.tables", getSolutionName(),
					lowerLayer) + "." + tableSimpleName;
		} else if ("plg".equals(lowerLayer)) {
			superClassFullName = String.format("%s.layers.%s.tables", getSolutionPluginName(),
					lowerLayer) + "." + tableSimpleName;
		} else if ("ext".equals(lowerLayer)) {
			String solutionName = null;
			if (isSolutionPluginEntity()) {
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugin(getSolutionPluginName());
				solutionName = solutionPluginDefinition.getSolutionName();
			} else {
				solutionName = getSolutionName();
			}
			superClassFullName = String.format("%s.layers.%s.tables", solutionName,
					lowerLayer) + "." + tableSimpleName;
		} else {
			superClassFullName = String.format("dravedor.erp.layers.%s.tables", lowerLayer) + "."
					+ tableSimpleName;
		}
		buffer.append(superClassFullName);
		buffer.append("\n{");

		// Members are collected per kind and appended in a fixed order, so all fields come before
		// all getters, setters and default initialisers.
		final StringBuffer fieldVariableBuffer = new StringBuffer();
		final StringBuffer fieldGetMethodBuffer = new StringBuffer();
		final StringBuffer fieldSetMethodBuffer = new StringBuffer();
		final StringBuffer fieldConstantBuffer = new StringBuffer();
		final StringBuffer fieldDefaultBuffer = new StringBuffer();
		final StringBuffer castMethodBuffer = new StringBuffer();
		final StringBuffer initMethodBuffer = new StringBuffer();
		final StringBuffer insertMethodBuffer = new StringBuffer();
		final StringBuffer updateMethodBuffer = new StringBuffer();
		final StringBuffer deleteMethodBuffer = new StringBuffer();
		List<Element> tableFields;

		// Audit and record columns such as RecId and the Created/Modified fields are left out, so
		// no members are generated for them here.
		xpath = String.format(
				"TableFields/TableField[@createdLayer='%s' and @name!='CreatedDate' and @name!='CreatedTime' and @name!='CreatedBy' and @name!='CreatedSessionId' and @name!='ModifiedDate' and @name!='ModifiedTime' and @name!='ModifiedBy' and @name!='ModifiedSessionId' and @name!='RecId' and @name!='RecVersion'] ",
				modifiedLayer);
		tableFields = entityElement.selectNodes(xpath);

		for (Element tableField : tableFields) {
			final DravedorDataType fieldDataType = DravedorDataType.getEnum(tableField
					.attributeValue("type"));
			// Dots become underscores and the first letter is raised: "addr.city" gives method
			// suffix Addr_city and member addr_city.
			String fieldName = getQualifiedFieldName(tableField.attributeValue("name"));
			fieldName = StringHelper.upperFirst(fieldName);
			final String firstLowerFieldName = StringHelper.lowerFirst(fieldName);

			// Each data type maps to one Java type, and an unmapped type aborts generation with an
			// ERPException.
			String javaType = null;
			if (fieldDataType == DravedorDataType.TypeString) {
				javaType = "String";
			} else if (fieldDataType == DravedorDataType.TypeLong) {
				javaType = "long";
			} else if (fieldDataType == DravedorDataType.TypeDecimal) {
				javaType = "BigDecimal";
			} else if (fieldDataType == DravedorDataType.TypeDate) {
				javaType = "Date";
			} else if (fieldDataType == DravedorDataType.TypeTime) {
				javaType = "Time";
			} else if (fieldDataType == DravedorDataType.TypeDateTime) {
				javaType = "Timestamp";
			} else if (fieldDataType == DravedorDataType.TypeBoolean) {
				javaType = "boolean";
			} else if (fieldDataType == DravedorDataType.TypeEnum) {
				javaType = "int";
			} else if (fieldDataType == DravedorDataType.TypeComponent) {
				// A component field's Java type is the data type class "<prefix>DataType_<simple
				// name>" in the package from getComponentPackagePrefix.
				final String componentDataTypeName = GOTHelper.getPropertyValue(
						tableField, "Extends");
				javaType = getComponentPackagePrefix(tableField) + "DataType_" +
						ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(componentDataTypeName);
			} else if (fieldDataType == DravedorDataType.TypeBlob) {
				javaType = "byte[]";
			} else if (fieldDataType == DravedorDataType.TypeClob) {
				javaType = "String";
			} else {
				throw new ERPException(String.format("无效的数据类型%s", fieldDataType));
			}
			fieldVariableBuffer.append("\n\tprivate ")
					.append(javaType).append(" ").append(firstLowerFieldName).append(";");
			fieldGetMethodBuffer
					.append(String.format("\n\n\tpublic %s get%s() {\n\t\t return %s;\n\t}", javaType,
							fieldName, firstLowerFieldName));
			fieldSetMethodBuffer
					.append(String.format("\n\n\tpublic void set%s(%s %s) \n\t{", fieldName, javaType,
							firstLowerFieldName));
			// String and Decimal setters pass the field's "_Name" constant to their formatter;
			// Date, Time, DateTime, Blob and Clob use single-argument formatters; a null component
			// is replaced by a fresh instance from LayeredGOTEntityManager.
			if (fieldDataType == DravedorDataType.TypeString) {
				fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
						.append(" = this.doFormat_String(_").append(fieldName).append(", ").append(firstLowerFieldName)
						.append(");");
			} else if (fieldDataType == DravedorDataType.TypeDecimal) {
				fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
						.append(" = this.doFormat_Decimal(_").append(fieldName).append(", ").append(firstLowerFieldName)
						.append(");");
			} else if (fieldDataType == DravedorDataType.TypeDate) {
				fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
						.append(" = this.doFormat_Date(").append(firstLowerFieldName).append(");");
			} else if (fieldDataType == DravedorDataType.TypeTime) {
				fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
						.append(" = this.doFormat_Time(").append(firstLowerFieldName).append(");");
			} else if (fieldDataType == DravedorDataType.TypeDateTime) {
				fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
						.append(" = this.doFormat_DateTime(").append(firstLowerFieldName).append(");");
			} else if (fieldDataType == DravedorDataType.TypeBlob) {
				fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
						.append(" = this.doFormat_Blob(").append(firstLowerFieldName).append(");");
			} else if (fieldDataType == DravedorDataType.TypeClob) {
				fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
						.append(" = this.doFormat_Clob(").append(firstLowerFieldName).append(");");
			} else if (fieldDataType == DravedorDataType.TypeComponent) {
				// 设置Component类型字段属性
				String extendsEntitySimpleName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
						.getEntitySimpleName(GOTHelper.getPropertyValue(tableField, "Extends"));
				final String t = String.format("dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.core.LayeredGOTEntityManager.class).getComponentDataType(\"%s\")",
						GOTHelper.getPropertyValue(tableField, "Extends"));
				fieldSetMethodBuffer
						.append("\n\t\tif(").append(firstLowerFieldName).append("==null) {")
						.append("\n\t\t\tthis.").append(firstLowerFieldName).append(" = (")
						.append(getComponentPackagePrefix(tableField) + "DataType_" + extendsEntitySimpleName).append(")")
						.append(t).append(";")
						.append("\n\t\t}").append("\n\t\telse").append("\n\t\t{")
						.append("\n\t\t\tthis.").append(firstLowerFieldName).append(" = ").append(firstLowerFieldName).append(";").append("\n\t\t}");
			} else if (fieldDataType == DravedorDataType.TypeLong ||
					fieldDataType == DravedorDataType.TypeBoolean ||
					fieldDataType == DravedorDataType.TypeEnum) {
				fieldSetMethodBuffer.append("\n\t\t\tthis.").append(firstLowerFieldName).append(" = ").append(firstLowerFieldName).append(";");
			} else if (fieldDataType == DravedorDataType.TypeComponent) {
				fieldSetMethodBuffer
						.append("\n\t\tthis.").append(firstLowerFieldName)
						.append(" = ").append(firstLowerFieldName).append(".clone();");
			}
			fieldSetMethodBuffer.append("\n\t}");

			// Cast方法：初始化Component类型字段属性、Cast其他非Component类型字段属性
			if (fieldDataType == DravedorDataType.TypeComponent) {
				castMethodBuffer.append("\n\t\t@SuppressWarnings(\"unchecked\")");
				castMethodBuffer
						.append(String
								.format("\n\t\tjava.util.Map<String, Object> map%s = (java.util.Map<String, Object>) map.get(\"%s\");",
										fieldName, firstLowerFieldName));
				String refId = ((Element) tableField
						.selectSingleNode("Properties/Property[Name='Extends']")).attributeValue("refentityid");
				DataType component = (DataType) ObjectContainer.getInstance(GOTEntityManager.class)
						.getEntity(EntityOperation.Get, EntityType.DataType, refId);
				String extendsEntitySimpleName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
						.getEntitySimpleName(GOTHelper.getPropertyValue(tableField, "Extends"));
				final String t = String.format("dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.core.LayeredGOTEntityManager.class).getComponentDataType(\"%s\")",
						GOTHelper.getPropertyValue(tableField, "Extends"));
				castMethodBuffer
						.append("\n\t\t")
						.append(getComponentPackagePrefix(tableField) + "DataType_" + extendsEntitySimpleName)
						.append(" ")
						.append(firstLowerFieldName)
						.append(" = (")
						.append(getComponentPackagePrefix(tableField) + "DataType_" + extendsEntitySimpleName)
						.append(")")
						.append(t)
						.append(";\n\t\t");
				castMethodBuffer.append(String.format("if(%s!=null){\n\t\t", firstLowerFieldName));
				final List<Element> arrayItems = component.entityElement
						.element("DataTypeArray")
						.elements("DataTypeArrayItem");
				for (Element item : arrayItems) {
					final String itemName = item.attributeValue("name");
					// Map keys use the item name with its first letter lowered, so City is read as
					// "city".
					final String itemName_FirstLower = itemName.substring(0, 1)
							.toLowerCase() + itemName.substring(1);
					final String refItemId = ((Element) item
							.selectSingleNode("Properties/Property[Name='RefDataType']"))
									.attributeValue("refentityid");
					DataType refItem = (DataType) ObjectContainer
							.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Get,
									EntityType.DataType, refItemId);
					final String itemType = refItem.entityElement.attributeValue("type");
					castMethodBuffer
							.append(String
									.format("\n\t\t%s.set%s(dravedor.erp.gotmodel.table.DravedorRecordHelper.cast%s(map%s, \"%s\"));",
											firstLowerFieldName, itemName, itemType, fieldName, itemName_FirstLower));
				}
				castMethodBuffer.append("}\n\t\t");

				castMethodBuffer.append(String.format("\n\t\tthis.set%s(%s);", fieldName, firstLowerFieldName));
			} else if (fieldDataType != DravedorDataType.TypeBlob && fieldDataType != DravedorDataType.TypeClob) {	// blob和clob类型字段不需要Cast方法
				castMethodBuffer
						.append(String
								.format("\n\t\tthis.set%s(dravedor.erp.gotmodel.table.DravedorRecordHelper.cast%s(map, \"%s\"));",
										fieldName, fieldDataType.getValue(), firstLowerFieldName));
			}

			// 定义字段名称静态变量
			fieldConstantBuffer.append("\n\tfinal public static String _" + fieldName + " = \""
					+ fieldName + "\";");
			// 定义数组字段每个子字段名称静态变量
			if (fieldDataType == DravedorDataType.TypeComponent) {
				String refId = ((Element) tableField
						.selectSingleNode("Properties/Property[Name='Extends']")).attributeValue("refentityid");
				DataType component = (DataType) ObjectContainer.getInstance(GOTEntityManager.class)
						.getEntity(EntityOperation.Get, EntityType.DataType, refId);
				final List<Element> arrayItems = component.entityElement
						.element("DataTypeArray")
						.elements("DataTypeArrayItem");
				for (Element item : arrayItems) {
					final String itemName = item.attributeValue("name");
					fieldConstantBuffer.append("\n\tfinal public static String _" + fieldName + "_" + itemName + " = \""
							+ fieldName + "." + itemName + "\";");
				}
			}

			// 初始化默认值方法
			if (fieldDataType == DravedorDataType.TypeComponent
					|| fieldDataType == DravedorDataType.TypeBlob
					|| fieldDataType == DravedorDataType.TypeClob) {
				continue;
			}

			// SysUUID
			if ("SysUUID".equals(fieldName) && fieldDataType == DravedorDataType.TypeString && "SysUUID".equals(
					GOTHelper.getPropertyValue(tableField, "Extends"))) {
				fieldDefaultBuffer.append(String.format("\n\n\tpublic void initDefault%s() {\n", fieldName));
				fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));
				fieldDefaultBuffer.append("java.util.UUID.randomUUID().toString();");
				fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
				fieldDefaultBuffer.append("\t}");

				initMethodBuffer.append("\n\t\t").append(String.format("initDefault%s();", fieldName));
				continue;
			}

			// SysLineNum
			if ("SysLineNum".equals(fieldName) && fieldDataType == DravedorDataType.TypeDecimal && "SysLineNum".equals(
					GOTHelper.getPropertyValue(tableField, "Extends"))) {
				fieldDefaultBuffer.append(String.format("\n\n\tpublic void initDefault%s() {\n", fieldName));
				fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));

				// A LineNumFilter value is emitted as a constant reference "_<value>", so it must
				// name a field constant of this class.
				String lineNumFilterText = GOTHelper.getPropertyValue(entityElement, "LineNumFilter");
				if (StringUtils.isBlank(lineNumFilterText)) {
					fieldDefaultBuffer
							.append(String.format("dravedor.erp.gotmodel.table.DravedorRecordHelper.getNextLineNum(this, _%s, null);", fieldName));
				} else {
					fieldDefaultBuffer
							.append(String.format("dravedor.erp.gotmodel.table.DravedorRecordHelper.getNextLineNum(this, _%s,  _%s);", fieldName, lineNumFilterText));
				}

				fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
				fieldDefaultBuffer.append("\t}");

				initMethodBuffer.append("\n\t\t").append(String.format("initDefault%s();", fieldName));
				continue;
			}

			// SysActive
			if ("SysActive".equals(fieldName) && fieldDataType == DravedorDataType.TypeBoolean && "SysActive".equals(
					GOTHelper.getPropertyValue(tableField, "Extends"))) {
				fieldDefaultBuffer.append(String.format("\n\n\tpublic void initDefault%s() {\n", fieldName));
				fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));

				fieldDefaultBuffer
						.append(String.format("dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.table.SysActiveManager.class).fetchSysActive(\"%s\");", id));

				fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
				fieldDefaultBuffer.append("\t}");

				initMethodBuffer.append("\n\t\t").append(String.format("initDefault%s();", fieldName));
				continue;
			}

			// 普通字段Default
			String defaultText = GOTHelper.getPropertyValue(tableField, "Default");
			if (StringUtils.isNotBlank(defaultText)) {
				fieldDefaultBuffer.append(String.format("\n\n\tpublic void initDefault%s() {\n", fieldName));
				fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));

				if (fieldDataType == DravedorDataType.TypeString) {
					fieldDefaultBuffer.append(String.format("String.valueOf(\"%s\");", defaultText));
				} else if (fieldDataType == DravedorDataType.TypeLong) {
					fieldDefaultBuffer.append(String.format("Long.valueOf(\"%s\");", defaultText));
				} else if (fieldDataType == DravedorDataType.TypeDecimal) {
					fieldDefaultBuffer.append(String.format("new BigDecimal(\"%s\");", defaultText));
				} else if (fieldDataType == DravedorDataType.TypeEnum) {
					fieldDefaultBuffer.append(String.format("Integer.valueOf(\"%s\");", defaultText));
				} else if (fieldDataType == DravedorDataType.TypeBoolean) {
					fieldDefaultBuffer.append(String.format("Boolean.valueOf(\"%s\");", defaultText));
				} else if (fieldDataType == DravedorDataType.TypeDate) {
					if ("#today()".equals(defaultText)) {
						fieldDefaultBuffer.append("dravedor.erp.gotmodel.util.SysDateHelper.today();");
					} else {
						fieldDefaultBuffer.append(String.format("dravedor.erp.gotmodel.util.SysDateHelper.valueOf(\"%s\");", defaultText));
					}
				} else if (fieldDataType == DravedorDataType.TypeTime) {
					if ("#now()".equals(defaultText)) {
						fieldDefaultBuffer.append("dravedor.erp.gotmodel.util.SysTimeHelper.now();");
					} else {
						fieldDefaultBuffer.append(String.format("dravedor.erp.gotmodel.util.SysTimeHelper.valueOf(\"%s\");", defaultText));
					}
				} else if (fieldDataType == DravedorDataType.TypeDateTime) {
					if ("#dateTimeNow()".equals(defaultText)) {
						fieldDefaultBuffer.append("dravedor.erp.gotmodel.util.SysDateTimeHelper.dateTimeNow();");
					} else {
						fieldDefaultBuffer.append(String.format("dravedor.erp.gotmodel.util.SysDateTimeHelper.valueOf(\"%s\");", defaultText));
					}
				}

				fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
				fieldDefaultBuffer.append("\t}");

				initMethodBuffer.append("\n\t\t").append(String.format("initDefault%s();", fieldName));
			}
		}

		buffer.append(fieldVariableBuffer);
		buffer.append(fieldGetMethodBuffer);
		buffer.append(fieldSetMethodBuffer);
		buffer.append(fieldDefaultBuffer);

		// newInstance and util return the subclass type from tablePackage, not the base class, so
		// callers get the editable subclass.
		final String tableFullClass = tablePackage + "." + tableSimpleName;
		buffer.append("\n");
		buffer.append("\n\tpublic static ");
		buffer.append(tableFullClass);
		buffer.append(" newInstance()");
		buffer.append("\n\t{");
		buffer.append("\n\t\treturn (");
		buffer.append(tableFullClass);
		buffer.append(")");
		buffer.append("dravedor.erp.framework.core.ObjectContainer.newLayeredInstance(");
		buffer.append(tableFullClass).append(".class);");
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\tpublic static ");
		buffer.append(tableFullClass);
		buffer.append(" util()");
		buffer.append("\n\t{");
		buffer.append("\n\t\t  return (");
		buffer.append(tableFullClass).append(")")
				.append("dravedor.erp.framework.core.ObjectContainer.getLayeredInstance(");
		buffer.append(tableFullClass).append(".class);");
		buffer.append("\n\t}");

		if (GOT_Property_TableType.SingleParm.name().equals(tableType)) {
			buffer.append("\n");
			buffer.append("\n\t@Util");
			buffer.append("\n\tpublic ").append(tableSimpleName).append(" find()");
			buffer.append("\n\t{");
			buffer.append("\n\t\treturn (").append(tableSimpleName).append(") SingleParmHelper.getParm(")
					.append(tableFullClass).append(".class);");
			buffer.append("\n\t}");
		}

		// init calls super first and then each initDefault in field order.
		buffer.append("\n");
		buffer.append("\n\t@Override");
		buffer.append("\n\tpublic void init() {\n");
		buffer.append("\t\tsuper.init();");
		buffer.append(initMethodBuffer);
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\t@Override");
		buffer.append("\n\tpublic void insert() {\n");
		buffer.append("\t\tsuper.insert();");
		buffer.append(insertMethodBuffer);
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\t@Override");
		buffer.append("\n\tpublic void update() {\n");
		buffer.append("\t\tsuper.update();");
		buffer.append(updateMethodBuffer);
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\t@Override");
		buffer.append("\n\tpublic void delete() {\n");
		buffer.append("\t\tsuper.delete();");
		buffer.append(deleteMethodBuffer);
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\t@Override");
		// Component and field casts run before super.cast(map), so this layer's members are filled
		// first.
		buffer.append("\n\tpublic void cast(java.util.Map<String, Object> map)");
		buffer.append("\n\t{");
		buffer.append(castMethodBuffer);
		buffer.append("\n\t\tsuper.cast(map);");
		buffer.append("\n\t}");

		// Only the bottom class of the layer chain declares validateRecordFieldRef.
		if (lowerLayer == null) {
			buffer.append("\n");
			buffer.append("\n\tpublic void validateRecordFieldRef() {");
			buffer.append("\n\t\tdravedor.erp.gotmodel.table.DravedorRecordHelper.validateRecordFieldRef(this);");
			buffer.append("\n\t}");
		}

		buffer.append("\n");
		buffer.append("\n");

		// The entity name constant is emitted only while the table is still in its creating layer.
		if (getCreatedLayer().equals(getModifiedLayer())) {
			buffer.append("\n\t//GOT TableName");
			buffer.append("\n\tfinal public static String __EntityName = \"" + name + "\";");
		}
		buffer.append("\n\t//TableField").append(fieldConstantBuffer);

		buffer.append("\n}");

		// The file path comes from getPathJavaBase, and a failed save is reported as false.
		final File baseJavaFile = new File(getPathJavaBase(
				ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name)));

		if (!FileIO.save(baseJavaFile.getAbsolutePath(), buffer.toString())) {
			return false;
		}
		return true;
	}

	/**
	 * For an existing table not modified in the current layer, or one the current layer or user
	 * may not edit, the Java and XML sync is refused; the database table is still altered, and the
	 * returned message says so. Every other case returns "true".
	 */
	protected String preSync() {
		final String currentLayer = LayerChainContext.getCurrentLayer();
		if (original != null && (
				!currentLayer.equals(original.attributeValue("modifiedLayer"))
						|| !ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer)
						|| !ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this))
		) {
			if (syncDatabase()) {
				return ProjectConst.FALSE("非当前层创建的或者未提升到当前层的节点，不允许同步\n" +
						"但是数据库表结构例外，已被允许同步更新");
			}
			return ProjectConst.FALSE("数据库表结构更新失败");
		}
		return "true";
	}

	protected boolean validateSchema() {
		// No schema check applies to tables.
		return true;
	}


	/**
	 * Makes a dotted name usable in Java identifiers: "addr.city" becomes "addr_city".
	 */
	private static String getQualifiedFieldName(String fieldName) {
		return fieldName.replace('.', '_');
	}
}
