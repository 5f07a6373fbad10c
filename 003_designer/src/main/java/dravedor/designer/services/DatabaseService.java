/*
 * Declares database structure maintenance against the GOT model: removing tables, columns and
 * indexes the model lacks, and syncing chosen tables or a single table element.
 */
package dravedor.designer.services;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * 数据库服务：按GOT模型整理数据库结构
 */
public interface DatabaseService {
	/**
	 * 删除GOT模型中不存在的表（仅开发许可）
	 *
	 * @return 被删除的表名
	 */
	List<String> cleanSplithTable();

	/**
	 * 删除表中GOT模型不存在的字段和索引
	 */
	void cleanSplithColumnIndex(String tableEntityName);

	/**
	 * 按GOT模型同步指定的表
	 */
	void syncTables(Set<String> tableEntityIds);

	void syncTable(Element tableElement);
}
