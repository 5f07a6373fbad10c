/*
 * Fills a given target folder with a named layer's binary output.
 */
package dravedor.designer.core;

import java.io.File;

/**
 * 层源码打包：层的类包、源码包、JavaDoc包及依赖库
 */
public interface LayerSourcePacker {
	void packLayerSource(String layerName, File targetPath);
}
