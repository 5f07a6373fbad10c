/*
 * Expression select item that keeps its parse tree and the field references found inside it. Its
 * range runs from the tree's position to the end of its last token, and never ends before the
 * start.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.AbstractHQL;

import java.util.List;

import org.antlr.runtime.tree.CommonTree;

/**
 * 查询项中的函数、运算等表达式及其中的字段引用
 */
public class FunctionUnitStatement extends AbstractHQL {

	private CommonTree tree;
	private List<FieldUnitStatement> fieldList;

	public FunctionUnitStatement(CommonTree tree, List<FieldUnitStatement> fieldList) {
		this.tree = tree;
		this.fieldList = fieldList;
		setStart(tree.getCharPositionInLine());
		setEnd(Math.max(getStart(), getEndIndex(tree)));
	}

	public CommonTree getTree() {
		return tree;
	}

	public List<FieldUnitStatement> getFieldList() {
		return fieldList;
	}
}
