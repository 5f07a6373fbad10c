/*
 * Builds the plugin definition as a dom4j document whose plugin root holds name, solutionName,
 * label and the running framework version. It writes the document to ApplicationPlugin.xml in the
 * given folder.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.framework.core.FrameworkVersion;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 方案插件定义文件：&lt;插件目录&gt;/ApplicationPlugin.xml，根元素plugin，下有name、solutionName、label、frameworkVersion
 */
public class SolutionPluginDefinerImpl implements SolutionPluginDefiner {

	@Override
	public void defineSolutionPlugin(File solutionPluginRootDir, String solutionName, String solutionPluginName, String solutionPluginLabel) {
		Element root = DocumentHelper.createElement("plugin");
		root.addElement("name").setText(solutionPluginName);
		root.addElement("solutionName").setText(solutionName);
		// A null label is written as an empty element, since defaultString turns null into an
		// empty string.
		root.addElement("label").setText(StringUtils.defaultString(solutionPluginLabel));
		root.addElement("frameworkVersion").setText(FrameworkVersion.getInstance().getVersion());
		File file = new File(solutionPluginRootDir, "ApplicationPlugin.xml");
		FileUtils.writeDocumentToFile(file, DocumentHelper.createDocument(root));
	}
}
