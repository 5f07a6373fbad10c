/*
 * Base of the HQL clause objects such as select, where, set, group by, order by and insert. It
 * keeps the clause's ANTLR subtree, its keyword and its range, which runs from the tree's
 * character position to the documentIndex given by the caller. Subclasses fill their lists in
 * parser, which instialize runs at most once, so getters that read parsed data call instialize
 * first. findFieldRefs collects FIELDREF nodes, drops bare aliases and outer-query alias fields,
 * and turns each nested SUBQUERYCLAUSE into a child HQLStatement held in subQuerys.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.AbstractHQL;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.grammar.HQLParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * HQL从句：从句的语法树，从句关键字（flag）和在HQL中的范围[关键字位置, documentIndex]
 */
public abstract class BaseStatement extends AbstractHQL {

	private CommonTree tree;
	private String flag;
	/**
	 * Guards parser, because parser appends to the subclass lists and a second run would duplicate
	 * their entries.
	 */
	private boolean initialized;

	/** 从句中的子查询 */
	protected List<HQLStatement> subQuerys = new ArrayList<HQLStatement>();

	public BaseStatement(CommonTree tree, String flag, int documentIndex, HQLStatement root) {
		this.tree = tree;
		this.flag = flag;
		setStart(tree.getCharPositionInLine());
		setEnd(documentIndex);
		setHqlStatement(root);
	}

	public CommonTree getTree() {
		return tree;
	}

	public String getFlag() {
		return flag;
	}

	/**
	 * 解析从句的语法树（只解析一次）
	 */
	public void instialize() {
		if (!initialized) {
			initialized = true;
			parser();
		}
	}

	public abstract void parser();

	/**
	 * @return 光标位置是否可以给出代码提示：光标在从句关键字之后
	 */
	public boolean checkCondition(int documentIndex) {
		// For example, a WHERE clause starting at 10 gives suggestions from 15 on, the first
		// position after the five-letter keyword.
		return documentIndex >= getStart() + getFlag().length();
	}

	/**
	 * @return 光标是否在从句的某个子查询中
	 */
	public boolean inSubQuery(int documentIndex) {
		return getSubQuery(documentIndex) != null;
	}

	/**
	 * @return 光标所在的子查询，不在子查询中时返回null
	 */
	public HQLStatement getSubQuery(int documentIndex) {
		instialize();
		for (HQLStatement subQuery : subQuerys) {
			if (subQuery.getStart() <= documentIndex && subQuery.getEnd() >= documentIndex) {
				return subQuery;
			}
		}
		return null;
	}

	/**
	 * 创建子查询：内容为子查询在外层HQL中的文本，错误标记仍记在外层HQL所在的文件中
	 * 
	 * @param subQuery
	 *            SUBQUERYCLAUSE节点
	 * @param hql
	 *            所属HQL的内容
	 */
	protected HQLStatement newSubQuery(CommonTree subQuery, String hql) {
		HQLStatement parent = getHqlStatement();
		int start = subQuery.getChildCount() > 0 ? subQuery.getChild(0).getCharPositionInLine() : subQuery.getCharPositionInLine();
		int end = Math.max(start, getEndIndex(subQuery));
		// The parent's start is subtracted because hql begins at the parent's first character. For
		// example, parent start 100 and range 130 to 150 take characters 30 to 50. Clamping both
		// indices to 0..hql.length() keeps them ordered, so an overlong range shortens the text
		// instead of throwing.
		int offset = parent.getStart();
		String content = hql.substring(Math.min(Math.max(start - offset, 0), hql.length()),
				Math.min(Math.max(end - offset, 0), hql.length()));
		HQLStatement statement = new HQLStatement(subQuery, content, start, end, parent);
		statement.setRoot(false);
		statement.unit = getRoot().unit;
		statement.setDocIndex(getRoot().getDocIndex());
		return statement;
	}

	/**
	 * 查找语法树中的字段引用（FIELDREF），其中的子查询加入subQuerys而不再深入；
	 * 不含实体别名或查询项别名本身（如select c from Customer c），也不含外层查询别名的字段（关联子查询由外层引用）
	 * 
	 * @param hql
	 *            所属HQL的内容
	 */
	protected List<CommonTree> findFieldRefs(Tree tree, String hql) {
		// Aliases come from the query around this clause's own tree rather than the tree argument,
		// so a select item expression still sees the from aliases.
		Tree query = getQuery(this.tree);
		Set<String> aliases = getAliases(query);
		Set<String> outerAliases = new HashSet<String>();
		for (Tree outer = query == null ? null : getQuery(query.getParent()); outer != null; outer = getQuery(outer.getParent())) {
			outerAliases.addAll(getAliases(outer));
		}
		List<CommonTree> fieldRefs = new ArrayList<CommonTree>();
		findFieldRefs(tree, hql, aliases, outerAliases, fieldRefs);
		return fieldRefs;
	}

	private void findFieldRefs(Tree tree, String hql, Set<String> aliases, Set<String> outerAliases, List<CommonTree> fieldRefs) {
		if (tree.getType() == HQLParser.SUBQUERYCLAUSE) {
			subQuerys.add(newSubQuery((CommonTree) tree, hql));
		} else if (tree.getType() == HQLParser.FIELDREF) {
			String first = tree.getChildCount() > 0 ? tree.getChild(0).getText() : null;
			// With alias c in this query and o in an outer one, "c" alone is skipped as an alias
			// and "o.name" is skipped as an outer field. "c.name" and a bare "name" are kept.
			boolean alias = aliases.contains(first) || outerAliases.contains(first);
			boolean outerField = !aliases.contains(first) && outerAliases.contains(first);
			if (!(tree.getChildCount() == 1 && alias) && !(tree.getChildCount() > 1 && outerField)) {
				fieldRefs.add((CommonTree) tree);
			}
		} else {
			for (int i = 0; i < tree.getChildCount(); i++) {
				findFieldRefs(tree.getChild(i), hql, aliases, outerAliases, fieldRefs);
			}
		}
	}

	/**
	 * @return 节点所在的查询、update或delete语句，没有时返回null
	 */
	private static Tree getQuery(Tree tree) {
		while (tree != null && tree.getType() != HQLParser.QUERYCLAUSE && tree.getType() != HQLParser.UPDATESTATEMENT
				&& tree.getType() != HQLParser.DELETECLAUSE) {
			tree = tree.getParent();
		}
		return tree;
	}

	/**
	 * @return 查询中（不含子查询）的表别名和查询项别名
	 */
	private static Set<String> getAliases(Tree tree) {
		Set<String> aliases = new HashSet<String>();
		if (tree == null) {
			return aliases;
		}
		if ((tree.getType() == HQLParser.RANGE || tree.getType() == HQLParser.JOIN || tree.getType() == HQLParser.SELECTITEM)
				&& tree.getChildCount() > 1 && tree.getChild(1).getType() == HQLParser.IDENT) {
			aliases.add(tree.getChild(1).getText());
		}
		for (int i = 0; i < tree.getChildCount(); i++) {
			// Subquery branches are skipped, so an inner query's aliases do not count as this
			// query's own.
			if (tree.getChild(i).getType() != HQLParser.SUBQUERYCLAUSE) {
				aliases.addAll(getAliases(tree.getChild(i)));
			}
		}
		return aliases;
	}
}
