/*
 * Empty subtype of BaseCustomer; every field and method is inherited.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.layers.sys.tables.base.BaseCustomer;

public class Customer extends BaseCustomer
{
}
