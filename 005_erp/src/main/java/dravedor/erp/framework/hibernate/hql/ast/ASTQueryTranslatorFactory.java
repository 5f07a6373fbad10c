package dravedor.erp.framework.hibernate.hql.ast;

/**
 * 框架使用的HQL翻译器工厂（hibernate.query.factory_class），基于Hibernate的AST翻译器。
 * 数据区会话工厂运行时增删表映射后会重建查询计划缓存，由本工厂为新映射重新翻译HQL
 */
public class ASTQueryTranslatorFactory extends org.hibernate.hql.ast.ASTQueryTranslatorFactory {
}
