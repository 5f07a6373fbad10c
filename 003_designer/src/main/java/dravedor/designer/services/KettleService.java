package dravedor.designer.services;

import java.util.Map;

/**
 * Kettle数据迁移服务
 */
public interface KettleService {
	/**
	 * 导出数据迁移脚本
	 *
	 * @param connectionMap 源、目标数据库连接
	 * @param tables 迁移的表实体名称，为null时迁移全部表
	 */
	void exportDataTransferScript(Map<String, String> connectionMap, String[] tables);
}
