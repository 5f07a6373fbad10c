/*
 * Serializable link between a field of a query table and a field of its parent table, each side
 * given by table ID, field ID, field name and a fixed value.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.Serializable;

/**
 * 查询表与父表的关联项：<br>
 * 普通关联（fieldName与relatedFieldName均不为空）：本表字段=父表字段，父表不在查询中时取relatedFieldValue；<br>
 * 固定值（relatedFieldName为空）：本表字段=fieldValue；<br>
 * 父表固定值（fieldName为空）：父表字段=relatedFieldValue
 */
public class QueryRelationItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;
	public String fieldId;
	public String fieldName;
	public DravedorDataType fieldType;
	public String fieldValue;
	public String relatedTableId;
	public String relatedFieldId;
	public String relatedFieldName;
	public String relatedFieldValue;
}
