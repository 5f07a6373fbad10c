/*
 * FROM table unit built from a RANGE or JOIN node: the first IDENT child is the table name and the
 * second IDENT child is the alias.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.grammar.HQLParser;

import org.antlr.runtime.tree.CommonTree;

/**
 * from中的表：表名 [as] 表别名，没有别名时表别名为空串
 */
public class FromUnitStatement extends BaseUnitdStatement {

	private BaseUnit tableName;

	/**
	 * @param tree
	 *            RANGE或JOIN节点
	 */
	public FromUnitStatement(CommonTree tree, HQLStatement root) {
		super(tree, root);
		if (tree.getChildCount() > 0 && tree.getChild(0).getType() == HQLParser.IDENT) {
			tableName = new BaseUnit(tree.getChild(0));
		}
		if (tree.getChildCount() > 1 && tree.getChild(1).getType() == HQLParser.IDENT) {
			tableAlias = new BaseUnit(tree.getChild(1));
		} else {
			// Without an alias, an empty alias placed at the unit's end is used, so getTableAlias
			// never returns null here.
			tableAlias = new BaseUnit("", getEnd());
		}
	}

	/**
	 * @return 表名，语法错误没有表名时为null
	 */
	public BaseUnit getTableName() {
		return tableName;
	}
}
