/*
 * Field list of an insert. Each direct FIELDREF child of the INSERTFIELDS node becomes a
 * FieldUnitStatement. The unit's range covers the whole node, and InsertStatement uses that range
 * to decide when field names are suggested.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.grammar.HQLParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * insert into 表 (字段, ...)中括号内的字段列表，范围从左括号到右括号（含）
 */
public class InsertIntoUnitStatement extends BaseUnitdStatement {

	private List<FieldUnitStatement> fields = new ArrayList<FieldUnitStatement>();

	/**
	 * @param tree
	 *            INSERTFIELDS节点
	 */
	public InsertIntoUnitStatement(CommonTree tree, HQLStatement root) {
		super(tree, root);
		for (int i = 0; i < tree.getChildCount(); i++) {
			Tree child = tree.getChild(i);
			if (child.getType() == HQLParser.FIELDREF) {
				fields.add(new FieldUnitStatement((CommonTree) child, root));
			}
		}
	}

	public List<FieldUnitStatement> getFields() {
		return fields;
	}
}
