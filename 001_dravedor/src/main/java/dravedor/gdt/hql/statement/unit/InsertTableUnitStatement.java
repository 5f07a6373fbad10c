/*
 * Insert target table: the IDENT node supplies both the unit's range and its table name.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

/**
 * insert into的表
 */
public class InsertTableUnitStatement extends BaseUnitdStatement {

	private BaseUnit tableName;

	/**
	 * @param tree
	 *            表名的IDENT节点
	 */
	public InsertTableUnitStatement(CommonTree tree, HQLStatement root) {
		super(tree, root);
		tableName = new BaseUnit(tree);
	}

	public BaseUnit getTableName() {
		return tableName;
	}
}
