/*
 * Builds and holds the running system's layer instances, and drives their lifecycle. On first use
 * it builds an ordered list from the layer definition chain, with index 0 the topmost layer and
 * the last index the root. Layers can be looked up by name, by the package of a class, or as the
 * current (top) or root layer. Registration and initialization walk the chain bottom-up by each
 * layer's upper-layer name, and destruction walks it top-down by lower-layer names. The "app",
 * "plg" and "ext" solution layers can also be added later at the front of the list, each set up on
 * its own.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionLayer;
import dravedor.erp.framework.core.plugin.SolutionPluginLayer;
import dravedor.erp.framework.core.solution.SolutionLayer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class LayerManagerImpl implements LayerManager {
	
	/**
	 * Keyed on the LayerManager interface rather than this implementation class.
	 */
	private static Logger log = Logger.getLogger(LayerManager.class);
	
	/**
	 * Null until loadLayers runs; it is filled by inserting at the front, so its order is top to
	 * root.
	 */
	private List<Layer> layers;
	
	@Override
	public synchronized Layer getLayer(String layerName) {
		// Lazy load on first call; the other synchronized methods repeat this check before
		// touching the list.
		if(layers == null) {
			loadLayers();
		}
		// Linear search by exact name; the first match wins. When nothing matches it throws, and
		// the init methods below treat that exception as "not present".
		for(Layer layer : layers) {
			if(layer.getLayerName().equals(layerName)) {
				return layer;
			}
		}
		throw new ERPException(ERPExceptionType.WARN, 
				String.format("在系统中找不到名称为%s的层！", layerName));
	}

	@Override
	public synchronized Layer getOwnedLayer(Class<?> gotClass) {
		if(layers == null) {
			loadLayers();
		}
		// The layer name is the package segment directly after ".layers."
		String fullName = gotClass.getName();
		// Example: for "dravedor.erp.layers.base.core.Foo", startIndex points just past
		// ".layers.", endIndex stops at the next dot, and the result is "base".
		int startIndex = fullName.indexOf(".layers.") + ".layers.".length();
		int endIndex = startIndex + fullName.substring(startIndex).indexOf(".");
		String layerName = fullName.substring(startIndex, endIndex);
		return getLayer(layerName);
	}

	@Override
	public synchronized Layer getCurrentLayer() {
		if(layers == null) {
			loadLayers();
		}
		// A solution layer added later is inserted at index 0, so it becomes the current layer.
		return layers.get(0);
	}

	@Override
	public synchronized Layer getRootLayer() {
		if(layers == null) {
			loadLayers();
		}
		return layers.get(layers.size() - 1);
	}
	
	@Override
	public synchronized void registerObjects() {
		if(layers == null) {
			loadLayers();
		}
		// Follows upper-layer names from the definitions rather than list order; getLayer throws
		// if a named upper layer has no loaded instance.
		Layer currentLayer = getRootLayer();
		log.info("从下至上依次注册层中的托管对象");
		while(currentLayer != null) {
			log.info(String.format("注册%s层中的托管对象", currentLayer.getLayerName()));
			currentLayer.registerObjects();
			String upperLayerName = currentLayer.getUpperLayer();
			// This sentinel name marks the end of the chain.
			if(upperLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}
			currentLayer = getLayer(upperLayerName);
		}
	}

	@Override
	public synchronized void initLayers() {
		if(layers == null) {
			loadLayers();
		}
		Layer currentLayer = getRootLayer();
		log.info("从下至上依次初始化各层");
		while(currentLayer != null) {
			log.info(String.format("初始化%s层", currentLayer.getLayerName()));
			// Runs in the same bottom-up order as registerObjects.
			currentLayer.initialize();
			String upperLayerName = currentLayer.getUpperLayer();
			if(upperLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}
			currentLayer = getLayer(upperLayerName);
		}
	}

	@Override
	public void initSolutionLayer() {
		Layer existingLayer = null;
		// getLayer also loads the list if needed, so layers is non-null by the time of the insert
		// below.
		try {
			existingLayer = getLayer("app");
		} catch(ERPException e) {}
		// A non-null result means an "app" instance already exists, so a second one is refused.
		if(existingLayer != null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无法构建方案层%s实例，%s层实例在当前运行时环境已经存在", 
					"app", "app"));
		}
		
		LayerDefinationManager layerDefinationManager = 
				ObjectContainer.getInstance(LayerDefinationManager.class);
		// The layer must also be declared in the definition chain before an instance is built for
		// it.
		if(!layerDefinationManager.layerExists("app")) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("无法构建方案层%s实例，%s层在当前运行时环境层链中不存在", 
							"app", "app"));
		}
		
		Layer solutionLayer = new SolutionLayer();
		LayerDefination solutionLayerDefination = 
				ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("app");
		solutionLayer.setLayerDefination(solutionLayerDefination);
		// Inserted at the front so it becomes the current layer and is the first one destroyed.
		layers.add(0, solutionLayer);
		
		LayerClassLoader solutionLayerClassLoader =
				ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
		// Lookups made during register and initialize go through this layer's loader. The thread
		// keeps this context loader after the method returns.
		Thread.currentThread().setContextClassLoader(solutionLayerClassLoader);
		// Only this new layer is registered and initialized; the layers already loaded are not
		// touched.
		solutionLayer.registerObjects();
		solutionLayer.initialize();
	}

	@Override
	public void initSolutionPluginLayer() {
		Layer solutionPluginLayer = null;
		// Same pattern as initSolutionLayer, for the "plg" layer.
		try {
			solutionPluginLayer = getLayer("plg");
		} catch(ERPException e) {}
		if(solutionPluginLayer != null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无法构建方案插件层%s实例，%s层实例在当前运行时环境已经存在", 
					"plg", "plg"));
		}
		
		LayerDefinationManager layerDefinationManager = 
				ObjectContainer.getInstance(LayerDefinationManager.class);
		if(!layerDefinationManager.layerExists("plg")) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("无法构建方案插件层%s实例，%s层定义在当前运行时环境层链中不存在", 
							"plg", "plg"));
		}
		
		solutionPluginLayer = new SolutionPluginLayer();
		LayerDefination solutionPluginLayerDefination = 
				ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("plg");
		solutionPluginLayer.setLayerDefination(solutionPluginLayerDefination);
		// Placed at index 0, above whatever was added before it.
		layers.add(0, solutionPluginLayer);
		
		LayerClassLoader solutionPluginLayerClassLoader =
				ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("plg");
		Thread.currentThread().setContextClassLoader(solutionPluginLayerClassLoader);
		solutionPluginLayer.registerObjects();
		solutionPluginLayer.initialize();
	}

	@Override
	public void initSolutionExntensionLayer() {
		Layer existingLayer = null;
		// Same pattern again, for the "ext" layer.
		try {
			existingLayer = getLayer("ext");
		} catch(ERPException e) {}
		if(existingLayer != null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无法构建方案扩展层%s实例，%s层实例在当前运行时环境已经存在", 
					"ext", "ext"));
		}
		
		LayerDefinationManager layerDefinationManager = 
				ObjectContainer.getInstance(LayerDefinationManager.class);
		if(!layerDefinationManager.layerExists("ext")) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("无法构建方案扩展层%s实例，%s层在当前运行时环境层链中不存在", 
							"ext", "ext"));
		}
		
		Layer solutionExtensionLayer = new SolutionExtensionLayer();
		LayerDefination solutionExtensionLayerDefination = 
				ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("ext");
		solutionExtensionLayer.setLayerDefination(solutionExtensionLayerDefination);
		// Whichever solution layer is added last ends up at index 0.
		layers.add(0, solutionExtensionLayer);
		
		LayerClassLoader extensionLayerClassLoader =
				ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext");
		Thread.currentThread().setContextClassLoader(extensionLayerClassLoader);
		solutionExtensionLayer.registerObjects();
		solutionExtensionLayer.initialize();
	}

	@Override
	public synchronized void destroyLayers() {
		if(layers == null) {
			loadLayers();
		}
		// Top-down, the reverse of initLayers, following each layer's lower-layer name.
		Layer currentLayer = getCurrentLayer();
		log.info("从上至下依次销毁各层");
		while(currentLayer != null) {
			log.info(String.format("销毁%s层", currentLayer.getLayerName()));
			currentLayer.destroy();
			String lowerLayerName = currentLayer.getLowerLayer();
			// The same sentinel ends the downward walk.
			if(lowerLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}
			currentLayer = getLayer(lowerLayerName);
		}
	}

	// Walks the layer chain from the root upward; each layer is inserted at the front,
	// so index 0 ends up as the topmost layer and the last index is the root.
	private void loadLayers() {
		try {
			// The list is assigned before any layer is built. If a later step throws, a partly
			// filled list stays in place, and later calls do not reload it.
			layers = new ArrayList<Layer>();
			LayerDefinationManager layerDefinationManager = 
					ObjectContainer.getInstance(LayerDefinationManager.class); 
			LayerDefination currentLayerDefination = layerDefinationManager.getRootLayer();
			while(currentLayerDefination != null) {
				String layerName = currentLayerDefination.getLayerName();
				// "app", "plg" and "ext" use fixed classes. Any other name is loaded through that
				// layer's own class loader from a name pattern, e.g. "base" gives
				// dravedor.erp.layers.base.core.Layer, built with its no-argument constructor.
				if(layerName.equals("app")) {
					Layer solutionLayer = new SolutionLayer();
					solutionLayer.setLayerDefination(currentLayerDefination);
					layers.add(0, solutionLayer);
				} else if(layerName.equals("plg")) {
					Layer solutionPluginLayer = new SolutionPluginLayer();
					solutionPluginLayer.setLayerDefination(currentLayerDefination);
					layers.add(0, solutionPluginLayer);
				} else if(layerName.equals("ext")) {
					Layer solutionExtensionLayer = new SolutionExtensionLayer();
					solutionExtensionLayer.setLayerDefination(currentLayerDefination);
					layers.add(0, solutionExtensionLayer);
				}else {
					String layerClass = String.format("dravedor.erp.layers.%s.core.Layer", layerName);
					LayerClassLoader classLoader =
							ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(layerName);
					Layer layer = (Layer) classLoader.loadClass(layerClass).newInstance();
					layer.setLayerDefination(currentLayerDefination);
					layers.add(0, layer);
				}
				// Moves up the definition chain until the sentinel.
				String upperLayerName = currentLayerDefination.getUpperLayer();
				if(upperLayerName.equals("Dravedor_ERP_No_More_Layer")) {
					break;
				}
				currentLayerDefination = layerDefinationManager.getLayer(upperLayerName);
			}
		} catch(Exception e) {
			// Any failure, including class loading or instantiation, is wrapped with the cause
			// kept.
			throw new ERPException("根据解析的层链加载实际的层实现类时出现错误", e);
		}
	}

}
