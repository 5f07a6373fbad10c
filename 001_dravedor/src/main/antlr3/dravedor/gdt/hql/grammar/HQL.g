/*
 * HQL语法：供HQL检查与代码提示使用（dravedor.gdt.util.ASTHelper.getAntlrTree）。
 *
 * 语法树：
 *   ^(HQL QUERYCLAUSE | UPDATESTATEMENT | DELETECLAUSE | INSERTCLAUSE)
 *   QUERYCLAUSE     ^(QUERYCLAUSE SELECTCLAUSE? FROMCLAUSE WHERECLAUSE? GROUPCLAUSE? ORDERCLAUSE?)
 *   UPDATESTATEMENT ^(UPDATESTATEMENT ^(UPDATE RANGE) ^(SET ^(EQ FIELDREF value)+) WHERECLAUSE?)
 *   DELETECLAUSE    ^(DELETECLAUSE ^(FROMCLAUSE RANGE) WHERECLAUSE?)
 *   INSERTCLAUSE    ^(INSERTCLAUSE ^(INTO IDENT ^(INSERTFIELDS FIELDREF+ RPAREN)) QUERYCLAUSE)
 *   子查询          ^(SUBQUERYCLAUSE QUERYCLAUSE)
 *   FROM项          ^(RANGE IDENT alias?)、^(JOIN IDENT alias? ...)，字段引用 ^(FIELDREF IDENT+)
 * 各从句节点带其关键字的位置（update、delete、insert语句的表部分带语句关键字的位置），
 * 字符位置即HQL中的下标（调用方把换行换成空格）。
 * 记号编号由imports/HQLTokens.tokens固定：HQLStatement等按编号识别FROMCLAUSE(18)、RANGE(26)、JOIN(28)、
 * INTO(43)、QUERYCLAUSE(72)、SET(77)、UPDATE(86)、WHERECLAUSE(89)。
 * 关键字不区分大小写：词法分析器读取的字符流按小写返回向前看字符。
 */
grammar HQL;

options {
	language = Java;
	output = AST;
	ASTLabelType = CommonTree;
	tokenVocab = HQLTokens;
}

tokens {
	HQL; SUBQUERYCLAUSE; QUERYCLAUSE; SELECTCLAUSE; FROMCLAUSE; WHERECLAUSE; GROUPCLAUSE; ORDERCLAUSE;
	UPDATESTATEMENT; DELETECLAUSE; INSERTCLAUSE; RANGE; FIELDREF; SELECTITEM; ORDERITEM; METHODCALL;
	INSERTFIELDS; IN_LIST; UNARY_MINUS; UNARY_PLUS;
}

@header {
package dravedor.gdt.hql.grammar;
}

@lexer::header {
package dravedor.gdt.hql.grammar;
}

@members {
	private final List<String> errors = new ArrayList<String>();

	/** @return 语法错误信息 */
	public List<String> getErrors() {
		return errors;
	}

	@Override
	public void emitErrorMessage(String msg) {
		errors.add(msg);
	}
}

@lexer::members {
	private final List<String> errors = new ArrayList<String>();

	/** @return 词法错误信息 */
	public List<String> getErrors() {
		return errors;
	}

	@Override
	public void emitErrorMessage(String msg) {
		errors.add(msg);
	}
}

statement
	: queryRule EOF -> ^(HQL queryRule)
	| updateStatement EOF -> ^(HQL updateStatement)
	| deleteStatement EOF -> ^(HQL deleteStatement)
	| insertStatement EOF -> ^(HQL insertStatement)
	;

queryRule
	: selectClause? fromClause whereClause? groupByClause? orderByClause?
		-> ^(QUERYCLAUSE selectClause? fromClause whereClause? groupByClause? orderByClause?)
	;

subQuery
	: l=LPAREN queryRule RPAREN -> ^(SUBQUERYCLAUSE[$l, "SUBQUERYCLAUSE"] queryRule)
	;

selectClause
	: s=SELECT DISTINCT? selectItem (COMMA selectItem)* -> ^(SELECTCLAUSE[$s, "SELECTCLAUSE"] DISTINCT? selectItem+)
	;

selectItem
	: selectExpression (AS? IDENT)? -> ^(SELECTITEM selectExpression IDENT?)
	;

selectExpression
	: NEW entityName LPAREN selectItem (COMMA selectItem)* RPAREN -> ^(NEW entityName selectItem+)
	| expression
	;

fromClause
	: f=FROM fromRange fromTail* -> ^(FROMCLAUSE[$f, "FROMCLAUSE"] fromRange fromTail*)
	;

fromTail
	: COMMA fromRange -> fromRange
	| fromJoin
	;

fromRange
	: entityName (AS? IDENT)? -> ^(RANGE entityName IDENT?)
	;

fromJoin
	: joinType? j=JOIN FETCH? entityName (AS? IDENT)? (WITH logicalExpression)?
		-> ^($j entityName IDENT? joinType? FETCH? ^(WITH logicalExpression)?)
	;

joinType
	: LEFT OUTER?
	| RIGHT OUTER?
	| FULL OUTER?
	| INNER
	;

/** 实体名或关联路径，合成一个IDENT节点 */
entityName
	: qualifiedName -> IDENT[$qualifiedName.start, $qualifiedName.text]
	;

qualifiedName
	: IDENT (DOT pathIdent)*
	;

whereClause
	: w=WHERE logicalExpression -> ^(WHERECLAUSE[$w, "WHERECLAUSE"] logicalExpression)
	;

groupByClause
	: g=GROUP BY expression (COMMA expression)* havingClause?
		-> ^(GROUPCLAUSE[$g, "GROUPCLAUSE"] expression+ havingClause?)
	;

havingClause
	: HAVING^ logicalExpression
	;

orderByClause
	: o=ORDER BY orderItem (COMMA orderItem)* -> ^(ORDERCLAUSE[$o, "ORDERCLAUSE"] orderItem+)
	;

orderItem
	: expression (ASC | DESC)? -> ^(ORDERITEM expression ASC? DESC?)
	;

updateStatement
	: u=UPDATE VERSIONED? fromRange setClause whereClause?
		-> ^(UPDATESTATEMENT ^($u fromRange) setClause whereClause?)
	;

setClause
	: SET^ assignment (COMMA! assignment)*
	;

assignment
	: fieldRef EQ^ expression
	;

deleteStatement
	: d=DELETE FROM? fromRange whereClause?
		-> ^(DELETECLAUSE ^(FROMCLAUSE[$d, "FROMCLAUSE"] fromRange) whereClause?)
	;

insertStatement
	: i=INSERT INTO entityName l=LPAREN fieldRef (COMMA fieldRef)* r=RPAREN queryRule
		-> ^(INSERTCLAUSE ^(INTO[$i, "into"] entityName ^(INSERTFIELDS[$l, "INSERTFIELDS"] fieldRef+ $r)) queryRule)
	;

logicalExpression
	: orExpression
	;

orExpression
	: andExpression (OR^ andExpression)*
	;

andExpression
	: negatedExpression (AND^ negatedExpression)*
	;

negatedExpression
	: NOT^ negatedExpression
	| relationalExpression
	;

relationalExpression
	: expression
		( (EQ | NE | LT | GT | LE | GE)^ expression
		| IS^ NOT? NULL
		| NOT? ( IN^ inList
			| LIKE^ expression (ESCAPE expression)?
			| BETWEEN^ expression AND! expression
			)
		)?
	;

inList
	: (LPAREN (SELECT | FROM)) => subQuery
	| l=LPAREN expression (COMMA expression)* RPAREN -> ^(IN_LIST[$l, "IN_LIST"] expression+)
	| parameter
	;

expression
	: additiveExpression (CONCAT^ additiveExpression)*
	;

additiveExpression
	: multiplyExpression ((PLUS | MINUS)^ multiplyExpression)*
	;

multiplyExpression
	: unaryExpression ((STAR | DIV)^ unaryExpression)*
	;

unaryExpression
	: m=MINUS unaryExpression -> ^(UNARY_MINUS[$m] unaryExpression)
	| p=PLUS unaryExpression -> ^(UNARY_PLUS[$p] unaryExpression)
	| caseExpression
	| (ALL | ANY | SOME | EXISTS)^ subQuery
	| primaryExpression
	;

caseExpression
	: CASE expression? whenClause+ elseClause? END -> ^(CASE expression? whenClause+ elseClause?)
	;

whenClause
	: WHEN^ logicalExpression THEN! expression
	;

elseClause
	: ELSE^ expression
	;

primaryExpression
	: (LPAREN (SELECT | FROM)) => subQuery
	| LPAREN! logicalExpression RPAREN!
	| constant
	| parameter
	| (IDENT LPAREN) => functionCall
	| fieldRef
	;

constant
	: NUMBER
	| QUOTED_STRING
	| NULL
	| TRUE
	| FALSE
	;

parameter
	: COLON^ IDENT
	| PARAM
	;

functionCall
	: IDENT LPAREN functionArguments? RPAREN -> ^(METHODCALL IDENT functionArguments?)
	;

functionArguments
	: STAR
	| DISTINCT? functionArgument (COMMA! functionArgument)*
	;

/** cast(x as type)的类型名是IDENT，不是字段 */
functionArgument
	: expression (AS^ IDENT)?
	;

fieldRef
	: IDENT (DOT pathIdent)* -> ^(FIELDREF IDENT pathIdent*)
	;

/** 点号后的名称也可以是不会跟在路径之后的关键字（其它关键字在点号后表示路径未写完，如代码提示时的"c. from"） */
pathIdent
	: IDENT
	| keyword -> IDENT[$keyword.start]
	;

keyword
	: ALL | ANY | BY | CASE | DELETE | DISTINCT | EXISTS | FALSE | FETCH | INSERT | INTO | NEW | NULL | OUTER
	| SELECT | SOME | TRUE | UPDATE | VERSIONED
	;

ALL : 'all';
AND : 'and';
ANY : 'any';
AS : 'as';
ASC : 'asc';
BETWEEN : 'between';
BY : 'by';
CASE : 'case';
DELETE : 'delete';
DESC : 'desc';
DISTINCT : 'distinct';
ELSE : 'else';
END : 'end';
ESCAPE : 'escape';
EXISTS : 'exists';
FALSE : 'false';
FETCH : 'fetch';
FROM : 'from';
FULL : 'full';
GROUP : 'group';
HAVING : 'having';
IN : 'in';
INNER : 'inner';
INSERT : 'insert';
INTO : 'into';
IS : 'is';
JOIN : 'join';
LEFT : 'left';
LIKE : 'like';
NEW : 'new';
NOT : 'not';
NULL : 'null';
OR : 'or';
ORDER : 'order';
OUTER : 'outer';
RIGHT : 'right';
SELECT : 'select';
SET : 'set';
SOME : 'some';
THEN : 'then';
TRUE : 'true';
UPDATE : 'update';
VERSIONED : 'versioned';
WHEN : 'when';
WHERE : 'where';
WITH : 'with';

EQ : '=';
NE : '!=' | '<>' | '^=';
LT : '<';
GT : '>';
LE : '<=';
GE : '>=';
PLUS : '+';
MINUS : '-';
STAR : '*';
DIV : '/';
CONCAT : '||';
COMMA : ',';
DOT : '.';
LPAREN : '(';
RPAREN : ')';
COLON : ':';
PARAM : '?' ('0'..'9')*;

IDENT
	: ('a'..'z' | '_' | '$' | '\u0080'..'\ufffe') ('a'..'z' | '0'..'9' | '_' | '$' | '\u0080'..'\ufffe')*
	;

NUMBER
	: ('0'..'9')+ ('.' ('0'..'9')+)? ('l' | 'f' | 'd')?
	;

QUOTED_STRING
	: '\'' (~'\'' | '\'\'')* '\''
	;

WS
	: (' ' | '\t' | '\r' | '\n' | '\f')+ { $channel = HIDDEN; }
	;
