/*
 * One assignment in an update's SET part. The left side is parsed as a field reference, and its
 * alias, child table and field name are copied onto this unit. The value's subquery, if any, is
 * kept alongside.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

/**
 * set中的赋值：字段 = 值，值可以是子查询
 */
public class SetUnitStatement extends BaseUnitdStatement {

	private FieldUnitStatement field;
	private HQLStatement subQueryObj;

	/**
	 * @param tree
	 *            EQ节点
	 * @param subQueryObj
	 *            值中的子查询，没有时为null
	 */
	public SetUnitStatement(CommonTree tree, HQLStatement subQueryObj, HQLStatement root) {
		super(tree, root);
		this.subQueryObj = subQueryObj;
		if (tree.getChildCount() > 0) {
			field = new FieldUnitStatement((CommonTree) tree.getChild(0), root);
			// The start is taken from the assigned field, so the unit begins at the assignment's
			// left side.
			setStart(field.getStart());
			tableAlias = field.getTableAlias();
			childTableName = field.getChildTableName();
			fieldName = field.getFieldName();
		}
	}

	/**
	 * @return 被赋值的字段
	 */
	public BaseUnitdStatement getField() {
		return field;
	}

	public boolean isSubQuery() {
		return subQueryObj != null;
	}

	public HQLStatement getSubQueryObj() {
		return subQueryObj;
	}
}
