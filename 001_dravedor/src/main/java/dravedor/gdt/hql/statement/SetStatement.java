/*
 * SET part of an UPDATE. Each EQ child becomes a SetUnitStatement for the assigned field, paired
 * with a subquery when the assigned value contains one.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.grammar.HQLParser;
import dravedor.gdt.hql.statement.unit.SetUnitStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * update语句的set部分：字段 = 值，用“,”隔开
 */
public class SetStatement extends BaseStatement {

	private String hql;
	private List<SetUnitStatement> setFieldList = new ArrayList<SetUnitStatement>();

	/**
	 * @param hql
	 *            所属HQL的内容
	 */
	public SetStatement(CommonTree tree, int documentIndex, String hql, HQLStatement root) {
		super(tree, "SET", documentIndex, root);
		this.hql = hql;
	}

	@Override
	public void parser() {
		for (int i = 0; i < getTree().getChildCount(); i++) {
			Tree assignment = getTree().getChild(i);
			if (assignment.getType() != HQLParser.EQ) {
				continue;
			}
			// 值中的子查询
			HQLStatement subQuery = null;
			if (assignment.getChildCount() > 1) {
				// Comparing the size of subQuerys before and after the walk isolates the
				// subqueries created for this value. Only the first of them is kept, and the field
				// references the walk returns are discarded.
				int count = subQuerys.size();
				findFieldRefs(assignment.getChild(1), hql);
				subQuery = subQuerys.size() > count ? subQuerys.get(count) : null;
			}
			setFieldList.add(new SetUnitStatement((CommonTree) assignment, subQuery, getHqlStatement()));
		}
	}

	public List<SetUnitStatement> getSetFieldList() {
		instialize();
		return setFieldList;
	}
}
