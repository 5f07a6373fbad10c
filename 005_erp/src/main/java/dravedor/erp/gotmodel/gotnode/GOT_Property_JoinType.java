/*
 * Four join modes linking a form data source to another source.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 连接数据源与其JoinSource的连接方式，值为FormDataSource的JoinType属性
 */
public enum GOT_Property_JoinType {
	InnerJoin, LeftJoin, ExistJoin, NotExistJoin
}
