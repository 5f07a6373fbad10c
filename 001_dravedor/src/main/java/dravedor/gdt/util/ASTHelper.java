/*
 * Finds HQL strings in Java source through the JDT DOM and parses them with an ANTLR HQL grammar.
 * For checking, findCheckHqlNode collects every argument of calls whose method name is in
 * HQL_METHODS. findHqlNode then narrows each argument to a string literal, or a concatenation of
 * literals, that starts with an HQL keyword, following a variable to its declared initializer. For
 * content assist, getHqlNode, getHql and getRelativeIndex find the literal at the cursor, widen it
 * to the whole concatenation and map the cursor into the joined HQL text. getAntlrTree lexes that
 * text case-insensitively and either throws on errors or returns the recovered tree.
 */
package dravedor.gdt.util;

import dravedor.gdt.hql.grammar.HQLLexer;
import dravedor.gdt.hql.grammar.HQLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;

/**
 * Java源代码中的HQL：查找HQL字符串节点（字符串字面量及其拼接），并把HQL解析为ANTLR语法树
 */
public class ASTHelper {

	/** getAntlrTree的模式：检查，有语法错误时抛出异常 */
	public static final int MODE_CHECK = 1;
	/** getAntlrTree的模式：代码提示，HQL尚未写完，有语法错误时返回恢复后的语法树 */
	public static final int MODE_ASSIST = 2;

	/** 参数为HQL的方法：DravedorSession.getQuery、DAOHelper的查询方法、Hibernate Session.createQuery */
	private static final Set<String> HQL_METHODS = new HashSet<String>(Arrays.asList("getQuery", "createQuery", "getRecordList",
			"getPropertiesList", "getFirstResult", "getUniqueResult"));

	/**
	 * Matches text that starts with one of these keywords as a whole word after optional
	 * whitespace, and DOTALL lets the rest span line breaks; e.g. " select x\nfrom y" matches but
	 * "selection" does not.
	 */
	private static final Pattern HQL_PATTERN = Pattern.compile("\\s*(select|from|update|delete|insert)\\b.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * 解析HQL
	 * 
	 * @param mode
	 *            {@link #MODE_CHECK}或{@link #MODE_ASSIST}
	 * @return 根节点为HQL的语法树
	 */
	public static CommonTree getAntlrTree(String hql, int mode) {
		// 字符位置按单行计算，换行换成空格
		HQLLexer lexer = new HQLLexer(new CaseInsensitiveStream(hql.replace('\r', ' ').replace('\n', ' ')));
		HQLParser parser = new HQLParser(new CommonTokenStream(lexer));
		CommonTree tree;
		try {
			// A RecognitionException that escapes the parser is rethrown in both modes, while
			// recoverable errors are collected by the lexer and parser instead.
			tree = (CommonTree) parser.statement().getTree();
		} catch (RecognitionException e) {
			throw new RuntimeException(String.format("HQL语法错误：%s", hql), e);
		}
		// Lexer errors come first, then parser errors, so the message in MODE_CHECK lists them in
		// that order; in MODE_ASSIST they are dropped and the tree built despite them is returned.
		List<String> errors = new ArrayList<String>(lexer.getErrors());
		errors.addAll(parser.getErrors());
		if (mode == MODE_CHECK && !errors.isEmpty()) {
			throw new RuntimeException(String.format("HQL语法错误：%s", String.join("；", errors)));
		}
		return tree;
	}

	public static CompilationUnit parseDomCompilationUnit(ICompilationUnit unit) {
		// Parses with the newest JLS level known to the JDT runtime, and createAST gets no
		// progress monitor.
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		return (CompilationUnit) parser.createAST(null);
	}

	/**
	 * @return 编译单元中要检查的节点：参数为HQL的方法调用的各参数
	 */
	public static List<ASTNode> findCheckHqlNode(ICompilationUnit unit) {
		return findCheckHqlNode(parseDomCompilationUnit(unit));
	}

	private static List<ASTNode> findCheckHqlNode(CompilationUnit compilationUnit) {
		final List<ASTNode> nodes = new ArrayList<ASTNode>();
		compilationUnit.accept(new ASTVisitor() {
			@Override
			public boolean visit(MethodInvocation node) {
				// Matching is by simple method name only, so any method with one of these names
				// counts whatever its receiver, and every argument is collected, not just the
				// first.
				if (HQL_METHODS.contains(node.getName().getIdentifier())) {
					for (Object argument : node.arguments()) {
						nodes.add((ASTNode) argument);
					}
				}
				// Returning true keeps visiting inside the call, so HQL calls nested in arguments
				// are also found.
				return true;
			}
		});
		return nodes;
	}

	/**
	 * 参数的HQL节点：以HQL关键字开头的字符串字面量或字面量的拼接；参数是变量时取其声明的初始值（方法中再赋值的不检查）
	 * 
	 * @return HQL节点，参数不是确定的HQL时返回null
	 */
	public static ASTNode findHqlNode(ASTNode node) {
		Expression expression = null;
		// A bare name is replaced by its declared initializer, and findInitializer returns null
		// when the variable is reassigned or no declaration is found.
		if (node instanceof SimpleName) {
			expression = findInitializer((SimpleName) node);
		} else if (node instanceof Expression) {
			expression = (Expression) node;
		}
		// The checks run in this order so that getHql only sees a pure literal expression; e.g.
		// "from A" + name fails isStringConstant and yields null.
		if (expression == null || !isStringConstant(expression) || !HQL_PATTERN.matcher(getHql(expression)).matches()) {
			return null;
		}
		return expression;
	}

	/**
	 * @return HQL节点中各字符串字面量的值拼成的HQL
	 */
	public static String getHql(ASTNode node) {
		StringBuilder hql = new StringBuilder();
		// Literals are visited in source order and their values already have escapes resolved;
		// e.g. "select a " + "from B" gives "select a from B".
		for (StringLiteral literal : getAllChildNode(node)) {
			hql.append(literal.getLiteralValue());
		}
		return hql.toString();
	}

	/**
	 * @return HQL节点中按顺序的字符串字面量
	 */
	public static List<StringLiteral> getAllChildNode(ASTNode node) {
		final List<StringLiteral> literals = new ArrayList<StringLiteral>();
		node.accept(new ASTVisitor() {
			@Override
			public boolean visit(StringLiteral literal) {
				literals.add(literal);
				// Returning false stops descent, which loses nothing because a literal has no
				// child literals.
				return false;
			}
		});
		return literals;
	}

	/**
	 * @return 代码提示位置所在的HQL节点（光标所在字符串字面量及与其拼接的字面量），不在字符串中时返回null
	 */
	public static ASTNode getHqlNode(ContentAssistInvocationContext context, ICompilationUnit unit) {
		// A length of 0 finds the innermost node covering the cursor offset, and only a string
		// literal there counts.
		ASTNode node = NodeFinder.perform(parseDomCompilationUnit(unit), context.getInvocationOffset(), 0);
		if (!(node instanceof StringLiteral)) {
			return null;
		}
		// Climbs while the parent is still a literal, a parenthesized literal or a + of literals,
		// so the result is the widest such expression around the cursor; e.g. in f("select " +
		// "a") a cursor in "a" yields the whole + expression, and the climb stops at the method
		// call.
		while (node.getParent() instanceof Expression && isStringConstant((Expression) node.getParent())) {
			node = node.getParent();
		}
		return node;
	}

	/**
	 * @return 代码提示位置所在的HQL
	 */
	public static String getHql(ContentAssistInvocationContext context, ICompilationUnit unit) {
		ASTNode node = getHqlNode(context, unit);
		if (node == null) {
			throw new IllegalStateException("代码提示位置不在HQL字符串中");
		}
		return getHql(node);
	}

	/**
	 * @return 光标前一个字符在HQL中的位置，不在HQL中时返回-1
	 */
	public static int getRelativeIndex(ContentAssistInvocationContext context, ICompilationUnit unit) {
		ASTNode node = getHqlNode(context, unit);
		int offset = context.getInvocationOffset();
		int index = 0;
		// With no HQL node the loop runs over an empty list, so -1 is returned.
		for (StringLiteral literal : node == null ? new ArrayList<StringLiteral>() : getAllChildNode(node)) {
			// 字面量的值从左引号之后开始，到右引号为止
			int valueStart = literal.getStartPosition() + 1;
			if (offset >= valueStart && offset < literal.getStartPosition() + literal.getLength()) {
				// index counts the characters of earlier literals, offset - valueStart is the
				// cursor's place in this literal, and the -1 moves to the character before the
				// cursor. E.g. "select " then "a" starting at 100: the value starts at 101, and a
				// cursor at 102 gives 7 + 102 - 101 - 1 = 7, the 'a'.
				return index + offset - valueStart - 1;
			}
			// A literal that does not hold the cursor adds its value length, so later positions
			// become offsets into the joined text.
			index += literal.getLiteralValue().length();
		}
		return -1;
	}

	/**
	 * @return 是否字符串字面量或字面量的拼接
	 */
	private static boolean isStringConstant(Expression expression) {
		if (expression instanceof StringLiteral) {
			return true;
		}
		if (expression instanceof ParenthesizedExpression) {
			return isStringConstant(((ParenthesizedExpression) expression).getExpression());
		}
		// A chain such as "a" + "b" + "c" keeps its third and later operands in extendedOperands,
		// so all of them must be constants as well.
		if (expression instanceof InfixExpression && ((InfixExpression) expression).getOperator() == InfixExpression.Operator.PLUS) {
			InfixExpression infix = (InfixExpression) expression;
			if (!isStringConstant(infix.getLeftOperand()) || !isStringConstant(infix.getRightOperand())) {
				return false;
			}
			for (Object operand : infix.extendedOperands()) {
				if (!isStringConstant((Expression) operand)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * @return 变量（所在方法的局部变量或所在类的字段）声明的初始值，声明不到或在所在方法中被再赋值时返回null
	 */
	private static Expression findInitializer(final SimpleName name) {
		// Walks up to the enclosing method, field or other body declaration; a name outside any
		// such declaration has no initializer to find.
		ASTNode body = name;
		while (body != null && !(body instanceof BodyDeclaration)) {
			body = body.getParent();
		}
		if (body == null) {
			return null;
		}
		// One-element arrays let the anonymous visitors store results that this method reads
		// afterwards.
		final boolean[] assigned = { false };
		body.accept(new ASTVisitor() {
			@Override
			public boolean visit(Assignment node) {
				// Any assignment to a simple name with the same identifier anywhere in the
				// enclosing declaration disqualifies the variable, whether it comes before or
				// after the use.
				if (node.getLeftHandSide() instanceof SimpleName
						&& ((SimpleName) node.getLeftHandSide()).getIdentifier().equals(name.getIdentifier())) {
					assigned[0] = true;
				}
				return true;
			}
		});
		if (assigned[0]) {
			return null;
		}
		final Expression[] initializer = { null };
		body.accept(new ASTVisitor() {
			@Override
			public boolean visit(VariableDeclarationFragment node) {
				// Only declarations that start before the use count, and a declaration without an
				// initializer sets null and so lets a later matching declaration still set one; if
				// none is found, the field search below runs.
				if (initializer[0] == null && node.getName().getIdentifier().equals(name.getIdentifier())
						&& node.getStartPosition() < name.getStartPosition()) {
					initializer[0] = node.getInitializer();
				}
				return true;
			}
		});
		// Searches the enclosing type declarations from the innermost outward for a field of the
		// same name; within one type a later field fragment of that name overwrites an earlier
		// one, and the outer loop stops once an initializer is found.
		for (ASTNode type = body.getParent(); initializer[0] == null && type != null; type = type.getParent()) {
			if (type instanceof AbstractTypeDeclaration) {
				for (Object declaration : ((AbstractTypeDeclaration) type).bodyDeclarations()) {
					if (declaration instanceof FieldDeclaration) {
						for (Object fragment : ((FieldDeclaration) declaration).fragments()) {
							if (((VariableDeclarationFragment) fragment).getName().getIdentifier().equals(name.getIdentifier())) {
								initializer[0] = ((VariableDeclarationFragment) fragment).getInitializer();
							}
						}
					}
				}
			}
		}
		return initializer[0];
	}

	/**
	 * 关键字不区分大小写：词法分析器看到的向前看字符为小写，记号文本仍取原文
	 */
	private static class CaseInsensitiveStream extends ANTLRStringStream {

		CaseInsensitiveStream(String input) {
			super(input);
		}

		@Override
		public int LA(int i) {
			int c = super.LA(i);
			// EOF (-1) must pass through unchanged rather than be lower-cased.
			return c == CharStream.EOF ? c : Character.toLowerCase(c);
		}
	}
}
