/*
 * Declares the registry of designer entities: lookup by id or by type and name, as DOM elements or
 * EntityNode wrappers, adding and updating entities from XML document text, removal by id, and the
 * per-entity reference index exposed as RefEntity objects, plus error and safe-mode queries.
 */
package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public interface GOTManager {
	void initialize();
	void destroy();
	EntityNode getEntityNode(String id);
	EntityNode getEntityNodeByName(EntityType entityType, String name);
	Element getEntity(String id);
	Element getEntityByName(EntityType entitytype,String name);
	Map<String,Element> getEntitys(EntityType entitytype);
	Map<String,Element> getEntitys();
	EntityNode addEntity(String documentText);
	void addEntitys(Collection<String> documentTexts);
	EntityNode updateEntity(String id,String documentText);
	void removeEntitys(Set<String> ids);
	void removeEntity(String id);
	
	RefEntity getRefEntity(String id);
	Collection<RefEntity> getRefEntities();
	boolean ifRefExists(String id);
	Document printRefEntitys();
	void removeNotExistInner(Element property);
	boolean hasSafeMode();
	
	Map<String,Object> getErrors();
}
