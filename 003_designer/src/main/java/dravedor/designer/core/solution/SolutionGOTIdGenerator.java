/*
 * Hands out one new entity ID per call for a solution and entity type.
 */
package dravedor.designer.core.solution;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案实体ID生成器：ID为&lt;方案名&gt;.&lt;编号&gt;，编号取自方案的got/Ids.xml
 */
public interface SolutionGOTIdGenerator {
	String getId(String solutionName, EntityType type);
}
