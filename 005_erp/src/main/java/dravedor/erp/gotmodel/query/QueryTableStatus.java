/*
 * The two states a query table can be in: Open or Closed.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询表状态，仅打开状态的查询表会生成查询语句
 */
public enum QueryTableStatus {
	Open, Closed
}
