/*
 * Builds the first-format extension definition as a dom4j document whose extension root holds
 * solutionName, version and the running framework version. It writes the document to the extension
 * config file in the given folder.
 */
package dravedor.designer.core.extension;

import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.extension.SolutionExtensionConstants;

import java.io.File;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 第一版方案扩展定义文件：&lt;扩展目录&gt;/Extension.xml，根元素extension，下有solutionName、version、frameworkVersion
 */
public class SolutionExtensionDefinerV1Impl implements SolutionExtensionDefiner {

	@Override
	public void defineSolutionExtension(File solutionExtensionRootDir, String solutionName, String version) {
		Element root = DocumentHelper.createElement("extension");
		root.addElement("solutionName").setText(solutionName);
		root.addElement("version").setText(version);
		// The framework version is taken from FrameworkVersion at definition time, not from the
		// caller.
		root.addElement("frameworkVersion").setText(FrameworkVersion.getInstance().getVersion());
		File file = new File(solutionExtensionRootDir, SolutionExtensionConstants.SOLUTION_EXTENSION_CONFIG_FILE);
		FileUtils.writeDocumentToFile(file, DocumentHelper.createDocument(root));
	}
}
