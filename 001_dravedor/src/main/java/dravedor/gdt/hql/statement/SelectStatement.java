/*
 * SELECT clause that, on first read, turns each SELECTITEM child's expression into a
 * SelectUnitStatement. A plain field reference becomes a field item; anything else becomes a
 * function item wrapping the field references found inside it.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.grammar.HQLParser;
import dravedor.gdt.hql.statement.unit.FieldUnitStatement;
import dravedor.gdt.hql.statement.unit.FunctionUnitStatement;
import dravedor.gdt.hql.statement.unit.SelectUnitStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * select从句：查询项列表
 */
public class SelectStatement extends BaseStatement {

	private List<SelectUnitStatement> selectFieldList = new ArrayList<SelectUnitStatement>();

	public SelectStatement(CommonTree tree, int documentIndex, HQLStatement root) {
		super(tree, "SELECT", documentIndex, root);
	}

	@Override
	public void parser() {
		String hql = getHqlStatement().getContent();
		for (int i = 0; i < getTree().getChildCount(); i++) {
			Tree item = getTree().getChild(i);
			if (item.getType() != HQLParser.SELECTITEM || item.getChildCount() == 0) {
				continue;
			}
			CommonTree expression = (CommonTree) item.getChild(0);
			List<CommonTree> fieldRefs = findFieldRefs(expression, hql);
			// The expression is a plain field only when the walker returned exactly that node.
			// "c.name" qualifies. "max(c.price)" returns only the inner FIELDREF, and a bare alias
			// "c" returns nothing, so both become function items.
			if (fieldRefs.size() == 1 && fieldRefs.get(0) == expression) {
				selectFieldList.add(new SelectUnitStatement(expression, getHqlStatement()));
			} else {
				// 函数、运算、常量、子查询或实体别名
				List<FieldUnitStatement> fields = new ArrayList<FieldUnitStatement>();
				for (CommonTree fieldRef : fieldRefs) {
					fields.add(new FieldUnitStatement(fieldRef, getHqlStatement()));
				}
				selectFieldList.add(new SelectUnitStatement(new FunctionUnitStatement(expression, fields), getHqlStatement()));
			}
		}
	}

	public List<SelectUnitStatement> getSelectFieldList() {
		instialize();
		return selectFieldList;
	}
}
