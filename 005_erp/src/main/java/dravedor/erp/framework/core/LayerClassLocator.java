package dravedor.erp.framework.core;

/**
 * 分层类定位器：找到GOT实体在最上层（实体的修改层）对应的类
 */
public interface LayerClassLocator {
	/**
	 * @param entityName GOT实体名称
	 * @return 实体修改层中的类
	 */
	Class<?> getLayerClass(LayerClassType classType, String entityName);

	/**
	 * @param className 任一层中的类的全名
	 * @return 上层覆盖该类的子类，未被覆盖时为该类本身
	 */
	Class<?> getLayerClass(String className);

	/**
	 * 清除已定位的类，GOT模型变化后调用
	 */
	void resetAll();
}
