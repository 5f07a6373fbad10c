/*
 * Writes a solution's Application.xml from the given id, name, label, version, management group
 * and dependency lists, and stamps it with the running framework version. An existing file is read
 * once beforehand so its desc text survives the rewrite; every other value comes from the
 * arguments.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.solution.SolutionGOTDependency;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 第一版方案定义文件：&lt;方案根目录&gt;/Application.xml，根元素solution，
 * 下有id、name、label、desc、version、frameworkVersion、mngGroup、layerDependencies、gotDependencies；
 * 重新定义已有方案时保留原有的描述
 */
public class SolutionDefinerV1Impl implements SolutionDefiner {

	@Override
	public void defineSolution(File solutionRootDir, String solutionId, String solutionName, String solutionLabel,
			String solutionVersion, String mngGroup, List<SolutionLayerDependency> layerDependencies,
			List<SolutionGOTDependency> gotDependencies) {
		File file = new File(solutionRootDir, "Application.xml");
		// Only desc is carried over. If the file exists but has no desc element, the value is null
		// and is written below as an empty desc; a new solution also gets an empty desc.
		String description = file.isFile() ? FileIOXML.loadDocument(file.getAbsolutePath()).getRootElement().elementText("desc") : null;

		Element root = DocumentHelper.createElement("solution");
		root.addElement("id").setText(solutionId);
		root.addElement("name").setText(solutionName);
		// Optional texts (label, desc, mngGroup, namespace and layer version) pass through
		// defaultString, so a null argument is written as an empty element.
		root.addElement("label").setText(StringUtils.defaultString(solutionLabel));
		root.addElement("desc").setText(StringUtils.defaultString(description));
		root.addElement("version").setText(solutionVersion);
		root.addElement("frameworkVersion").setText(FrameworkVersion.getInstance().getVersion());
		root.addElement("mngGroup").setText(StringUtils.defaultString(mngGroup));
		Element layersElement = root.addElement("layerDependencies");
		// Both dependency lists are iterated directly, so they must be non-null; an empty list
		// still writes its empty container element.
		for (SolutionLayerDependency dependency : layerDependencies) {
			Element element = layersElement.addElement("layerDependency");
			element.addElement("layer").setText(dependency.getLayerName());
			element.addElement("namespace").setText(StringUtils.defaultString(dependency.getNamespace()));
			element.addElement("version").setText(StringUtils.defaultString(dependency.getLayerVersion()));
		}
		Element gotsElement = root.addElement("gotDependencies");
		for (SolutionGOTDependency dependency : gotDependencies) {
			Element element = gotsElement.addElement("gotDependency");
			element.addElement("layer").setText(dependency.getLayer());
			// The GOT type is stored by its enum constant name.
			element.addElement("got-type").setText(dependency.getGOTType().name());
			element.addElement("got-id").setText(dependency.getGOTId());
			element.addElement("got-name").setText(dependency.getGOTName());
		}
		// The whole file is replaced by the newly built document.
		FileUtils.writeDocumentToFile(file, DocumentHelper.createDocument(root));
	}
}
