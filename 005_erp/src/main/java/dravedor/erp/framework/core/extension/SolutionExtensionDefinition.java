/*
 * Metadata for one solution's extension, filled in through package-private setters by code in this
 * package. From the model directory it lists the entity XML files under got/<entity type path> and
 * parses them into maps from the root id attribute to the document text. These maps are cached per
 * entity type only in Package deployment mode and are re-read from disk on every call otherwise.
 * It also derives the extension class name and loads that class through the "ext" layer class
 * loader for this solution.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.dom4j.Document;

/**
 * 方案扩展定义对象
 *
 */
public class SolutionExtensionDefinition {

	/**
	 * The solution name is the key for the solution lookup, the package prefix of the extension
	 * class, and the name of the app class loader.
	 */
	private String	solutionName;

	private String	version;

	/** 物理层ERP Framework版本号 */
	private String	frameworkVersion;

	private String	extensionDir;

	private String	extensionModelDir;

	private String	extensionBinaryDir;

	private SolutionExtensionDeploymentMode deploymentMode;

	/** 譬如<EntityType, Map<实体ID,实体内容>> */
	private Map<EntityType, Map<String, String>> entityTypeDocumentMap = new ConcurrentHashMap<>();

	public SolutionDefinition getSolutionDefinition() {
		// The solution is looked up in the container on each call rather than held here.
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getExtensionVersion() {
		return version;
	}

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	void setExtensionVersion(String version) {
		this.version = version;
	}

	void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	/**
	 * 方案扩展实现类名称
	 */
	public String getSolutionExtensionClass() {
		// For example, solutionName "a.b" gives "a.b.layers.ext.core.Extension".
		return String.format("%s.layers.%s.core.%s",
				solutionName,
				"ext",
				FilenameUtils.getBaseName(SolutionExtensionConstants.SOLUTION_EXTENSION_JAVA_FILE));
	}

	public String getSolutionExtensionDir() {
		return extensionDir;
	}

	void setSolutionExtensionDir(String dir) {
		this.extensionDir = dir;
	}

	public String getExtensionModelDir() {
		return extensionModelDir;
	}

	public File getExtensionResourceDir() {
		return new File(getExtensionModelDir(), "resource");
	}

	void setExtensionModelDir(String extensionModelDir) {
		this.extensionModelDir = extensionModelDir;
	}

	public String getExtensionBinaryDir() {
		return extensionBinaryDir;
	}

	void setExtensionBinaryDir(String extensionBinaryDir) {
		this.extensionBinaryDir = extensionBinaryDir;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setDeploymentMode(SolutionExtensionDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	/**
	 * 获取扩展实体类型下的一个扩展配置文件
	 *
	 * @param entityType 建模实体类型
	 * @param entityName 建模实体名称
	 * @return 配置文件File
	 */
	public File getEntityFile(EntityType entityType, String entityName) {
		// The directory is rescanned on each call. The result is null when no XML file has that
		// base name.
		return getEntityFiles(entityType).get(entityName);
	}

	/**
	 * 获取扩展模型下实体类型的扩展配置文件
	 *
	 * @param entityType 建模实体类型
	 * @return 方案定义实体类型下的配置文件列表
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		// GOT路径
		String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);
		List<File> entityFiles = new ArrayList<>();
		File gotDir = new File(getExtensionModelDir(), "got");
		// The listing does not recurse, because FalseFileFilter rejects every subdirectory, and it
		// keeps only names ending in "xml".
		entityFiles.addAll(FileUtils.listFiles(new File(gotDir, relativePath), new SuffixFileFilter("xml"), FalseFileFilter.FALSE));

		// 以去掉后缀的文件名为key
		Map<String, File> entityFileMap = new LinkedHashMap<>();
		for (File entityFile : entityFiles) {
			// The key is the name up to the last dot, so "Order.xml" becomes "Order". The
			// LinkedHashMap keeps the listing order.
			String entityName = entityFile.getName().substring(0, entityFile.getName().lastIndexOf("."));
			entityFileMap.put(entityName, entityFile);
		}
		// Callers get a read-only view.
		return Collections.unmodifiableMap(entityFileMap);
	}

	/**
	 * 获取方案下扩展实体类型对应的所有实体定义配置文档<实体ID,实体内容>
	 * @param entityType
	 * @return <实体ID,实体内容>
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		// Package打包模式不需要跟踪实体文件修改，直接从缓存取
		if (deploymentMode == SolutionExtensionDeploymentMode.Package) {
			// This is double-checked locking. The ConcurrentHashMap lets the unlocked get see a
			// fully built map, and the lock ensures each entity type is parsed only once. Once
			// cached, later edits to the files are not picked up in Package mode.
			if (entityTypeDocumentMap.get(entityType) == null) {
				synchronized (entityTypeDocumentMap) {
					if (entityTypeDocumentMap.get(entityType) == null) {
						// key按实体ID来；方案层按实体ID唯一；（框架层ID不唯一；包括方案层和应用层）
						Map<String, String> documentMap = new LinkedHashMap<>();
						getEntityFiles(entityType).values().forEach(entityFile -> {
							Document document = dravedor.erp.framework.util.FileUtils.readFileToDocument(entityFile);
							// The key is the root element's id attribute, not the file name. If
							// two files carry the same id, the file read later replaces the
							// earlier one.
							documentMap.put(document.getRootElement().attributeValue("id"), document.asXML());
						});
						entityTypeDocumentMap.put(entityType, documentMap);
					}
				}
			}
			return Collections.unmodifiableMap(entityTypeDocumentMap.get(entityType));
		}

		// 其他模式下不缓存，直接从文件中读取实体
		Map<String, String> entityDocumentMap = new HashMap<>();
		getEntityFiles(entityType).values().forEach(entityFile -> {
			Document document = dravedor.erp.framework.util.FileUtils.readFileToDocument(entityFile);
			// key按实体ID来；方案层按实体ID唯一；（框架层ID不唯一；包括方案层和应用层）
			entityDocumentMap.put(document.getRootElement().attributeValue("id"), document.asXML());
		});
		return Collections.unmodifiableMap(entityDocumentMap);
	}

	/**
	 * 加载方案扩展类
	 *
	 * @return 方案扩展类
	 */
	@SuppressWarnings("unchecked")
	public Class<SolutionExtension> loadSolutionExtensionClass() {
		// The "ext" layer loader must hold an app loader for this solution. If it does not,
		// requireNonNull throws a NullPointerException carrying the solution name.
		LayerClassLoader extensionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext");
		LayerAppClassLoader classLoader = extensionLayerClassLoader.getAppClassLoader(solutionName);
		Objects.requireNonNull(classLoader, String.format("%s方案扩展类加载为空", solutionName));
		try {
			return (Class<SolutionExtension>) classLoader.loadClass(getSolutionExtensionClass());
		} catch (ClassNotFoundException e) {
			// A missing class becomes an ERROR-type ERPException that names both the solution and
			// the class.
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("加载%s方案扩展类%s错误", solutionName, getSolutionExtensionClass()),
					e);
		}
	}

}
