/*
 * Declares the designer's GOT operations: reading and writing entities as XML strings, node
 * tracing, module import and export, design documents, model checks and reloading.
 */
package dravedor.designer.services;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.result.EntityResult;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;
import java.util.Map;

/**
 * GOT模型设计服务：实体的读取、保存、删除、回退、同步以及模型的校验与重载
 */
public interface GOTService {
	String updateEntityAlone(String xml);

	String deleteEntity(String xml);

	/**
	 * Node tracing takes the node type, entity id and inner id, the same parameters as
	 * NodeHelper's getNodeExtends and getNodeRef.
	 */
	String getNodeExtends(String nodeType, String entityId, String innerId);

	String getNodeRef(String nodeType, String entityId, String innerId);

	String getEntity(String id);

	Map<EntityType, Map<String, String>> getGOTEnttiys();

	String getEntityId(EntityType entityType);

	String syncEntity(String xml);

	String saveEntity(String xml);

	List<String> getMenuOrder();

	void saveMenuOrder(List<String> menus);

	String syncEntitys(EntityType enityType);

	String syncDataDictionary();

	String printRefGOT();

	EntityResult compareEntity(IEntity nowEntity, IEntity origEntity);

	boolean isSafeMode();

	void exportModule(String entityPrefix);

	void importModule(String moduleFile);

	void deleteModule(String entityPrefix);

	Object getErrors();

	/**
	 * Design documents are keyed by entity id plus inner id, for both writing and reading.
	 */
	void setDesignDoc(String entityId, String innerId, String text, String remark);

	String getDesignDoc(String entityId, String innerId);

	/**
	 * The connection settings and table list arrive here as single strings, whereas KettleService
	 * takes a map and an array.
	 */
	void exportDataTransferScript(String connectionMap, String tables);

	String syncGOT();

	String revertEntity(String xml);

	String promoteEntity(String xml);

	String validateDeleteTableField(String tableId, String objTableFieldIds);

	byte[] synchronizeColumnOrder(String tableName);

	void adjustCreatedLayer(String entityId, String targetLayerName, String targetSolutionName, String targetSolutionPluginName);

	void reloadGOT();

	List<String> getEditUsers(String layerName, String solutionName, String solutionPluginName);
}
