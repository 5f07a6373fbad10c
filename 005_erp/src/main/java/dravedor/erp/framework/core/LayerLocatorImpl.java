package dravedor.erp.framework.core;

import java.io.File;

public class LayerLocatorImpl implements LayerLocator {

	public File getLayersRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "layers");
	}
}
