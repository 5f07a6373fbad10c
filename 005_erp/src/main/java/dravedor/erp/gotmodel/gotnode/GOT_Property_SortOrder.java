/*
 * Ascending or descending direction for one index item.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 索引项的排序方向，值为TableIndexItem的SortOrder属性
 */
public enum GOT_Property_SortOrder {
	ASC, DESC
}
