/*
 * GROUP BY clause that, on first read, turns every FIELDREF found by findFieldRefs in its tree
 * into a GroupByUnitStatement.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.GroupByUnitStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

/**
 * group by从句：分组表达式和having条件中的字段引用
 */
public class GroupByStatement extends BaseStatement {

	/**
	 * Text of the owning HQL, which findFieldRefs uses to cut out subquery text.
	 */
	private String hql;
	private List<GroupByUnitStatement> groupByFieldList = new ArrayList<GroupByUnitStatement>();

	/**
	 * @param hql
	 *            所属HQL的内容
	 */
	public GroupByStatement(CommonTree tree, int documentIndex, String hql, HQLStatement root) {
		super(tree, "GROUP BY", documentIndex, root);
		this.hql = hql;
	}

	@Override
	public void parser() {
		for (CommonTree fieldRef : findFieldRefs(getTree(), hql)) {
			groupByFieldList.add(new GroupByUnitStatement(fieldRef, getHqlStatement()));
		}
	}

	public List<GroupByUnitStatement> getGroupByFieldList() {
		instialize();
		return groupByFieldList;
	}
}
