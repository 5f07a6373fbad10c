/*
 * Produces a new entity id for a solution plugin and an entity type.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案插件实体ID生成器：ID为&lt;插件名&gt;.&lt;编号&gt;，编号取自插件的got/Ids.xml
 */
public interface SolutionPluginGOTIdGenerator {
	String getId(String solutionPluginName, EntityType type);
}
