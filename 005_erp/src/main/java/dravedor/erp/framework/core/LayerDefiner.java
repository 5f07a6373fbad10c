package dravedor.erp.framework.core;

/**
 * 层级定义使用的接口
 */
public interface LayerDefiner
{
    /**
     * 定义层级，设置层级的名称，版本，标签以及是否支持框架级层级特性。
     *
     * @param layerName the layer name
     * @param layerLabel the layer label
     * @param layerVersion the layer version
     * @param enableSpec the enable spec
     * @deprecated the layer namespace should be set.
     */
    @Deprecated
	public void defineLayer(String layerName, String layerLabel, String layerVersion, boolean enableSpec);
    
    /**
     * 定义层级，设置层级的命名空间，名称，标签，版本以及是否支持框架级层级特性。
     * 
     * @param layerDir
     * @param layerNamespace
     * @param layerName
     * @param layerLabel
     * @param layerVersion
     * @param lowerLayer
     * @param lowerLayerVersion
     * @param enableSpec
     */
    public void defineLayer(String layerDir, String layerNamespace, String layerName, String layerLabel, String layerVersion, String lowerLayer,
			String lowerLayerVersion, boolean enableSpec);
}
