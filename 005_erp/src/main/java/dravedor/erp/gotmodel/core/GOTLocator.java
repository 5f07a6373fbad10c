package dravedor.erp.gotmodel.core;

import java.io.File;
import java.util.Map;

/**
 * GOT实体定位器：在整个层链（含方案、方案插件、方案扩展）中查找实体XML
 */
public interface GOTLocator {
	/**
	 * @return 层链中某类型的全部实体&lt;实体ID,实体XML内容&gt;，上层的实体覆盖下层同ID的实体
	 */
	Map<String, String> getEntityDocumentMap(EntityType entityType);

	/**
	 * @return 实体在最上层的XML文件，不存在时返回null
	 */
	File getEntityFile(EntityType entityType, String entityName);

	/**
	 * @return 层链中某类型的全部实体&lt;实体名,最上层的实体XML文件&gt;
	 */
	Map<String, File> getEntityFiles(EntityType entityType);
}
