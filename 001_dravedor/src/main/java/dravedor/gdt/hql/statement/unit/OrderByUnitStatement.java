/*
 * Field reference in an order by clause, parsed entirely by FieldUnitStatement.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

/**
 * order by中的字段引用
 */
public class OrderByUnitStatement extends FieldUnitStatement {

	public OrderByUnitStatement(CommonTree tree, HQLStatement root) {
		super(tree, root);
	}
}
