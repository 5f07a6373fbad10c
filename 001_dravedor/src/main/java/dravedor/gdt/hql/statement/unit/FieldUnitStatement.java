/*
 * Splits a FIELDREF's IDENT children into a field name, a table alias and a child table name.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.grammar.HQLParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * 字段引用：字段、别名.字段、别名.子表.字段（子表为Component类型的字段）
 */
public class FieldUnitStatement extends BaseUnitdStatement {

	/**
	 * @param tree
	 *            FIELDREF节点（其它节点没有字段名）
	 */
	public FieldUnitStatement(CommonTree tree, HQLStatement root) {
		super(tree, root);
		List<Tree> names = new ArrayList<Tree>();
		for (int i = 0; tree.getType() == HQLParser.FIELDREF && i < tree.getChildCount(); i++) {
			if (tree.getChild(i).getType() == HQLParser.IDENT) {
				names.add(tree.getChild(i));
			}
		}
		// A tree that is not a FIELDREF, or that has no IDENT children, leaves all three name
		// parts null.
		if (names.isEmpty()) {
			return;
		}
		// The last name is the field, the first is the alias only with two or more names, and the
		// second to last is the child table only with three or more. For example, c.address.city
		// gives alias c, child table address and field city.
		fieldName = new BaseUnit(names.get(names.size() - 1));
		if (names.size() > 1) {
			tableAlias = new BaseUnit(names.get(0));
		}
		if (names.size() > 2) {
			childTableName = new BaseUnit(names.get(names.size() - 2));
		}
	}
}
