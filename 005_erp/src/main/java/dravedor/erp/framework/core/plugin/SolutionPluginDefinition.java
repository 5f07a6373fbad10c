/*
 * Holds the parsed definition of one solution plugin and reads the plugin's GOT entity XML files
 * from its model directory. The setters are package-private, so the values are filled in from
 * within this package and exposed through the getters. Every entity lookup resolves the directory
 * as pluginModelDir/got/<relative path of the entity type> and lists the xml files in it. In
 * Package mode, getEntityDocumentMap caches the id-to-XML map for each entity type in a concurrent
 * map on first request. In other modes it rereads the files on each call.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.dom4j.Document;

/**
 * 方案插件定义对象；插件的GOT目录下既有插件新增的实体，也有插件修改过的方案实体（与方案实体同文件名）
 */
public class SolutionPluginDefinition {
	private String name;

	private String solutionName;

	private String version;

	private String solutionVersion;

	/**
	 * Starts empty, and the getter hands out this same list, so layer dependencies are added to it
	 * in place.
	 */
	private List<SolutionLayerDependency> solutionPluginLayerDependencies = new ArrayList<>();

	private String pluginModelDir;

	private String pluginBinaryDir;

	private SolutionPluginDeploymentMode deploymentMode;

	/** Package部署模式下按实体类型缓存的&lt;实体ID,实体XML内容&gt; */
	private Map<EntityType, Map<String, String>> entityTypeDocumentMap = new ConcurrentHashMap<>();

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	/**
	 * @return 插件所属的方案名称
	 */
	public String getSolutionName() {
		return solutionName;
	}

	void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	/**
	 * @return 插件版本（定义文件中的version，未定义时为1.0）
	 */
	public String getVersion() {
		return version;
	}

	void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return 插件依赖的方案版本（定义文件中的solutionVersion，未定义时为1.0）
	 */
	public String getSolutionVersion() {
		return solutionVersion;
	}

	void setSolutionVersion(String solutionVersion) {
		this.solutionVersion = solutionVersion;
	}

	/**
	 * @return 插件对层的依赖（定义文件中的layerDependencies）
	 */
	public List<SolutionLayerDependency> getSolutionPluginLayerDependencies() {
		return solutionPluginLayerDependencies;
	}

	/**
	 * @return 插件所属的方案定义，方案不存在时返回null
	 */
	public SolutionDefinition getSolutionDefinition() {
		// Looks the solution up by name on every call, so the result follows the manager's current
		// registrations.
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
	}

	/**
	 * 方案插件实现类名称
	 */
	public String getSolutionPluginClass() {
		// For example, name "x.y" gives "x.y.layers.plg.core.ApplicationPlugin".
		return String.format("%s.layers.%s.core.%s", name, "plg", "ApplicationPlugin");
	}

	public String getPluginModelDir() {
		return pluginModelDir;
	}

	void setPluginModelDir(File pluginModelDir) {
		// Stores the absolute path, so Files later built from the string do not depend on the
		// working directory.
		this.pluginModelDir = pluginModelDir.getAbsolutePath();
	}

	public File getPluginResourceDir() {
		// The resource directory sits directly under the model directory, next to got.
		return new File(pluginModelDir, "resource");
	}

	public String getPluginBinaryDir() {
		return pluginBinaryDir;
	}

	void setPluginBinaryDir(File pluginBinaryDir) {
		this.pluginBinaryDir = pluginBinaryDir.getAbsolutePath();
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setDeploymentMode(SolutionPluginDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	/**
	 * @return 根元素id为entityId的实体文件，不存在时返回null
	 */
	public File getEntityFile(String entityId) {
		// Walks the entity types in stream order and parses each file to compare its root id, then
		// returns the first match. Types without a directory are skipped here because
		// listEntityXmlFiles would throw for them.
		for (EntityType entityType : EntityType.stream()) {
			if (!new File(new File(pluginModelDir, "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType)).isDirectory()) {
				continue;
			}
			for (File entityFile : listEntityXmlFiles(entityType)) {
				// entityId must be non-null. A root element without an id attribute gives null,
				// which never matches.
				if (entityId.equals(FileUtils.readFileToDocument(entityFile).getRootElement().attributeValue("id"))) {
					return entityFile;
				}
			}
		}
		return null;
	}

	/**
	 * @return 以去掉后缀的文件名为key的实体文件
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		Map<String, File> entityFileMap = new LinkedHashMap<>();
		for (File entityFile : listEntityXmlFiles(entityType)) {
			// The key is the file name up to its last dot, so "Order.xml" gives "Order". The map
			// keeps listing order.
			entityFileMap.put(entityFile.getName().substring(0, entityFile.getName().lastIndexOf(".")), entityFile);
		}
		return Collections.unmodifiableMap(entityFileMap);
	}

	/**
	 * @return &lt;实体ID,实体XML内容&gt;，Package部署模式下缓存，其它模式每次从文件读取
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		// computeIfAbsent on the ConcurrentHashMap stores each type's map at most once. Callers
		// get a read-only view of the cached map.
		if (deploymentMode == SolutionPluginDeploymentMode.Package) {
			return Collections.unmodifiableMap(entityTypeDocumentMap.computeIfAbsent(entityType, this::readEntityDocumentMap));
		}
		return Collections.unmodifiableMap(readEntityDocumentMap(entityType));
	}

	private Map<String, String> readEntityDocumentMap(EntityType entityType) {
		Map<String, String> documentMap = new LinkedHashMap<>();
		getEntityFiles(entityType).values().forEach(entityFile -> {
			Document document = FileUtils.readFileToDocument(entityFile);
			// Keyed by the root id attribute. If two files share an id, the file read later
			// replaces the earlier entry.
			documentMap.put(document.getRootElement().attributeValue("id"), document.asXML());
		});
		return documentMap;
	}

	public Collection<File> listEntityXmlFiles(EntityType entityType) {
		// Unlike getEntityFile, a missing type directory here is an error rather than being
		// skipped.
		File entityDir = new File(new File(pluginModelDir, "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType));
		if (!entityDir.isDirectory()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("方案插件【%s】【%s】类型实体目录不存在", name, entityType.name()));
		}
		// SuffixFileFilter("xml") accepts any name ending in "xml".
		return FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE);
	}
}
