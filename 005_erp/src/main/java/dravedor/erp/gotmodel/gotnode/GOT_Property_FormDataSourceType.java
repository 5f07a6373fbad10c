/*
 * Four kinds of data source a form definition can declare.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 表单数据源类型，值为FormDataSource的FormDataSourceType属性
 */
public enum GOT_Property_FormDataSourceType {
	Normal, Aggregate, Pivot, Temporary
}
