/*
 * Ways a query table joins to its parent; QueryTable defaults to None.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询表与父表的连接方式
 */
public enum QueryRelationJoinMode {
	/** 无连接：根表，或与其他数据源组的关联由关联值给出 */
	None,
	InnerJoin,
	LeftJoin,
	ExistJoin,
	NotExistJoin
}
