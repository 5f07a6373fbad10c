/*
 * Sample sys-layer table class: insert sets Blocked to false before calling the base insert,
 * delete only calls the base, and the @Util finder returns null.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.framework.core.Util;
import dravedor.erp.layers.sys.tables.base.BaseCustomer;

public class Customer extends BaseCustomer
{
	@Override
	public void insert() {
		setBlocked(false);
		super.insert();
	}

	@Override
	public void delete() {
		super.delete();
	}

	@Util
	public Customer findByAccount(String accountNum) {
		return null;
	}
}
