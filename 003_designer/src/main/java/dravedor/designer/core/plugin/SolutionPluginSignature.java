package dravedor.designer.core.plugin;

import dravedor.designer.core.solution.SolutionSignature;

/**
 * 方案插件包签名：与方案包的签名方式相同
 */
public interface SolutionPluginSignature extends SolutionSignature {
}
