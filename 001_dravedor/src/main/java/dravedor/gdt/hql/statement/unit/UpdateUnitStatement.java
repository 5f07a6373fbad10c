/*
 * Target table of an UPDATE, parsed in the same way as a FROM table.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

/**
 * update语句的表：update 表名 [as] 表别名
 */
public class UpdateUnitStatement extends FromUnitStatement {

	public UpdateUnitStatement(CommonTree tree, HQLStatement root) {
		super(tree, root);
	}
}
