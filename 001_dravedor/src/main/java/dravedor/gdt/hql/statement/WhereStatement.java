/*
 * WHERE clause that parses once into FieldUnitStatements for its field references. The same walk
 * collects the condition's subqueries, which getSubquerys and isSubQuery expose.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.FieldUnitStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

/**
 * where从句：条件中的字段引用和子查询
 */
public class WhereStatement extends BaseStatement {

	private String hql;
	private List<FieldUnitStatement> fields = new ArrayList<FieldUnitStatement>();

	/**
	 * @param hql
	 *            所属HQL的内容
	 */
	public WhereStatement(CommonTree tree, int documentIndex, String hql, HQLStatement root) {
		super(tree, "WHERE", documentIndex, root);
		this.hql = hql;
	}

	@Override
	public void parser() {
		for (CommonTree fieldRef : findFieldRefs(getTree(), hql)) {
			fields.add(new FieldUnitStatement(fieldRef, getHqlStatement()));
		}
	}

	public List<FieldUnitStatement> getFields() {
		instialize();
		return fields;
	}

	public List<HQLStatement> getSubquerys() {
		instialize();
		return subQuerys;
	}

	public boolean isSubQuery() {
		// Goes through getSubquerys so that parsing happens first; before parsing, the subquery
		// list is still empty.
		return !getSubquerys().isEmpty();
	}
}
