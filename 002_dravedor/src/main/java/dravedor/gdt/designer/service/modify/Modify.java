package dravedor.gdt.designer.service.modify;

import dravedor.gdt.designer.service.ProgressMonitor;

import org.dom4j.Element;

/**
 * 将选中的升级差异应用到GOT实体
 */
public interface Modify {

	/**
	 * @param entitysModify 同一类型实体的差异：子元素为实体（元素名为实体类型），其下为差异项Item
	 */
	void modify(Element entitysModify, ProgressMonitor monitor);
}
