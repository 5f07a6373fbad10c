/*
 * System-layer lifecycle hooks that only log: one reports no managed objects to register, one
 * reports the label and version from the layer definition, and one reports removal.
 */
package dravedor.erp.layers.sys.core;

import dravedor.erp.framework.logging.Logger;

/**
 * 系统层（sys）：层链的最下层，除框架本身外没有托管对象
 */
public class Layer extends dravedor.erp.framework.core.Layer {
	private static Logger log = Logger.getLogger(Layer.class);

	@Override
	public void registerObjects() {
		log.info(String.format("%s层没有需要注册的托管对象", getLayerName()));
	}

	@Override
	public void initialize() {
		log.info(String.format("%s层（%s，版本%s）初始化完成", getLayerName(), getLayerDefination().getLayerLabel(),
				getLayerDefination().getLayerVersion()));
	}

	@Override
	public void destroy() {
		log.info(String.format("%s层已销毁", getLayerName()));
	}
}
