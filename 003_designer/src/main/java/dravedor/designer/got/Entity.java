/*
 * Loads one designer entity as a dom4j XML element and runs its save, update, delete, revert and
 * sync against the entity store that ObjectContainer provides. Each constructor also fetches the
 * element stored under the same id into original; whether that is null decides between add and
 * update, whether old XML is backed up, and where the version count starts. Save checks
 * permissions and validity, raises the version, deletes the old XML and Java files, updates the
 * store, rewrites the XML, turns it into Java through an XSLT, and re-saves every referencing
 * entity after a rename. XML and Java paths depend on the modified layer and on whether the id
 * marks a solution entity, and each such path must resolve inside its base directory.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityAuthorizationManager;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Entity
{
	/**
	 * Shared logger, used here for version mismatches and for referencing entities that cannot be
	 * rebuilt during a relation save.
	 */
	private static Logger log = Logger.getLogger(Entity.class);
	/**
	 * validateSave, validateDelete and validateSync each compare this value, so an entity works
	 * only for the operation it was built for.
	 */
	protected EntityOperation operation;
	/**
	 * Document submitted by the client, or null when built by id; saveXML writes it unchanged when
	 * present.
	 */
	protected Document doc;
	/**
	 * Working element that every step reads and changes; revertEntity swaps it for the lower-layer
	 * copy.
	 */
	protected Element entityElement;
	protected EntityType entityType;
	protected String id;
	protected String name;
	/**
	 * Version the caller holds; the validations compare it with original's version to reject edits
	 * made from a stale copy.
	 */
	private String version;
	/**
	 * Element currently stored under this id, or null for a new entity.
	 */
	protected Element original;
	protected List<String> listFilesForSVN;

	/**
	 * Set to true and false for entities created in the current layer; otherwise taken from the
	 * visible and locked attributes.
	 */
	private boolean isPublic;
	private boolean isFinal;

	/**
	 * 检查客户端提交的节点的框架，目前总是通过
	 * 
	 * @return
	 */
	private String validateFramework()
	{
		if (this.original == null)
		{
			return "true";
		}

		return "true";
	}

	public Entity(EntityOperation operation, Document doc)
	{
		this.operation = operation;
		this.doc = doc;
		this.entityElement = doc.getRootElement();
		// The root element's name must be an EntityType constant; otherwise valueOf throws
		// IllegalArgumentException.
		this.entityType = EntityType.valueOf(this.entityElement.getName());
		this.id = entityElement.attributeValue("id");
		this.name = entityElement.attributeValue("name");
		this.version = entityElement.attributeValue("version");
		// The createdLayer attribute must be present or equals throws NullPointerException;
		// Boolean.valueOf gives false for a missing or non-"true" visible or locked value.
		if (entityElement.attributeValue("createdLayer").equals(LayerChainContext.getCurrentLayer()))
		{
			this.isPublic = true;
			this.isFinal = false;
		} else
		{
			this.isPublic = Boolean.valueOf(entityElement.attributeValue("visible"));
			this.isFinal = Boolean.valueOf(entityElement.attributeValue("locked"));
		}

		// A new id yields null here, which sends save down the add path and makes updateEntity
		// start from version 0.
		this.original = this.getOrig();
	}

	/**
	 * Builds the entity from the stored copy by id, with doc left null so saveXML wraps a clone of
	 * the element instead.
	 */
	public Entity(EntityOperation _opr, EntityType _type, String _id)
	{
		this.operation = _opr;
		this.doc = null;
		this.entityType = _type;
		this.id = _id;
		this.entityElement = this.getOrig();

		// With no stored element the entity has no name or version and gets the public, unlocked
		// defaults.
		if (this.entityElement == null)
		{
			this.name = null;
			this.version = null;
			this.isPublic = true;
			this.isFinal = false;
			this.original = null;
		} else
		{
			this.name = entityElement.attributeValue("name");
			this.version = entityElement.attributeValue("version");
			if (entityElement.attributeValue("createdLayer").equals(LayerChainContext.getCurrentLayer()))
			{
				this.isPublic = true;
				this.isFinal = false;
			} else
			{
				this.isPublic = Boolean.valueOf(entityElement.attributeValue("visible"));
				this.isFinal = Boolean.valueOf(entityElement.attributeValue("locked"));
			}

			// original and entityElement are the same object here, so updateAlone sees no change
			// and needRelation returns false.
			this.original = this.entityElement;
		}
	}

	public boolean isPublic()
	{
		return isPublic;
	}

	public boolean isFinal()
	{
		return isFinal;
	}

	public boolean isSolutionEntity()
	{
		// Solution membership comes only from the id, so it holds even before the name carries its
		// solution prefix.
		return ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(this.id);
	}

	public boolean isSolutionPluginEntity()
	{
		// Needs both a solution id and a createdLayer of "plg"; any other created layer gives
		// false.
		if (this.isSolutionEntity() && "plg".equals(this.getCreatedLayer()))
		{
			return true;
		}

		return false;
	}

	public String getSolutionName()
	{
		// Plugin entities find their solution through the plugin definition; all others ask for
		// the solution that hosts the id.
		if (this.isSolutionPluginEntity())
		{
			String solutionPluginName = this.getSolutionPluginName();
			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
			return solutionPluginDefinition.getSolutionName();
		}

		return ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolution(this.id);
	}
	
	public String getSolutionPluginName()
	{
		// "app" entities take the plugin currently active in LayerChainContext, "plg" entities the
		// plugin hosting the id, and any other created layer gets null.
		if ("app".equals(this.getCreatedLayer())) {
			return LayerChainContext.getCurrentSolutionPluginName();
		}else if ("plg".equals(this.getCreatedLayer())) {
			return ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolutionPlugin(this.id);
		}else {
			return null;
		}
	}

	protected String getSimpleId()
	{
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleId(this.id);
	}

	protected String getSimpleName()
	{
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(this.name);
	}

	private Element getOrig()
	{
		// Callers treat a null result as meaning no stored entity exists for the id.
		return ObjectContainer.getInstance(GOTManager.class).getEntity(this.id);
	}

	/**
	 * 将当前节点退回到可退层(必然是下层)的节点(不会出现跨层、升层的节点，如果出现属于数据问题)
	 * 
	 * @param force
	 *            是否强制退节点(false:节点的相关依赖节点还在，不允许现在当前节点)
	 * @return
	 */
	protected String revertEntity(boolean force)
	{
		Element currentLayerEntity = this.entityElement;
		// Looked up before the current layer's files are deleted; it becomes the working element
		// once they are gone.
		Element revertableEntity = ObjectContainer.getInstance(LayeredEntityManager.class).getRevertalbeEntity(
				this.entityType, this.id);

		String strValidate;
		// force skips validateRevert, so a revert proceeds even while validation would object.
		if (!force)
		{
			if (!"true".equals(strValidate = validateRevert()))
				return strValidate;
		}

		// Deletes only this layer's Java and XML files, after backing up the stored XML; on
		// failure its message is returned before the store is touched.
		String strDelete = this.removeEntityInCurrentLayer();
		if (!strDelete.equals("true"))
		{
			return strDelete;
		}

		// From here on, asXML, the store write and removeNotExistInner all use the lower-layer
		// copy.
		this.entityElement = revertableEntity;

		// A missing stored copy is added; otherwise the stored XML is replaced by the lower-layer
		// XML.
		if (this.original == null)
			ObjectContainer.getInstance(GOTManager.class).addEntity(this.entityElement.asXML());
		else
			ObjectContainer.getInstance(GOTManager.class).updateEntity(this.entityElement.asXML(), this.original.asXML());
		String strSaveRelation = saveRelation();

		/*
		 * 添加成功后，删除不存在的节点
		 */
		ObjectContainer.getInstance(GOTManager.class).removeNotExistInner(this.entityElement);

		// The reverted entity's XML followed by the concatenated save results of any re-saved
		// referencing entities.
		String result = this.entityElement.asXML() + strSaveRelation;
		return result;
	}

	private void appendCreatedModifiedDateAndUser(Element ps)
	{
		// One instant feeds every field, so the Created and Modified values match exactly on a
		// first save.
		Calendar ca = Calendar.getInstance();
		Date now = ca.getTime();

		// 修改Created相关信息
		if (this.original == null)
		{
			// Each named Property must exist and have a Value child, or the setText call throws
			// NullPointerException.
			String xpath = "Property[Name/text()='CreatedDate']";
			Element createdDate = (Element) ps.selectSingleNode(xpath);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			createdDate.element("Value").setText(sdf.format(now));

			xpath = "Property[Name/text()='CreatedTime']";
			Element createdTime = (Element) ps.selectSingleNode(xpath);
			// HH is the 24-hour clock, so a quarter past two in the afternoon is written as
			// 14:15:00.
			sdf = new SimpleDateFormat("HH:mm:ss");
			createdTime.element("Value").setText(sdf.format(now));

			xpath = "Property[Name/text()='CreatedBy']";
			Element createdBy = (Element) ps.selectSingleNode(xpath);
			String userId = LayerChainContext.getCurrentUserId();
			createdBy.element("Value").setText(userId);
		}

		// 修改Modified相关信息
		String xpath = "Property[Name/text()='ModifiedDate']";
		Element modifiedDate = (Element) ps.selectSingleNode(xpath);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		modifiedDate.element("Value").setText(sdf.format(now));

		xpath = "Property[Name/text()='ModifiedTime']";
		Element modifiedTime = (Element) ps.selectSingleNode(xpath);
		sdf = new SimpleDateFormat("HH:mm:ss");
		modifiedTime.element("Value").setText(sdf.format(now));

		xpath = "Property[Name/text()='ModifiedBy']";
		Element modifiedBy = (Element) ps.selectSingleNode(xpath);
		String userId = LayerChainContext.getCurrentUserId();
		modifiedBy.element("Value").setText(userId);
	}

	protected String getLayerPackage()
	{
		// Returns the prefix sent to the XSLT as PackagePrefix: the solution for "app", the plugin
		// for "plg", the owning solution for "ext", and "dravedor.erp" for any other modified
		// layer.
		String layerPackage = null;
		String modifiedLayer = this.getModifiedLayer();
		if ("app".equals(modifiedLayer))
		{
			layerPackage = this.getSolutionName();
		} else if ("plg".equals(modifiedLayer))
		{
			layerPackage = this.getSolutionPluginName();
		} else if ("ext".equals(modifiedLayer))
		{
			if (this.isSolutionPluginEntity())
			{
				String solutionPluginName = this.getSolutionPluginName();
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
				layerPackage = solutionPluginDefinition.getSolutionName();
			} else
			{
				layerPackage = this.getSolutionName();
			}
		} else
		{
			layerPackage = "dravedor.erp";
		}

		return layerPackage;
	}

	protected String getEntityPackage(String entitySimpleName)
	{
		String entityTypePackage = null;
		String packageFormat = null;
		// Solution formats take two placeholders (prefix, layer); the others take one (layer)
		// after a fixed "dravedor.erp.layers" prefix.
		if (this.isSolutionEntity())
		{
			switch (this.entityType)
			{
			case Enum:
				packageFormat = "%s.layers.%s.enums";
				break;
			case DataType:
				packageFormat = "%s.layers.%s.datatypes";
				break;
			case Table:
				packageFormat = "%s.layers.%s.tables";
				break;
			case Form:
				// Form and Report append the simple name, so each gets its own package, for
				// example s1.layers.app.forms.Order for a form named Order in solution s1.
				packageFormat = "%s.layers.%s.forms." + entitySimpleName;
				break;
			case MenuItem:
				packageFormat = "%s.layers.%s.menuitems";
				break;
			case Report:
				packageFormat = "%s.layers.%s.reports." + entitySimpleName;
				break;
			case Class:
				packageFormat = "%s.layers.%s.classes";
				break;
			}
		} else
		{
			switch (this.entityType)
			{
			case Enum:
				packageFormat = "dravedor.erp.layers.%s.enums";
				break;
			case DataType:
				packageFormat = "dravedor.erp.layers.%s.datatypes";
				break;
			case Table:
				packageFormat = "dravedor.erp.layers.%s.tables";
				break;
			case Form:
				packageFormat = "dravedor.erp.layers.%s.forms." + entitySimpleName;
				break;
			case MenuItem:
				packageFormat = "dravedor.erp.layers.%s.menuitems";
				break;
			case Report:
				packageFormat = "dravedor.erp.layers.%s.reports." + entitySimpleName;
				break;
			case Class:
				packageFormat = "dravedor.erp.layers.%s.classes";
				break;
			}

		}

		// Entity types not listed in the switch leave the format null, and the method then returns
		// null.
		if (StringUtils.isNotBlank(packageFormat))
		{
			String modifiedLayer = this.getModifiedLayer();
			if ("app".equals(modifiedLayer))
			{
				// Solution s1, type Table and layer "app" give s1.layers.app.tables; "plg" puts
				// the plugin name in the first placeholder instead.
				entityTypePackage = String.format(packageFormat, this.getSolutionName(), modifiedLayer);
			} else if ("plg".equals(this.getModifiedLayer()))
			{
				entityTypePackage = String.format(packageFormat, this.getSolutionPluginName(), modifiedLayer);
			} else if ("ext".equals(this.getModifiedLayer()))
			{
				entityTypePackage = String.format(packageFormat, this.getSolutionName(), modifiedLayer);
			} else
			{
				// For a layer named L, a non-solution Enum gets dravedor.erp.layers.L.enums.
				entityTypePackage = String.format(packageFormat, modifiedLayer);
			}
		}

		return entityTypePackage;
	}

	protected boolean saveXML()
	{
		Document _doc;
		// With no client document, a clone is wrapped so the working element is not moved into a
		// new document.
		if (this.doc != null)
			_doc = this.doc;
		else
			_doc = DocumentHelper.createDocument((Element) entityElement.clone());
		// The file name is the full name, which includes the solution prefix once save has added
		// it.
		return FileIOXML.saveDocument(this.getPathXml(this.name), _doc);
	}

	protected boolean saveOther()
	{
		// Returns "Dravedor_ERP_No_More_Layer" when nothing lies beneath; only that exact text is
		// treated as the no-lower-layer case.
		String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class).getEntityUnderlyingLayer(this.entityType,
				this.id);

		Map<String, Object> params = new HashMap<String, Object>();
		// Layer holds the modified layer as it was before this method's own updateModifiedLayer
		// call.
		params.put("Layer", this.getModifiedLayer());
		this.updateModifiedLayer();
		// LowerLayer is passed only when a lower copy exists and the entity was created in another
		// layer than the one it is now modified in.
		if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !this.getCreatedLayer().equals(this.getModifiedLayer()))
		{
			params.put("LowerLayer", lowerLayer);
		}
		URL sourceUrl;
		try
		{
			// The XSLT reads the XML file that saveXML wrote, so saveXML has to succeed before
			// this runs.
			sourceUrl = new File(this.getPathXml(this.name)).toURI().toURL();
		} catch (MalformedURLException e)
		{
			throw new ERPException(e);
		}

		params.put("PackagePrefix", this.getLayerPackage());
		params.put("EntitySimpleName", ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(this.name));

		// The stylesheet is chosen by entity type, and the output lands at the Java path built
		// from the full name.
		return XMLHelper.transform(this.getPathXslt(), sourceUrl, this.getPathJava(this.name, "java"),
				params);
	}

	protected void updateEntity()
	{
		try
		{
			// A new entity starts from 0, so its first save writes version 1; stored version "7"
			// becomes "8".
			long originalVersion = 0;
			if (this.original != null)
				originalVersion = Long.parseLong(this.original.attributeValue("version"));

			// 设置新的版本到entityElement
			this.entityElement.attribute("version").setValue(Long.toString(originalVersion + 1));

			// 删除saved属性标志
			Attribute attribute = this.entityElement.attribute("saved");
			// Removing the saved flag keeps it out of the stored and written XML.
			if (attribute != null)
			{
				this.entityElement.remove(attribute);
			}

			// Needs a Properties child holding the Created and Modified entries that
			// appendCreatedModifiedDateAndUser fills.
			Element propertiesElement = this.entityElement.element("Properties");
			appendCreatedModifiedDateAndUser(propertiesElement);
		} catch (RuntimeException e)
		{
			// Runtime exceptions pass through unchanged; checked ones are wrapped, so callers only
			// see unchecked exceptions.
			throw e;
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	protected void addEntity()
	{
		ObjectContainer.getInstance(GOTManager.class).addEntity(this.entityElement.asXML());
	}

	protected void removeOriginal()
	{
		// Removes by the stored copy's id when there is one, and otherwise by the entity's own id.
		if (this.original != null)
			ObjectContainer.getInstance(GOTManager.class).removeEntity(this.original.attributeValue("id"));
		else
			ObjectContainer.getInstance(GOTManager.class).removeEntity(this.id);
	}

	protected void beforeSaveForSVN()
	{
		return;
	}

	protected void afterSaveForSVN()
	{
		return;
	}

	public String save()
	{
		String currentLayer = LayerChainContext.getCurrentLayer();
		// Both permission checks throw a WARN ERPException instead of returning an error string
		// like the later steps.
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer))
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！",
					currentLayer));
		}

		if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this))
		{
			throw new ERPException(ERPExceptionType.WARN, "当前GOT实体不能编辑，或您并没有当前实体的编辑权限！");
		}

		// Prefixing comes before validation, so the duplicate-name check and all file paths see
		// the prefixed name.
		if (this.isSolutionEntity())
		{
			this.modifyNameWithSolutionPrefix();
		}
		
		// Lifts the modified layer before any path is computed, because the XML and Java locations
		// depend on it.
		this.updateModifiedLayer();
		this.beforeSaveForSVN();
		String strValidate;
		
		// 检查相关的信息的合法性
		if (!(strValidate = this.validateFramework()).equals("true"))
			return strValidate;
		
		// A failed validation returns its message while the store and files are still unchanged.
		if (!(strValidate = this.validateSave()).equals("true"))
			return strValidate;

		// Version and timestamps change only the in-memory element; nothing is persisted until the
		// store call below.
		this.updateEntity();

		// Old files are deleted under the stored name, so a rename does not leave the previous XML
		// or Java behind.
		if (!this.deleteOther())
			return ProjectConst.ERROR("delete other");

		if (!this.deleteXML())
			return ProjectConst.ERROR("delete xml");

		try
		{
			if (this.original != null)
				ObjectContainer.getInstance(GOTManager.class).updateEntity(this.entityElement.asXML(), this.original.asXML());
			else
				ObjectContainer.getInstance(GOTManager.class).addEntity(this.entityElement.asXML());
		} catch (Exception e)
		{

			// If the store rejects the element, the deleted files are rewritten from the working
			// element before the exception propagates.
			this.saveXML();
			this.saveOther();
			throw new ERPException("保存节点错误：" + e.getMessage(), e);
		}

		if (!this.saveXML())
			return ProjectConst.ERROR("save xml");

		if (!this.saveOther())
			return ProjectConst.ERROR("save other");

		// Referencing entities are re-saved only after this entity's own files and store entry are
		// in place.
		String saveRelationResult = saveRelation();

		/*
		 * 添加成功后，删除不存在的节点
		 */
		ObjectContainer.getInstance(GOTManager.class).removeNotExistInner(this.entityElement);

		// Result is this entity's XML followed by each re-saved entity's save result, in map
		// iteration order.
		String result = this.entityElement.asXML() + saveRelationResult;

		// 处理接口
		afterSaveForSVN();

		return result;
	}

	/**
	 * 解决方案名称前缀
	 */
	private void modifyNameWithSolutionPrefix()
	{
		// Names already recognised as solution names are skipped, so repeated saves do not add the
		// prefix twice.
		if (this.isSolutionEntity() && !ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityName(this.name))
		{
			String namespace = ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolution(this.id);
			// Namespace s1 and name Order give s1.Order.
			this.name = namespace + "." + this.name;
			// The limit applies after prefixing: a 10-character namespace, a dot and a
			// 54-character name make 65 and fail.
			if (name.length() > 64)
			{
				throw new ERPException("命名空间+实体名称总长度不允许超过64位");
			}
			this.entityElement.attribute("name").setValue(this.name);
		}
	}

	/**
	 * Lighter update: the same permission checks, but no validation, no version bump, no stamping,
	 * no Java output and no relation save.
	 */
	public String updateAlone()
	{
		String currentLayer = LayerChainContext.getCurrentLayer();
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer))
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！",
					currentLayer));
		}

		if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this))
		{
			throw new ERPException(ERPExceptionType.WARN, "当前GOT实体不能编辑，或您并没有当前实体的编辑权限！");
		}

		this.updateModifiedLayer();
		if (!this.deleteXML())
			return ProjectConst.ERROR("delete xml");

		// When the working element is the stored element itself, as for an entity built by id, the
		// store entry is left as it is.
		if (!this.entityElement.equals(this.original))
		{
			// The change is made as a removal followed by an add, not through updateEntity on the
			// store.
			this.removeOriginal();
			this.addEntity();
		}

		if (!this.saveXML())
			return ProjectConst.ERROR("save xml");

		return this.entityElement.asXML();
	}

	public String getCreatedLayer()
	{
		return entityElement.attributeValue("createdLayer");
	}

	public String getModifiedLayer()
	{
		return entityElement.attributeValue("modifiedLayer");
	}

	protected void updateModifiedLayer()
	{
		String originalModifiedLayer = this.getModifiedLayer();
		String currentLayer = LayerChainContext.getCurrentLayer();
		LayerLevelManager layerLevelManager = ObjectContainer
				.getInstance(LayerLevelManager.class);
		// Only raises the layer: if the stored modified layer sits at level 2 and the current
		// layer at level 3, it becomes the current layer; it is never lowered.
		if (layerLevelManager.getLayerLevel(originalModifiedLayer) < layerLevelManager.getLayerLevel(currentLayer))
		{
			updateModifiedLayer(this.entityElement, currentLayer);
		}
	}

	protected void updateModifiedLayer(Element entityElement, String layerName)
	{
		// No change when the entity already names this layer, so nextInnerId is adjusted only when
		// the layer actually changes.
		if (layerName.equals(entityElement.attributeValue("modifiedLayer")))
			return;

		entityElement.attribute("modifiedLayer").setValue(layerName);

		// 内部节点id按层级划分区段，每层起始于 层级*10000
		Integer nextInnerId = Integer.parseInt(entityElement.attributeValue("nextInnerId"));
		int layerLevel = ObjectContainer
				.getInstance(LayerLevelManager.class)
				.getLayerLevel(layerName);
		// At layer level 3, a nextInnerId of 120 is lifted to 30000 and 30500 stays as it is.
		if (nextInnerId < layerLevel
				* 10000)
		{
			nextInnerId = layerLevel
					* 10000;
			entityElement.attribute("nextInnerId").setValue(nextInnerId.toString());
		}
	}

	protected String saveRelation()
	{
		// Runs only after a rename of a stored, referenced entity (see needRelation), which also
		// guarantees getRefEntity has references to return.
		if (!this.needRelation())
			return "";

		StringBuffer buffer = new StringBuffer();
		List<Element> list = ObjectContainer.getInstance(GOTManager.class).getRefEntity(this.id).getRefEntityPropertys();
		// Grouping by owning entity means an entity with several referencing properties is saved
		// once, with all of them updated.
		Iterator<ComplexElement> it = getEntityMap(list.iterator()).values().iterator();
		while (it.hasNext())
		{
			boolean changed = false;
			ComplexElement ce = it.next();
			for (Element property : ce.propertyList)
			{
				// Each reference Value is set to the new full name; an entity whose values already
				// match is not saved.
				if (!property.element("Value").getText().equals(this.name))
				{
					property.element("Value").setText(this.name);
					changed = true;
				}
			}

			if (changed)
			{
				Entity _entity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Save,
						EntityType.valueOf(ce.entity.getName()), ce.entity.getDocument());
				// A referencing entity that cannot be rebuilt is logged and skipped, and the rest
				// are still processed.
				if (_entity == null)
				{
					log.error(ce.entity.asXML());
					continue;
				}
				// A full nested save, so that entity's permission checks can throw here and stop
				// the whole save.
				buffer.append(_entity.save());
			}
		}

		return buffer.toString();
	}

	protected boolean deleteXML()
	{
		String _name;
		// With nothing stored there is no backup, and the file is looked up under the current
		// name.
		if (this.original == null)
			_name = this.name;
		else
		{
			_name = this.original.attributeValue("name");
			/*
			 * 原始xml进行备份
			 */
			String _id = this.original.attributeValue("id");
			String _version = this.original.attributeValue("version");
			String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
			// The backup goes into the Temp/designer/tmp/gotlogs folder; id 42, version 7 and
			// simple name Order give 42_7_Order.xml.
			File backupFile = new File(ObjectContainer
					.getInstance(DravedorEnvironment.class).getDravedorDir(), "/Temp/designer/tmp/gotlogs/"
							+ _id + "_" + _version + "_" + simpleName
							+ ".xml");
			FileIO.save(backupFile.getAbsolutePath(),
					this.original.asXML());
		}

		// The stored name is used so a renamed entity's old file is removed, while the directory
		// follows the current modified layer.
		return FileIO.delete(this.getPathXml(_name));
	}

	protected boolean deleteOther()
	{
		String enittyName;
		// Same name choice as deleteXML, so the Java file for the stored name is the one removed.
		if (this.original == null)
			enittyName = this.name;
		else
			enittyName = this.original.attributeValue("name");
		return FileIO.delete(this.getPathJava(enittyName, "java"));
	}

	public String delete(boolean force)
	{
		String currentLayer = LayerChainContext.getCurrentLayer();
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer))
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！",
					currentLayer));
		}
		if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canDelete(this))
		{
			throw new ERPException("当前GOT实体不能编辑删除，或您并没有当前实体的删除权限！");
		}
		// An entity created in the current layer is deleted outright, together with its files and
		// store entry.
		if (currentLayer.equals(this.getCreatedLayer()))
		{
			return deleteEntity(force);
		}
		LayerLevelManager layerLevelManager = ObjectContainer
				.getInstance(LayerLevelManager.class);
		// An entity created below the current layer can only be reverted, and only if the current
		// layer is its modified layer; every other case throws.
		if (layerLevelManager.getLayerLevel(this.getCreatedLayer()) < layerLevelManager.getLayerLevel(currentLayer))
		{
			if (currentLayer.equals(this.getModifiedLayer()))
			{
				return revertEntity(force);
			} else
			{
				throw new ERPException(String.format("当前运行层为：%s，节点的创建层为：%s，不允许删除下层创建的节点！",
						currentLayer, this.getCreatedLayer()));
			}
		} else
		{
			throw new ERPException(String.format("非法的节点层次结构编辑操作，当前运行层为：%s，节点的创建层为：%s，创建层位于当前层的上方！",
					currentLayer, this.getCreatedLayer()));
		}
	}

	public Element get()
	{
		// Returns the live working element, so callers' changes affect later saves.
		return this.entityElement;
	}

	/**
	 * 同步之前的预处理
	 * 
	 * @return
	 */
	protected String preSync()
	{
		String currentLayer = LayerChainContext.getCurrentLayer();
		// Passes for new entities and for those whose stored modified layer is the current layer.
		if (this.original == null
				|| currentLayer.equals(this.original.attributeValue("modifiedLayer")))
			return "true";

		return ProjectConst.FALSE("非当前层创建的或者未提升到当前层的节点，不允许同步");
	}

	public String sync()
	{
		String strValidate;
		if (!(strValidate = this.preSync()).equals("true"))
			return strValidate;

		// Permission is checked for the entity's own modified layer rather than the current layer.
		String hostingLayer = this.getModifiedLayer();// 该实体所在的当前层
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(hostingLayer))
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！",
					hostingLayer));
		}
		if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this))
		{
			throw new ERPException(ERPExceptionType.WARN, "当前GOT实体不能编辑，或您并没有当前实体的编辑权限！");
		}

		// validateSync requires a stored copy whose content matches the client's, so the
		// regenerated files come from identical content.
		if (!(strValidate = this.validateSync()).equals("true"))
			return strValidate;

		if (!this.deleteOther())
			return ProjectConst.FALSE("delete other");

		if (!this.deleteXML())
			return ProjectConst.FALSE("delete xml");

		// Files are rewritten only when the stored modified layer equals the hosting layer;
		// otherwise sync ends with the files deleted.
		if (this.original.attributeValue("modifiedLayer").equals(hostingLayer))
		{
			if (!this.saveXML())
				return ProjectConst.FALSE("save xml");

			if (!this.saveOther())
				return ProjectConst.FALSE("save other");
		}

		return "true";
	}

	public String promote()
	{
		// Promotion is an ordinary save; save lifts the modified layer to the current one.
		return this.save();
	}

	public String deploy()
	{
		// deployEntity here just returns "true", so a real deploy happens only where a subclass
		// overrides it.
		return this.deployEntity();
	}

	/**
	 * 发布单个节点
	 * 
	 * @return
	 */
	protected String deployEntity()
	{
		return "true";
	}

	protected Element getParent()
	{
		return null;
	}

	protected String validateRevert()
	{
		return "true";
	}

	private String validateSave()
	{
		// Each check returns an ERROR string at the first failure, and later checks are not
		// reached.
		if (this.operation != EntityOperation.Save)
			return ProjectConst.ERROR("opr not sync");

		if (this.entityElement == null)
			return ProjectConst.ERROR("entity null");

		// Client version must equal stored version: stored "8" against client "7" fails with
		// "version compare"; new entities skip this.
		if (this.original != null
				&& !this.original.attributeValue("version").equals(this.version))
		{
			log.error(String.format("version compare error：%s【%s】，serverVersion：%s， clientVersion：%s ",
					this.original.getName(), this.original.attributeValue("name"),
					this.original.attributeValue("version"), this.version));
			return ProjectConst.ERROR("version compare");
		}

		if (this.entityElement.attribute("nextInnerId") != null)
		{
			Attribute nextInnerIdAttribute = this.entityElement
					.attribute("nextInnerId");
			// Matches every descendant carrying an id attribute; the root itself is not included.
			List<Element> childElements = this.entityElement
					.selectNodes(".//*[@id]");
			for (Element childElement : childElements)
			{
				String innerElementSimpleId = childElement
						.attributeValue("id");
				// Dotted ids are compared by their last segment, so "Tbl.125" counts as 125; a
				// non-numeric segment throws NumberFormatException.
				if (innerElementSimpleId.contains("."))
				{
					innerElementSimpleId = innerElementSimpleId.substring(innerElementSimpleId.lastIndexOf(".") + 1);
				}
				// nextInnerId 120 with an inner id 125 fails; an inner id equal to nextInnerId
				// passes.
				if (Long.valueOf(innerElementSimpleId) > Long
						.valueOf(nextInnerIdAttribute.getValue()))
					return ProjectConst
							.ERROR(String
									.format("nextInnerId小于内部节点id最大值：nextInnerId=%s, id=%s",
											nextInnerIdAttribute.getValue(),
											childElement
													.attributeValue("id")));
			}
		}

		if (!this.validateSchema())
			return ProjectConst.ERROR("validate schema ");

		if (!this.validateBrother())
			return ProjectConst.ERROR("validate brother");

		if (!this.validateRefBy())
			return ProjectConst.ERROR("validate refBy");

		String strValidateSaveOther = this.validateSaveOther();
		// This hook signals success with an empty string, not "true" like the other checks.
		if (!strValidateSaveOther.equals(""))
			return ProjectConst.ERROR(strValidateSaveOther);

		String strValidate;
		if (!(strValidate = this.validateSaveRelation()).equals("true"))
			return strValidate;

		/**
		 * 校验名称是否重复
		 */
		Element _element = ObjectContainer.getInstance(GOTManager.class).getEntityByName(this.entityType,
				this.name);
		// A name held by an entity of the same type with another id is a duplicate; a match on
		// this entity's own id is allowed.
		if (_element != null && !this.id.equals(_element.attributeValue("id")))
			return ProjectConst.ERROR("节点名称重复");

		return "true";
	}

	/**
	 * 保存节点相关性的节点之前进行检查
	 * 
	 * @return
	 */
	protected String validateSaveRelation()
	{
		if(ObjectContainer.getInstance(GOTService.class).isSafeMode())
		{
			return "true";
		}
		else
		{
			return "true";
		}
	}

	protected String getPathInfo(Element item)
	{
		try
		{
			StringBuffer buffer = new StringBuffer();
			// Walks up to, but not including, the root: Table, then Fields, then Field named Qty,
			// then Properties and Property give "/Fields/Qty".
			while (!item.isRootElement())
			{
				String _name = item.getName();
				// Property and Properties wrappers are left out of the path.
				if (_name.equals("Property") || _name.equals("Properties"))
				{
					item = item.getParent();
					continue;
				}

				String nodeName;
				if (item.attribute("name") == null)
					nodeName = _name;
				else
					nodeName = item.attributeValue("name");
				buffer.insert(0, nodeName);
				buffer.insert(0, "/");

				item = item.getParent();
			}

			return buffer.toString();
		} catch (NullPointerException e)
		{
			// A detached element reaches a null parent before any root and ends in
			// NullPointerException, which is rethrown.
			throw e;
		}
	}

	private String deleteEntity(boolean force)
	{
		String strValidateFramework = validateFramework();
		if(!"true".equals(strValidateFramework))
		{
			return strValidateFramework;
		}
		String strValidate;
		// force skips validateDelete, including the checks for version and existing references.
		if (!force)
		{
			if (!(strValidate = this.validateDelete()).equals("true"))
				return strValidate;
		}

		if (!this.deleteOther())
			return ProjectConst.FALSE("delete other");

		if (!this.deleteXML())
			return ProjectConst.FALSE("delete xml");

		// The store entry goes last, after the Java file and the backed-up XML have been deleted.
		this.removeOriginal();
		return "true";
	}

	private String removeEntityInCurrentLayer()
	{
		// Only files are deleted; revertEntity replaces the store entry itself afterwards.
		if (!this.deleteOther())
			return ProjectConst.FALSE("delete other");

		if (!this.deleteXML())
			return ProjectConst.FALSE("delete xml");

		return "true";
	}

	private String validateDelete()
	{
		if (this.operation != EntityOperation.Delete)
			return ProjectConst.FALSE("opr not delete");

		// Deletion needs a stored copy, since the version comparison and the backup both depend on
		// it.
		if (this.original == null)
			return ProjectConst.FALSE("orig not found");

		if (!this.original.attributeValue("version").equals(this.version))
		{
			log.error(String.format("version compare error: %s【%s】, serverVersion：%s，clientVersion：%s",
					this.original.getName(), this.original.attributeValue("name"),
					this.original.attributeValue("version"), this.version));
			return ProjectConst.FALSE("version compare");
		}

		if (!this.validateDeleteOther())
			return ProjectConst.FALSE("validate other");

		String strValidate;
		// Any entity that still references this one blocks the delete, and the message lists where
		// each reference sits.
		if (!(strValidate = this.validateDeleteRelation()).equals("true"))
			return strValidate;

		return "true";
	}

	private boolean validateRefBy()
	{
		return validateRefBy(this.entityElement);
	}

	private boolean validateRefById(String refentityid, String refinnerid)
	{
		// Properties without refentityid pass; only the referenced entity's presence in the store
		// is checked.
		if (refentityid == null || refentityid.isEmpty())
			return true;

		Element element = ObjectContainer.getInstance(GOTManager.class).getEntity(refentityid);
		if (element == null)
			return false;

		return true;
	}

	private boolean validateRefBy(Element node)
	{
		List<Element> childs = node.elements();
		for (Element child : childs)
		{
			// Properties children are checked property by property, and every other child is
			// searched recursively for nested Properties.
			if (child.getName().equals("Properties"))
			{
				List<Element> ps = child.elements();
				for (Element p : ps)
				{
					String refentityid = p.attributeValue("refentityid");
					String refinnerid = p.attributeValue("refinnerid");
					if (!validateRefById(refentityid, refinnerid))
						return false;
				}

				continue;
			}

			if (!validateRefBy(child))
				return false;
		}

		return true;
	}

	private boolean validateBrother()
	{
		return true;
	}

	protected boolean validateSchema()
	{
		String xml = this.entityElement.asXML();
		// Adds the GOT namespace to the first "<TypeName" so the type's XSD, which expects that
		// namespace, can match.
		String strHead = "<" + this.entityType.toString();
		xml = xml.replaceFirst(
				strHead,
				String.format("%s xmlns='%s' ", strHead,
						"http://www.dravedor.info/GOT"));

		Document _doc;
		try
		{
			_doc = DocumentHelper.parseText(xml);
			// A false result from verification is returned; parse or verification exceptions
			// become a RuntimeException carrying the id and the XML.
			return XMLHelper.schemaVerify(_doc, this.getSchemaResource());
		} catch (Exception e)
		{
			throw new RuntimeException(String.format("%s节点Schema校验失败：%s",
					this.id, xml), e);
		}
	}

	protected String validateSaveOther()
	{

		return "";
	}

	protected boolean validateDeleteOther()
	{
		return true;
	}

	protected String validateDeleteRelation()
	{
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(this.id);
		// A null reference record or an empty property list both count as unreferenced.
		if (refEntity == null || refEntity.getRefEntityPropertys().size() == 0)
			return "true";

		StringBuffer buffer = new StringBuffer(200);
		buffer.append("related entity: ");
		for (Element item : refEntity.getRefEntityPropertys())
		{
			// One path per line, built by getPathInfo from each referencing property.
			buffer.append("\n").append(this.getPathInfo(item));
		}
		return ProjectConst.FALSE(buffer.toString());
	}

	protected boolean validateSyncOther()
	{
		return true;
	}

	private String validateSync()
	{
		if (this.operation != EntityOperation.Sync)
			return ProjectConst.FALSE("opr not sync");

		if (this.original == null)
			return ProjectConst.FALSE("orig not found");

		if (!this.original.attributeValue("version").equals(this.version))
		{
			log.error(String.format("version compare error: %s【%s】, serverVersion：%s，clientVersion：%s",
					this.original.getName(), this.original.attributeValue("name"),
					this.original.attributeValue("version"), this.version));
			return ProjectConst.FALSE("version compare");
		}

		// Sync refuses when the client element's content differs from the stored one.
		if (!XMLHelper.compareContent(this.entityElement, this.original))
			return ProjectConst.FALSE("server client not same");

		if (!this.validateSchema())
			return ProjectConst.FALSE("validate schema ");

		if (!this.validateBrother())
			return ProjectConst.FALSE("validate brother");

		if (!this.validateSyncOther())
			return ProjectConst.FALSE("validate other");

		return "true";
	}

	private URL getSchemaResource()
	{
		String str = "/Schema/GOT/";
		str += this.entityType.toString() + ".xsd";
		// The schema is a classpath resource named after the type, such as /Schema/GOT/Table.xsd;
		// getResource returns null if absent.
		return Entity.class.getResource(str);
	}

	protected URL getPathXslt()
	{
		String str = "/Xslt/GOT/";
		str += this.entityType.toString() + ".xslt";
		// Stylesheet found the same way, such as /Xslt/GOT/Table.xslt, used by saveOther.
		return Entity.class.getResource(str);
	}

	private String pathInside(String baseDir, String path)
	{
		try
		{
			// Canonical paths resolve ".." segments and links before the comparison.
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator makes a sibling such as base "got" against target
			// "gotX/a.xml" fail instead of matching as a prefix.
			if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			{
				throw new ERPException("节点名称不合法！");
			}
		} catch (IOException e)
		{
			throw new ERPException(e);
		}
		// The path is returned as given, not in its canonical form.
		return path;
	}

	protected String getPathXml(String entityName)
	{
		String layerName = this.getModifiedLayer();
		if (this.isSolutionEntity())
		{

			// Directory depends on the modified layer; solution s1 in "app" with name s1.Order
			// gives <s1 GOT dir>/s1.Order.xml.
			if ("app".equals(layerName))
			{
				String dir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(this.getSolutionName()).getAbsolutePath();
				return pathInside(dir, dir + "/" + entityName + ".xml");
			} else if ("plg".equals(layerName))
			{
				String solutionPluginName = null;
				// Entities created in "plg" use their hosting plugin, while others promoted into
				// "plg" use the plugin that LayerService currently reports.
				if ("plg".equals(this.getCreatedLayer()))
				{
					solutionPluginName = this.getSolutionPluginName();
				} else
				{
					solutionPluginName = ObjectContainer.getInstance(LayerService.class).getCurrentSolutionPluginName();
				}

				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
				String dir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginGOTDir(solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName).getAbsolutePath();
				return pathInside(dir, dir + "/" + entityName + ".xml");
			} else if ("ext".equals(layerName))
			{
				String solutionName;

				if (this.isSolutionPluginEntity())
				{
					String solutionPluginName = this.getSolutionPluginName();
					SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
					solutionName = solutionPluginDefinition.getSolutionName();
				} else
				{
					solutionName = this.getSolutionName();
				}

				String dir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(solutionName).getAbsolutePath();
				return pathInside(dir, dir + "/" + entityName + ".xml");
			} else
			{
				// A solution entity whose modified layer is not "app", "plg" or "ext" has no XML
				// location and throws.
				throw new ERPException("无法获取节点的XML路径！");
			}
		} else
		{
			String dir = String.valueOf(ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(layerName));
			return pathInside(dir, dir + "/" + entityName + ".xml");
		}
	}

	protected String getPathJava(String name, String suffix)
	{
		// Java files use the simple name, while XML files use the full name.
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
		String modifiedLayerName = this.getModifiedLayer();

		if (this.isSolutionEntity())
		{
			if ("app".equals(modifiedLayerName))
			{
				String dir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(this.getSolutionName()).getAbsolutePath();
				return pathInside(dir, dir + "/" + simpleName + "." + suffix);
			} else if ("plg".equals(modifiedLayerName))
			{
				String solutionPluginName = this.getSolutionPluginName();
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
				String dir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName).getAbsolutePath();
				return pathInside(dir, dir + "/" + simpleName + "." + suffix);
			} else if ("ext".equals(modifiedLayerName))
			{
				String dir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(this.getSolutionName()).getAbsolutePath();
				return pathInside(dir, dir + "/" + simpleName + "." + suffix);
			} else
			{
				throw new ERPException("无法获取节点的Java路径！");
			}
		} else
		{
			File sourceDir = ObjectContainer
					.getInstance(LayerLocator.class).getLayerSourceDir(modifiedLayerName);
			// The non-solution path is built with a File object under the layer's source
			// directory, with no slash joining.
			return pathInside(sourceDir.getAbsolutePath(), new File(sourceDir, simpleName + "." + suffix)
					.getAbsolutePath());
		}
	}

	protected HashMap<String, ComplexElement> getEntityMap(
			Iterator<Element> list)
	{
		HashMap<String, ComplexElement> map = new HashMap<String, ComplexElement>();
		while (list.hasNext())
		{
			Element property = list.next();
			// Groups referencing properties by the id of the entity that owns each one.
			Element entityElement = GOTHelper.getEntityElement(property);
			String entityId = entityElement.attributeValue("id");
			ComplexElement complexElement = map.get(entityId);
			if (complexElement == null)
			{
				complexElement = new ComplexElement();
				complexElement.entity = entityElement;
				complexElement.propertyList = new ArrayList<Element>();
				// The first property's owning element becomes the copy that is edited and later
				// saved for that id.
				complexElement.propertyList.add(property);
				map.put(entityId, complexElement);
			} else
			{
				String propertyPath = GOTHelper.getPropertyPath(property);
				// Later properties are found again by path inside that first element, so every
				// edit lands in the same tree that saveRelation saves.
				Element p = (Element) complexElement.entity.selectSingleNode(propertyPath);
				complexElement.propertyList.add(p);
			}
		}

		return map;
	}

	private boolean needRelation()
	{
		// Safe mode turns off relation updates entirely.
		if(ObjectContainer.getInstance(GOTService.class).isSafeMode())
			return false;

		if (this.original == null)
			return false;

		if (!ObjectContainer.getInstance(GOTManager.class).ifRefExists(this.id))
			return false;

		// Only a real rename of a stored entity that is referenced elsewhere triggers the update.
		if (this.entityElement.equals(this.original)
				|| this.name.equals(this.original.attributeValue("name")))
			return false;

		return true;
	}
}
