/*
 * Computes file locations for layers: deployed layers under the environment base directory, server
 * and client sources under the root directory, and model and binary folders from each layer's
 * definition. Methods that need a definition fail with an ERPException for names outside the
 * chain. The plain source-path methods accept any name.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

public class LayerLocatorImpl implements LayerLocator {

	public File getLayersRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "layers");
	}

	public File getLayersSourceRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Project/Server/LayerProject");
	}

	public File getLayerGOTDir(String layerName) {
		return new File(getLayer(layerName).getLayerModelDir(), "got");
	}

	public File getLayerSourceRootDir(String layerName) {
		// For layer abc, the server source root is Project/Server/LayerProject/layer_abc under the
		// root directory.
		return new File(getLayersSourceRoot(), "layer_" + layerName);
	}

	public File getLayerSourceDir(String layerName) {
		return new File(getLayerSourceRootDir(layerName), getLayerPackagePath(layerName));
	}

	public File getLayerClientSourceRootDir(String layerName) {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				"Project/Client/LayerProject/src/layer_" + layerName);
	}

	public File getLayerClientSourceDir(String layerName) {
		return new File(getLayerClientSourceRootDir(layerName), getLayerPackagePath(layerName));
	}

	public File getLayerClassesDir(String layerName) {
		return new File(getLayer(layerName).getLayerBinaryDir(), "classes");
	}

	public File getLayerLibDir(String layerName) {
		return new File(getLayer(layerName).getLayerBinaryDir(), "lib");
	}

	private String getLayerPackagePath(String layerName) {
		// The standard package prefix plus the layer name becomes a relative directory path, using
		// the platform separator.
		return (LayerConstants.DRAVEDOR_STANDARD_LAYER_JAVA_PACKAGE_PREFIX + layerName).replace('.', File.separatorChar);
	}

	private LayerDefination getLayer(String layerName) {
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		if (layer == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("层链中不存在%s层", layerName));
		}
		return layer;
	}
}
