package dravedor.erp.framework.core;

/**
 * 按GOT实体生成、可在上层被继承覆盖的类的种类
 */
public enum LayerClassType {
	/** &lt;包前缀&gt;.layers.&lt;层&gt;.tables.X */
	Table,
	/** &lt;包前缀&gt;.layers.&lt;层&gt;.forms.X.Form_X */
	Form,
	/** &lt;包前缀&gt;.layers.&lt;层&gt;.reports.X.Report_X */
	Report,
	/** &lt;包前缀&gt;.layers.&lt;层&gt;.datatypes.DataType_X */
	DataType
}
