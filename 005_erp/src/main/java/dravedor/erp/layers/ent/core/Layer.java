package dravedor.erp.layers.ent.core;

/**
 * 企业层（ent）：方案层之下的最上层，示例中没有自己的托管对象
 */
public class Layer extends dravedor.erp.layers.sys.core.Layer {
}
