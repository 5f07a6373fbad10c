/*
 * Select item that is either a plain field reference or a wrapped FunctionUnitStatement;
 * isFunction tells which.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

/**
 * 查询项：字段引用，或函数、运算等表达式（isFunction）
 */
public class SelectUnitStatement extends FieldUnitStatement {

	private FunctionUnitStatement functionObject;

	/**
	 * 字段引用的查询项
	 * 
	 * @param tree
	 *            FIELDREF节点
	 */
	public SelectUnitStatement(CommonTree tree, HQLStatement root) {
		super(tree, root);
	}

	/**
	 * 表达式的查询项
	 */
	public SelectUnitStatement(FunctionUnitStatement functionObject, HQLStatement root) {
		// When the expression is not a FIELDREF, the inherited name parts stay null, and its field
		// references are read from the function object instead.
		super(functionObject.getTree(), root);
		this.functionObject = functionObject;
	}

	public boolean isFunction() {
		return functionObject != null;
	}

	public FunctionUnitStatement getFunctionObject() {
		return functionObject;
	}
}
