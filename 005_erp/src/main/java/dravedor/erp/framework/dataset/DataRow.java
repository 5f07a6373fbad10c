/*
 * Empty marker interface implemented by GeneralDataRow and PartitionDataRow.
 */
package dravedor.erp.framework.dataset;

public interface DataRow {

}
