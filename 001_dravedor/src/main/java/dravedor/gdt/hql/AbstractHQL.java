/*
 * Common state for HQL fragments: the text, a start and end position, and the HQLStatement the
 * fragment belongs to. getRoot climbs those owner links to the outermost statement. getEndIndex
 * derives a fragment's end from the ANTLR tokens under a parse tree.
 */
package dravedor.gdt.hql;

import dravedor.gdt.hql.grammar.HQLParser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * HQL片段（整条HQL、从句、字段单元）的公共部分：内容和在HQL中的位置[start, end)
 */
public abstract class AbstractHQL {

	private String content;
	private int start;
	private int end;
	private HQLStatement hqlStatement;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * @return 长度加1：HQLStatement的错误标记以start + getLength() - 1为结束位置（不含）
	 */
	public int getLength() {
		return end - start + 1;
	}

	/**
	 * @return 所属的HQL（根HQL所属的是自身，子查询所属的是外层HQL）
	 */
	public HQLStatement getHqlStatement() {
		return hqlStatement;
	}

	public void setHqlStatement(HQLStatement hqlStatement) {
		this.hqlStatement = hqlStatement;
	}

	/**
	 * @return 最外层的HQL
	 */
	public HQLStatement getRoot() {
		AbstractHQL hql = this;
		// The climb stops on a null owner or on a statement that owns itself, which marks the
		// outermost HQL.
		while (hql.getHqlStatement() != null && hql.getHqlStatement() != hql) {
			hql = hql.getHqlStatement();
		}
		// A chain that ends at a fragment that is not an HQLStatement gives null.
		return hql instanceof HQLStatement ? (HQLStatement) hql : null;
	}

	/**
	 * @return 语法树在HQL中的结束位置（不含），取其中各记号结束位置的最大值
	 */
	protected static int getEndIndex(Tree tree) {
		// The result stays -1 when neither the node nor any descendant has a positioned
		// CommonToken.
		int end = -1;
		Token token = tree instanceof CommonTree ? ((CommonTree) tree).getToken() : null;
		if (token instanceof CommonToken && token.getCharPositionInLine() >= 0) {
			// 路径合成的IDENT节点只带首个记号的结束位置，按文本计算
			end = token.getType() == HQLParser.IDENT && token.getText() != null ? token.getCharPositionInLine() + token.getText().length()
					: ((CommonToken) token).getStopIndex() + 1;
		}
		// Descendants may end after the node's own token, so the recursion keeps the largest end
		// found in the whole subtree.
		for (int i = 0; i < tree.getChildCount(); i++) {
			end = Math.max(end, getEndIndex(tree.getChild(i)));
		}
		return end;
	}
}
