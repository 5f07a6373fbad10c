/*
 * INSERT clause that, on first read, takes an IDENT child as the target table and an INSERTFIELDS
 * child as the field list. From the caret position it decides whether a table name or a field name
 * is suggested.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.grammar.HQLParser;
import dravedor.gdt.hql.statement.unit.InsertIntoUnitStatement;
import dravedor.gdt.hql.statement.unit.InsertTableUnitStatement;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * insert语句的insert into 表 (字段, ...)部分
 */
public class InsertStatement extends BaseStatement {

	private InsertTableUnitStatement insertTable;
	private InsertIntoUnitStatement fields;

	public InsertStatement(CommonTree tree, int documentIndex, HQLStatement root) {
		super(tree, "INSERT", documentIndex, root);
	}

	@Override
	public void parser() {
		for (int i = 0; i < getTree().getChildCount(); i++) {
			Tree child = getTree().getChild(i);
			if (child.getType() == HQLParser.IDENT) {
				insertTable = new InsertTableUnitStatement((CommonTree) child, getHqlStatement());
			} else if (child.getType() == HQLParser.INSERTFIELDS) {
				fields = new InsertIntoUnitStatement((CommonTree) child, getHqlStatement());
			}
		}
	}

	/**
	 * @return 表，语法错误没有表时为null
	 */
	public InsertTableUnitStatement getInsertTable() {
		instialize();
		return insertTable;
	}

	/**
	 * @return 字段列表，语法错误没有字段列表时为null
	 */
	public InsertIntoUnitStatement getFields() {
		instialize();
		return fields;
	}

	/**
	 * @return 光标处的提示类型：1表名，2字段名，0无
	 */
	public int getAssistType(int documentIndex) {
		// For example, with a field list starting at 20 and ending at 30, positions 20 to 28 give
		// 2. Position 29 and later give 0, and the table check is never reached there.
		if (getFields() != null && documentIndex >= getFields().getStart()) {
			return documentIndex < getFields().getEnd() - 1 ? 2 : 0;
		}
		// The table counts from one position before its name, so a name at 12 is suggested from 11
		// on.
		if (getInsertTable() != null && documentIndex >= getInsertTable().getStart() - 1) {
			return 1;
		}
		return 0;
	}
}
