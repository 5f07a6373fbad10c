/*
 * Subclasses supply registerObjects, initialize and destroy. The three name accessors delegate to
 * the LayerDefination set through setLayerDefination, so they throw NullPointerException if called
 * before that setter.
 */
package dravedor.erp.framework.core;

/**
 * 层的实现基类：每个层在dravedor.erp.layers.&lt;层名&gt;.core.Layer中继承本类（须有无参构造方法），
 * 由{@link LayerManager}按层链从下至上注册托管对象、初始化，从上至下销毁
 */
public abstract class Layer {
	private LayerDefination layerDefination;

	public LayerDefination getLayerDefination() {
		return layerDefination;
	}

	public void setLayerDefination(LayerDefination layerDefination) {
		this.layerDefination = layerDefination;
	}

	public String getLayerName() {
		return layerDefination.getLayerName();
	}

	public String getLowerLayer() {
		return layerDefination.getLowerLayer();
	}

	public String getUpperLayer() {
		return layerDefination.getUpperLayer();
	}

	/**
	 * 向对象容器注册本层的托管对象
	 */
	public abstract void registerObjects();

	/**
	 * 初始化本层，在各层注册托管对象之后调用
	 */
	public abstract void initialize();

	/**
	 * 销毁本层
	 */
	public abstract void destroy();
}
