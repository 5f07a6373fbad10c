/*
 * Serializable order-by entry naming a field by table ID, field ID and name, with its data type
 * and sort direction, which is ascending unless changed.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.Serializable;

public class QueryOrderByItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;
	public String fieldId;
	public String fieldName;
	public DravedorDataType fieldType;
	public QueryOrderByType orderBy = QueryOrderByType.ASC;
}
