/*
 * Base of the clause units. It keeps the unit's parse tree, its owning HQLStatement and the tree's
 * range, while subclasses fill the alias, child table and field name parts. The end is never
 * before the start, even when getEndIndex returns -1 for a tree without tokens.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.AbstractHQL;
import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

/**
 * 从句中的单元（表、字段等）：语法树、范围，及其表别名、子表（Component字段）名和字段名
 */
public abstract class BaseUnitdStatement extends AbstractHQL {

	private CommonTree tree;

	protected BaseUnit tableAlias;
	protected BaseUnit childTableName;
	protected BaseUnit fieldName;

	public BaseUnitdStatement(CommonTree tree, HQLStatement root) {
		this.tree = tree;
		setHqlStatement(root);
		setStart(tree.getCharPositionInLine());
		setEnd(Math.max(getStart(), getEndIndex(tree)));
	}

	public CommonTree getTree() {
		return tree;
	}

	public BaseUnit getTableAlias() {
		return tableAlias;
	}

	public BaseUnit getChildTableName() {
		return childTableName;
	}

	public BaseUnit getFieldName() {
		return fieldName;
	}
}
