/*
 * Sort directions for order-by entries; QueryOrderByItem defaults to ASC.
 */
package dravedor.erp.gotmodel.query;

public enum QueryOrderByType {
	ASC, DESC
}
