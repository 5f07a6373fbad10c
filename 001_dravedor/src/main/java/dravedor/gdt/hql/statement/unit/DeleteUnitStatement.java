/*
 * Target table of a DELETE, parsed in the same way as a FROM table.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

/**
 * delete语句的表：delete from 表名 [as] 表别名
 */
public class DeleteUnitStatement extends FromUnitStatement {

	public DeleteUnitStatement(CommonTree tree, HQLStatement root) {
		super(tree, root);
	}
}
