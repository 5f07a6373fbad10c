package dravedor.erp.framework.core;

/**
 * 框架层级定义的管理
 */
public interface LayerDefinationManager {
	/**
	 * 当前运行时环境所在的层级
	 */
	LayerDefination getCurrentLayer();
}
