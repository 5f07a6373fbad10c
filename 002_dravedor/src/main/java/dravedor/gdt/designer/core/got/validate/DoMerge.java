/*
 * Asks DatabaseService to drop tables absent from the GOT model. It logs the returned names and
 * shows them in a dialog, or shows a no-extra-tables notice when the list is empty.
 */
package dravedor.gdt.designer.core.got.validate;

import dravedor.designer.services.DatabaseService;
import dravedor.erp.framework.core.ObjectContainer;

import info.dravedor.got.util.GOTMessageDialog;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * GOT模型与数据库的整理
 */
public class DoMerge {
	private static Logger log = Logger.getLogger(DoMerge.class);

	/**
	 * 删除数据库中GOT模型不存在的表，并提示删除了哪些表
	 */
	public static void cleanSplithTable() {
		try {
			List<String> tables = ObjectContainer.getInstance(DatabaseService.class).cleanSplithTable();
			log.info(String.format("清除多余的表：%s", tables));
			GOTMessageDialog.info(tables.isEmpty() ? "数据库中没有多余的表" : String.format("已删除多余的表：%s", String.join(", ", tables)));
		} catch (RuntimeException e) {
			log.error("清除多余的表错误", e);
			GOTMessageDialog.alert(e);
		}
	}
}
