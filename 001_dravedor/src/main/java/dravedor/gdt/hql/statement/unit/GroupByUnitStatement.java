/*
 * Field reference in a group by clause; all parsing comes from FieldUnitStatement.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

/**
 * group by（含having）中的字段引用
 */
public class GroupByUnitStatement extends FieldUnitStatement {

	public GroupByUnitStatement(CommonTree tree, HQLStatement root) {
		super(tree, root);
	}
}
