/*
 * Implements entity management for solution-aware layers. The two getEntity methods map the same
 * seven entity types to their designer classes, built either from a client document or from an
 * existing id, and return null for any other type. The id and namespace helpers delegate parsing
 * to GOTDom4jUtils. Lookups go through the GOTManager and the LayeredGOTEntityManager obtained
 * from ObjectContainer.
 */
package dravedor.designer.core;

import dravedor.designer.got.DataType;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.got.Form;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.Menu;
import dravedor.designer.got.MenuItem;
import dravedor.designer.got.Table;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 支持方案、方案插件、方案扩展的设计器GOT实体管理：方案实体的ID与名称带命名空间（方案名或插件名）
 */
public class GOTEntityManagerForSolutionsImpl implements GOTEntityManager {

	@Override
	public Entity getEntity(EntityOperation operation, EntityType entityType, Document document) {
		switch (entityType) {
		case Enum:
			// Fully qualified because the designer's Enum and Class would otherwise clash with
			// java.lang.Enum and java.lang.Class.
			return new dravedor.designer.got.Enum(operation, document);
		case DataType:
			return new DataType(operation, document);
		case Table:
			return new Table(operation, document);
		case Form:
			return new Form(operation, document);
		case MenuItem:
			return new MenuItem(operation, document);
		case Menu:
			return new Menu(operation, document);
		case Class:
			return new dravedor.designer.got.Class(operation, document);
		// Types not listed in this switch are not designable and yield null, which callers must
		// check.
		default:
			return null;
		}
	}

	@Override
	public Entity getEntity(EntityOperation operation, EntityType entityType, String entityId) {
		switch (entityType) {
		case Enum:
			return new dravedor.designer.got.Enum(operation, entityId);
		case DataType:
			return new DataType(operation, entityId);
		case Table:
			return new Table(operation, entityId);
		case Form:
			return new Form(operation, entityId);
		case MenuItem:
			return new MenuItem(operation, entityId);
		case Menu:
			return new Menu(operation, entityId);
		case Class:
			return new dravedor.designer.got.Class(operation, entityId);
		default:
			return null;
		}
	}

	@Override
	public String getEntityId(EntityType entityType, String entityName) {
		Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName);
		// Looks the entity up by name in the GOT model and reads its id attribute; an unknown name
		// gives null.
		return entityElement == null ? null : entityElement.attributeValue("id");
	}

	@Override
	public String getEntitySimpleName(String entityName) {
		return GOTDom4jUtils.getSimpleValue(entityName);
	}

	@Override
	public String getEntitySimpleId(String entityId) {
		return GOTDom4jUtils.getSimpleValue(entityId);
	}

	@Override
	public EntityType getEntityType(String entityId) {
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
	}

	@Override
	public boolean isSolutionEntityId(String entityId) {
		return GOTDom4jUtils.isNamespaceId(entityId);
	}

	@Override
	public boolean isSolutionEntityName(String entityName) {
		// A name counts as a solution name whenever it contains a dot, whereas ids are checked
		// through GOTDom4jUtils. A null name gives false.
		return entityName != null && entityName.contains(".");
	}

	@Override
	public String getEntityHostingSolution(String entityId) {
		return GOTDom4jUtils.getNamespaceById(entityId);
	}

	@Override
	public String getEntityHostingSolutionPlugin(String entityId) {
		// Uses the same extraction as getEntityHostingSolution, so the id's namespace alone
		// decides the result, whether that namespace names a solution or a plugin.
		return GOTDom4jUtils.getNamespaceById(entityId);
	}
}
