/*
 * Empty DravedorString subtype; all behaviour is inherited unchanged.
 */
package dravedor.erp.layers.sys.datatypes;

public class DataType_CustAccount extends dravedor.erp.gotmodel.datatype.DravedorString
{
}
