/*
 * ORDER BY clause that parses once into one OrderByUnitStatement per field reference in its tree.
 * It reads the HQL text from the owning statement's content instead of taking it as a constructor
 * argument.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.OrderByUnitStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

/**
 * order by从句：排序表达式中的字段引用
 */
public class OrderByStatement extends BaseStatement {

	private List<OrderByUnitStatement> orderByFieldList = new ArrayList<OrderByUnitStatement>();

	public OrderByStatement(CommonTree tree, int documentIndex, HQLStatement root) {
		super(tree, "ORDER BY", documentIndex, root);
	}

	@Override
	public void parser() {
		for (CommonTree fieldRef : findFieldRefs(getTree(), getHqlStatement().getContent())) {
			orderByFieldList.add(new OrderByUnitStatement(fieldRef, getHqlStatement()));
		}
	}

	public List<OrderByUnitStatement> getOrderByFieldList() {
		instialize();
		return orderByFieldList;
	}
}
