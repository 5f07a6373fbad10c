/*
 * Writes a layer's Layer.xml from scratch. The deprecated overload looks the layer up in the
 * resolved chain, takes its directory, namespace and lower-layer details from there, and delegates
 * to the full overload, which builds the document and saves it.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 层定义文件&lt;层目录&gt;/Layer.xml：根元素layer，下有namespace、name、label、version、lowerLayer、lowerLayerVersion、
 * frameworkVersion（当前框架版本）、enableSpec
 */
public class LayerDefinerImpl implements LayerDefiner {

	@Override
	@Deprecated
	public void defineLayer(String layerName, String layerLabel, String layerVersion, boolean enableSpec) {
		// Only layers already in the resolved chain can be redefined this way; an unknown name
		// raises a WARN.
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		if (layer == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层链中不存在%s层", layerName));
		}
		// Label, version and enableSpec come from the caller; everything else comes from the
		// existing definition.
		defineLayer(layer.getLayerDir(), layer.getLayerNamespace(), layerName, layerLabel, layerVersion, layer.getLowerLayer(),
				layer.getLowerLayerVersion(), enableSpec);
	}

	@Override
	public void defineLayer(String layerDir, String layerNamespace, String layerName, String layerLabel, String layerVersion,
			String lowerLayer, String lowerLayerVersion, boolean enableSpec) {
		// The document is rebuilt rather than edited, so any element of an existing Layer.xml that
		// is not written here is lost on save.
		Element root = DocumentHelper.createElement("layer");
		// A null namespace, label or lower-layer version becomes empty text.
		root.addElement("namespace").setText(StringUtils.defaultString(layerNamespace));
		root.addElement("name").setText(layerName);
		root.addElement("label").setText(StringUtils.defaultString(layerLabel));
		// A blank version such as "  " falls back to LAYER_DEFAULT_VERSION. Only the version gets
		// this blank check.
		root.addElement("version").setText(StringUtils.defaultIfBlank(layerVersion, LayerConstants.LAYER_DEFAULT_VERSION));
		root.addElement("lowerLayer").setText(lowerLayer);
		root.addElement("lowerLayerVersion").setText(StringUtils.defaultString(lowerLayerVersion));
		// Always records the running framework's version, whatever the file held before.
		root.addElement("frameworkVersion").setText(FrameworkVersion.getInstance().getVersion());
		root.addElement("enableSpec").setText(Boolean.toString(enableSpec));
		File file = new File(layerDir, LayerConstants.LAYER_CONFIG_FILE);
		// saveDocument reports failure by returning false, which is turned into an ERROR
		// exception.
		if (!FileIOXML.saveDocument(file.getAbsolutePath(), DocumentHelper.createDocument(root))) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("输出%s层的定义文件错误：%s", layerName, file.getAbsolutePath()));
		}
	}
}
