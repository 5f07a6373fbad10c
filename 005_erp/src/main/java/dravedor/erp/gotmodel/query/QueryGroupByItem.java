/*
 * Serializable group-by entry holding only the name of the field to group on.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

public class QueryGroupByItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String fieldName;
}
