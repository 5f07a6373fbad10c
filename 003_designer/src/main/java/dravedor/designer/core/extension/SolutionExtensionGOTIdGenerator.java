/*
 * Produces a new entity id for a solution's extension and an entity type.
 */
package dravedor.designer.core.extension;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案扩展实体ID生成器：ID为&lt;方案名&gt;.&lt;编号&gt;，编号取自方案扩展的got/Ids.xml
 */
public interface SolutionExtensionGOTIdGenerator {
	String getId(String solutionName, EntityType type);
}
