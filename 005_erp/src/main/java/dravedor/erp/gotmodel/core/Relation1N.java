package dravedor.erp.gotmodel.core;

/**
 * <p>描述：表之间的1对N关系：N表有字段引用以1表为主表的字符串数据类型</p>
 */
public class Relation1N {

	/**
	 * 主表（1端）名称
	 */
	public String name;

	/**
	 * 主表（1端）标题
	 */
	public String label;

	/**
	 * 引用表（N端）名称
	 */
	public String Nname;

	/**
	 * 引用表（N端）标题
	 */
	public String Nlabel;
}
