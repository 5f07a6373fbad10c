/*
 * Single name token from the HQL with its text and range. The end is start plus text length, and a
 * null text becomes an empty string.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.AbstractHQL;

import org.antlr.runtime.tree.Tree;

/**
 * HQL中的一个名称（表名、表别名、字段名）及其位置
 */
public class BaseUnit extends AbstractHQL {

	public BaseUnit(String content, int start) {
		setContent(content == null ? "" : content);
		setStart(start);
		setEnd(start + getContent().length());
	}

	public BaseUnit(Tree node) {
		this(node.getText(), node.getCharPositionInLine());
	}

	@Override
	public String toString() {
		return getContent();
	}
}
