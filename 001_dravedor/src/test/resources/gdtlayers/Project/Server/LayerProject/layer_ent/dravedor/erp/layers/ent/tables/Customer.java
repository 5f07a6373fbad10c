/*
 * Sample ent-layer Customer that overrides the sys-layer class so that blocked customers are not
 * deleted.
 */
package dravedor.erp.layers.ent.tables;

public class Customer extends dravedor.erp.layers.sys.tables.Customer
{
	@Override
	public void delete() {
		if (!getBlocked()) {
			super.delete();
		}
	}
}
