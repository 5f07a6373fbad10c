/*
 * Mutable holder for one layer that a solution depends on, with its namespace, layer name and
 * version. SolutionResolverImpl fills it from a layerDependencies element and stores a blank
 * namespace as an empty string.
 */
package dravedor.erp.framework.core.solution;

/**
 * 表示一个方案对其它层的依赖关系
 *
 */
public class SolutionLayerDependency {
    private String namespace;
    private String layerName;
    private String layerVersion;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public String getLayerVersion() {
        return layerVersion;
    }

    public void setLayerVersion(String layerVersion) {
        this.layerVersion = layerVersion;
    }
}
