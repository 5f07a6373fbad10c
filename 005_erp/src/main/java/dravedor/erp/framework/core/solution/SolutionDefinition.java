/*
 * Holds one solution's descriptive metadata and directories, finds its entity XML files under the
 * model directory, and turns them into maps from entity id to XML text. listEntityXmlFiles feeds
 * getEntityFiles, which feeds getEntityDocumentMap; in Package mode that map is built once per
 * entity type and cached. mergeSolutionPluginIncrement takes such an id-to-XML map and a plugin
 * definition, parses each matching solution entity, dispatches by entity type to a per-type merge,
 * and writes the changed XML back into the map. The per-type merges copy "plg"-created nodes into
 * the solution document at positions found by getBeastInsertIndex and copy changed Visible values.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_MenuItemSource;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.dom4j.Document;
import org.dom4j.Element;

public class SolutionDefinition {
	private static Logger log = Logger.getLogger(SolutionDefinition.class);
	
	private String id;
	
	private String name;
	
	private String label;
	
	private String description;
	
	private String version;
	
	private String frameworkVersion;
	
	/**
	 * Created in the constructor and handed out by reference from the getter, so callers that add
	 * to the returned list change this definition.
	 */
	private List<SolutionLayerDependency> layerDependencies;
	
	private List<SolutionGOTDependency> gotDependencies;
	
	private SolutionDeploymentMode deploymentMode;
	
	/**
	 * The three directories are stored as absolute path strings taken from the File passed to
	 * their setters.
	 */
	private String solutionDir;
	
	private String solutionModelDir;
	
	private String solutionBinaryDir;
	
	/**
	 * Per entity type, a map from entity id to full document XML; filled lazily by
	 * getEntityDocumentMap and only in Package mode.
	 */
	private Map<EntityType, Map<String, String>> entityTypeDocumentMap = new ConcurrentHashMap<>();
	
	public SolutionDefinition() {
		layerDependencies = new ArrayList<>();
		gotDependencies = new ArrayList<>();
	}
	
	public String getSolutionId() {
		return id;
	}
	
	void setSolutionId(String id) {
		this.id = id;
	}
	
	public String getSolutionName() {
		return name;
	}

	void setSolutionName(String name) {
		this.name = name;
	}
	
	public String getSolutionLabel() {
		return label;
	}
	
	void setSolutionLabel(String label) {
		this.label = label;
	}
	
	public String getSolutionDescription() {
		return description;
	}
	
	void setSolutionDescription(String description) {
		this.description = description;
	}
	
	public String getSolutionVersion() {
		return version;
	}
	
	void setSolutionVersion(String version) {
		this.version = version;
	}
	
	public String getFrameworkVersion() {
		return frameworkVersion;
	}
	
	void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setSolutionDeploymentMode(SolutionDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}
	
	/**
	 * Builds the class name from the solution name; for a name "demo" the result is
	 * "demo.layers.app.core.Application", since getBaseName drops the ".java" extension.
	 */
	public String getSolutionClass() {
		String solutionClassFullName = String.format("%s.layers.%s.core.%s", 
				this.name,
				"app",
				FilenameUtils.getBaseName("Application.java"));
		return solutionClassFullName;
	}
	
	public String getSolutionDir() {
		return solutionDir;
	}

	void setSolutionDir(File solutionDir) {
		this.solutionDir = solutionDir.getAbsolutePath();
	}
	
	public String getSolutionModelDir() {
		return solutionModelDir;
	}

	void setSolutionModelDir(File solutionModelDir) {
		this.solutionModelDir = solutionModelDir.getAbsolutePath();
	}
	
	/**
	 * With no model directory set, the parent is null and java.io.File resolves to a plain
	 * relative "resource" path.
	 */
	public File getSolutionResourceDir() {
		return new File(getSolutionModelDir(), "resource");
	}
	
	public String getSolutionBinaryDir() {
		return solutionBinaryDir;
	}

	void setSolutionBianryDir(File solutionBinaryDir) {
		this.solutionBinaryDir = solutionBinaryDir.getAbsolutePath();
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public List<SolutionLayerDependency> getLayerDependencies() {
		return layerDependencies;
	}
	
	public List<SolutionGOTDependency> getGOTDependencies() {
		return gotDependencies;
	}
	
	/**
	 * Rebuilds the whole file map by listing the directory on every call; yields null when no file
	 * has that base name.
	 */
	public File getEntityFile(EntityType entityType, String entityName) {
		return getEntityFiles(entityType).get(entityName);
	}
	
	/**
	 * Keys are file names with the text from the last dot removed, so "demoOrder.xml" becomes
	 * "demoOrder"; LinkedHashMap keeps the listing order and the result is read-only.
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		Collection<File> entityFiles = listEntityXmlFiles(entityType);
		Map<String, File> entityFileMap = new LinkedHashMap<>();
		
		for (File entityFile : entityFiles) {
			String entityName = entityFile.getName()
					.substring(0, entityFile.getName().lastIndexOf("."));
			entityFileMap.put(entityName, entityFile);
		}
		
		return Collections.unmodifiableMap(entityFileMap);
	}
	
	/**
	 * Keys come from each root element's "id" attribute, not from file names, so two files with
	 * the same id leave only the later one and a root without an id gives a null key. In Package
	 * mode the map is built once per type behind a double-checked lock and later calls see the
	 * cached content. In every other mode all files are parsed again on each call.
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		if (this.deploymentMode == SolutionDeploymentMode.Package) {
			if (entityTypeDocumentMap.get(entityType) == null) {
				synchronized (entityTypeDocumentMap) {
					// Checked again inside the lock so a thread that waited while another built
					// the map does not parse the files a second time.
					if (entityTypeDocumentMap.get(entityType) == null) {
						Map<String, String> documentMap = new LinkedHashMap<>();
						getEntityFiles(entityType).values().forEach(entityFile -> {
							Document document = FileUtils.readFileToDocument(entityFile);
							documentMap.put(
									document.getRootElement().attributeValue("id"), 
									document.asXML());
						});
						
						// Published only after it is fully filled, so readers that skip the lock
						// never see a partial map.
						entityTypeDocumentMap.put(entityType, documentMap);
					}
				}
			}
			
			// The read-only view is backed by the cached map itself.
			return Collections.unmodifiableMap(entityTypeDocumentMap.get(entityType));
		}
		else {
			Map<String, String> entityDocumentMap = new HashMap<>();
			getEntityFiles(entityType).values().forEach(entityFile -> {
				Document document = FileUtils.readFileToDocument(entityFile);
				entityDocumentMap.put(
						document.getRootElement().attributeValue("id"), 
						document.asXML());
			});
			
			return Collections.unmodifiableMap(entityDocumentMap);
		}
	}
	
	/**
	 * The directory is model dir/got/<type-relative path>; a missing directory raises ERPException
	 * naming the solution and type. FalseFileFilter for directories makes the listing
	 * non-recursive. Only file names that start with the solution name and end with "xml" are
	 * returned.
	 */
	public Collection<File> listEntityXmlFiles(EntityType entityType) {
		File entityDir = new File(new File(getSolutionModelDir(), 
				"got"),
				GOTDom4jUtils.getEntityTypeRelativePath(entityType));
		if (!(entityDir.exists() && entityDir.isDirectory())) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("方案【%s】【%s】类型实体目录不存在", 
							getSolutionName(),
							entityType.name()));
		}
		
		return org.apache.commons.io.FileUtils.listFiles(
				entityDir, 
				new AndFileFilter(new PrefixFileFilter(name), new SuffixFileFilter("xml")),
				FalseFileFilter.FALSE);
	}
	
	/**
	 * Mutates solutionEntityDocumentMap in place, so the caller must pass a modifiable map; the
	 * read-only map from getEntityDocumentMap would reject the put at the end. Does nothing
	 * outside Package mode and handles only Table, Form, MenuItem and Menu entities.
	 */
	public void mergeSolutionPluginIncrement(Map<String, String> solutionEntityDocumentMap, 
			SolutionPluginDefinition solutionPluginDefinition) {
		if (this.deploymentMode != SolutionDeploymentMode.Package) {
			return;
		}
		
		EntityType.stream().forEach(entityType -> {
			if (!(entityType == EntityType.Table || 
					entityType == EntityType.Form || 
					entityType == EntityType.MenuItem || 
					entityType == EntityType.Menu)) {
				return;
			}
			
			Collection<File> pluginEntityXmlFiles = solutionPluginDefinition.listEntityXmlFiles(entityType)
				.stream().filter(entityFile -> {
					Element entity = FileUtils.readFileToDocument(entityFile).getRootElement();
					// The "" default makes a root without an id drop out here instead of failing
					// on contains.
					if (!entity.attributeValue("id", "").contains(".")) return false;
					
					String entityIdValue = entity.attributeValue("id");
					if (entityIdValue.substring(0, entityIdValue.lastIndexOf("."))
							.equals(this.name)) return true;
					
					return false;
				}).collect(Collectors.toList());
			
			for (File pluginEntityXmlFile : pluginEntityXmlFiles) {
				// Each kept file is parsed a second time here, because the filter only returned
				// File objects.
				Element pluginEntityElement = FileUtils.readFileToDocument(pluginEntityXmlFile).getRootElement();
				if (!"plg".equals(pluginEntityElement.attributeValue("modifiedLayer")))
					continue;
				
				String entityId = pluginEntityElement.attributeValue("id");
				// Plugin entities with no base entity in the solution map are skipped; this merge
				// adds nothing new at entity level.
				if (!solutionEntityDocumentMap.containsKey(entityId))
					continue;
				
				// Parses a fresh document from the stored XML; all edits land on this document and
				// take effect only when it is serialised back below.
				Document document = FileUtils.parseStringToDocument(solutionEntityDocumentMap.get(entityId));
				Element solutionEntityElement = document.getRootElement();
				
				// The solution entity must already be marked "app" or "plg" in modifiedLayer; any
				// other value, or none, leaves it untouched.
				if ((!"app".equals(solutionEntityElement.attributeValue("modifiedLayer"))) && 
						(!"plg".equals(solutionEntityElement.attributeValue("modifiedLayer"))))
					continue;
				
				if (!entityId.substring(0, entityId.lastIndexOf("."))
							.equals(this.name))
					continue;
				
				// Marked before dispatch, so the stored XML carries the "plg" marker even when the
				// type-specific merge changes nothing.
				solutionEntityElement.addAttribute("modifiedLayer", "plg");
				
				if (entityType == EntityType.Table) {
					mergeIncrementTableEntity(solutionPluginDefinition, solutionEntityElement, pluginEntityElement);
				}
				else if (entityType == EntityType.Form) {
					mergeIncrementFormEntity(solutionPluginDefinition, solutionEntityElement, pluginEntityElement);
				}
				else if (entityType == EntityType.MenuItem) {
					mergeIncrementMenuItemEntity(solutionPluginDefinition, solutionEntityElement, pluginEntityElement);
				}
				else if (entityType == EntityType.Menu) {
					mergeIncrementMenuEntity(solutionPluginDefinition, solutionEntityElement, pluginEntityElement);
				}
				
				solutionEntityDocumentMap.put(entityId, document.asXML());
			}			
		});
	}
	
	/**
	 * Handles fields, indexes and field groups in turn, copying only plugin children whose
	 * createdLayer and modifiedLayer are both "plg". Positions come from getBeastInsertIndex,
	 * which counts only children matching the XPath, and are used in the container's full child
	 * list, so the two agree when the container holds only those children. Copies made earlier in
	 * a loop are visible to later lookups, so consecutive new plugin children keep their relative
	 * order.
	 */
	private void mergeIncrementTableEntity(SolutionPluginDefinition solutionPluginDefinition,
			Element solutionEntityElement, Element solutionPluginEntityElement) {
		//同步表字段
		String tableFieldXPath = "./TableFields/TableField";
		List<Element> tableFieldElementList = solutionPluginEntityElement.selectNodes(tableFieldXPath);
		for (int i = 0; i < tableFieldElementList.size(); i++) {
			Element tableFieldElement = tableFieldElementList.get(i);
			if (!("plg".equals(GOTDom4jUtils.getCreatedLayer(tableFieldElement)) && 
				"plg".equals(GOTDom4jUtils.getModifiedLayer(tableFieldElement))))
				continue;
			
			//计算最佳插入位置
			int index = getBeastInsertIndex(solutionEntityElement, 
					tableFieldElementList,
					tableFieldXPath,
					i);
			// -1 means no plugin neighbour id exists in the solution table.
			if (index == -1) {
				//字段插入序号选择CreatedDate字段或者RecVersion字段前面
				Element createdDateTableFieldElement = (Element)solutionEntityElement.selectSingleNode(
						String.format("%s[@name='%s']", tableFieldXPath, "CreatedDate"));
				// When CreatedDate is absent, selectSingleNode gives null and indexOf(null) gives
				// -1, which moves on to RecVersion.
				index = solutionEntityElement.selectNodes(tableFieldXPath).indexOf(createdDateTableFieldElement);
				if (index == -1) {
					Element recVersionTableFieldElement = (Element)solutionEntityElement.selectSingleNode(
							String.format("%s[@name='%s']", tableFieldXPath, "RecVersion"));
					index = solutionEntityElement.selectNodes(tableFieldXPath).indexOf(recVersionTableFieldElement);
				}
			}
			
			// In dom4j, elements() is a live list, so adding to it inserts into the document;
			// TableFields must exist in the solution entity for this call to work.
			List<Element> tableFieldElements = solutionEntityElement.element("TableFields").elements();
			if (index == -1) {
				// Still -1: no neighbour, no CreatedDate and no RecVersion, so the field is
				// appended.
				tableFieldElements.add(tableFieldElement.createCopy());
			}
			else {
				tableFieldElements.add(index, tableFieldElement.createCopy());
			}
		}
		
		//表索引
		String tableIndexXPath = "./TableIndexes/TableIndex";
		List<Element> tableIndexElementList = solutionPluginEntityElement.selectNodes(tableIndexXPath);
		for (int i = 0; i < tableIndexElementList.size(); i++) {
			Element tableIndexElement = tableIndexElementList.get(i);
			if (!("plg".equals(GOTDom4jUtils.getCreatedLayer(tableIndexElement)) && 
				"plg".equals(GOTDom4jUtils.getModifiedLayer(tableIndexElement))))
				continue;
			
			//计算最佳插入位置
			int index = getBeastInsertIndex(solutionEntityElement, 
					tableIndexElementList,
					tableIndexXPath,
					i);
			List<Element> tableIndexElements = solutionEntityElement.element("TableIndexes").elements();
			if (index == -1) {
				tableIndexElements.add(tableIndexElement.createCopy());
			}
			else {
				tableIndexElements.add(index, tableIndexElement.createCopy());
			}
		}
		
		//表字段分组
		String tableFieldGroupXPath = "./TableFieldGroups/TableFieldGroup";
		List<Element> tableFieldGroupElementList = solutionPluginEntityElement.selectNodes(tableFieldGroupXPath);
		for (int i = 0; i < tableFieldGroupElementList.size(); i++) {
			Element tableFieldGroupElement = tableFieldGroupElementList.get(i);
			if (!("plg".equals(GOTDom4jUtils.getCreatedLayer(tableFieldGroupElement)) && 
				"plg".equals(GOTDom4jUtils.getModifiedLayer(tableFieldGroupElement))))
				continue;
			
			//计算最佳插入位置
			int index = getBeastInsertIndex(solutionEntityElement, 
					tableFieldGroupElementList,
					tableFieldGroupXPath,
					i);
			List<Element> tableFieldGroupElements = solutionEntityElement.element("TableFieldGroups").elements();
			if (index == -1) {
				tableFieldGroupElements.add(tableFieldGroupElement.createCopy());
			}
			else {
				tableFieldGroupElements.add(index, tableFieldGroupElement.createCopy());
			}
		}
	}
	
	/**
	 * Runs in five steps: copy whole new data sources, then add fields, field groups and relation
	 * items to data sources the plugin only modified, then copy new top-level FormItems, then copy
	 * changed Visible values onto existing FormItems. Data sources created by "plg" are copied
	 * whole in the first step, so their inner children need no separate handling.
	 */
	public void mergeIncrementFormEntity(SolutionPluginDefinition solutionPluginDefinition, 
			Element solutionEntityElement, Element solutionPluginEntityElement) {
		//插入数据源
		String formDataSourceXPath = "./FormDataSources/FormDataSource";
		List<Element> solutionPluginDataSourceList = solutionPluginEntityElement.selectNodes(formDataSourceXPath);
		for (int i = 0; i < solutionPluginDataSourceList.size(); i++) {
			Element solutionPluginDataSourceElement = solutionPluginDataSourceList.get(i);
			if (!("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDataSourceElement)) && 
				"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDataSourceElement))))
				continue;
			
			//计算最佳插入位置
			int index = getBeastInsertIndex(solutionEntityElement, 
					solutionPluginDataSourceList,
					formDataSourceXPath,
					i);
			
			List<Element> formDataSourceElementList = solutionEntityElement.element("FormDataSources").elements();
			if (index == -1) {
				formDataSourceElementList.add(solutionPluginDataSourceElement.createCopy());
			}
			else {
				formDataSourceElementList.add(index, solutionPluginDataSourceElement.createCopy());
			}
		}
		
		//插入数据源字段
		solutionPluginDataSourceList = solutionPluginEntityElement.selectNodes(String.format(
				"./FormDataSources/FormDataSource[@createdLayer='%s' and @modifiedLayer='%s']", 
				"app", "plg"));
		for (Element solutionPluginDataSourceElement : solutionPluginDataSourceList) {
			Element solutionDataSourceElement = (Element)solutionEntityElement.selectSingleNode(
					String.format("./FormDataSources/FormDataSource[@id='%s']", 
							solutionPluginDataSourceElement.attributeValue("id")));
			// A plugin change to a data source the solution lacks is logged as a warning and
			// skipped, and the rest of the merge continues.
			if (solutionDataSourceElement == null) {
				log.warn(String.format(
						"方案【%s】插件【%s】针对Form【%s %s】DataSource【%s %s】存在修改，方案层对应FormDataSource不存在",
						this.getSolutionName(),
						solutionPluginDefinition.getName(),
						solutionEntityElement.attributeValue("id"),
						solutionEntityElement.attributeValue("name"),
						solutionPluginDataSourceElement.attributeValue("id"),
						solutionPluginDataSourceElement.attributeValue("name")));
				
				continue;
			}
			
			//插入数据源字段
			String formDataSourceFieldXPath = "./FormDataSourceFields/FormDataSourceField";
			List<Element> solutionPluginDSFieldList = solutionPluginDataSourceElement.selectNodes(formDataSourceFieldXPath);
			for (int i = 0; i < solutionPluginDSFieldList.size(); i++) {
				Element solutionPluginDSFieldElement = solutionPluginDSFieldList.get(i);
				if ("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSFieldElement)) && 
						"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSFieldElement))) {
					//计算最佳插入位置
					int index = getBeastInsertIndex(solutionDataSourceElement, 
							solutionPluginDSFieldList,
							formDataSourceFieldXPath,
							i);
					
					Element solutionDSFieldsElment = solutionDataSourceElement.element("FormDataSourceFields");
					// The container is marked "plg" only when a field is actually inserted.
					solutionDSFieldsElment.addAttribute("modifiedLayer", "plg");
					if (index == -1) {
						solutionDSFieldsElment.elements().add(solutionPluginDSFieldElement.createCopy());
					}
					else {
						solutionDSFieldsElment.elements().add(index, solutionPluginDSFieldElement.createCopy());
					}
				}
				else if ("app".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSFieldElement))) {
					if (!("plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSFieldElement)))) continue;
				}
			}
			
			//插入数据源字段分组
			String formDataSourceFieldGroupXPath = "./FormDataSourceFieldGroups/FormDataSourceFieldGroup";
			List<Element> solutionPluginDSFieldGroupElementList = solutionPluginDataSourceElement.selectNodes(formDataSourceFieldGroupXPath);
			for (int i = 0; i < solutionPluginDSFieldGroupElementList.size(); i++) {
				Element solutionPluginDSFieldGroupElement = solutionPluginDSFieldGroupElementList.get(i);
				if (!("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSFieldGroupElement)) && 
						"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSFieldGroupElement))))
					continue;
				
				//计算最佳插入位置
				int index = getBeastInsertIndex(solutionDataSourceElement, 
						solutionPluginDSFieldGroupElementList,
						formDataSourceFieldGroupXPath,
						i);				
				
				Element solutionDSFieldGroupsElement = solutionDataSourceElement.element("FormDataSourceFieldGroups");
				solutionDSFieldGroupsElement.addAttribute("modifiedLayer", "plg");
				if (index == -1) {
					solutionDSFieldGroupsElement.elements().add(solutionPluginDSFieldGroupElement.createCopy());
				}
				else {
					solutionDSFieldGroupsElement.elements().add(index, solutionPluginDSFieldGroupElement.createCopy());
				}
			}
			
			//插入关系项
			String formDataSourceRelationItemXPath = "./FormDataSourceRelation/FormDataSourceRelationItem";
			List<Element> solutionPluginDSRIElementList = solutionPluginDataSourceElement.selectNodes(formDataSourceRelationItemXPath);
			for (int i = 0; i < solutionPluginDSRIElementList.size(); i++) {
				Element solutionPluginDSRIElement = solutionPluginDSRIElementList.get(i);
				if (!("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSRIElement)) && 
						"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSRIElement))))
					continue;

				// The relation container must exist in the solution data source once the plugin
				// adds an item to it.
				Element solutionDSRElement = solutionDataSourceElement.element("FormDataSourceRelation");
				solutionDSRElement.addAttribute("modifiedLayer", "plg");
				//计算最佳插入位置
				int index = getBeastInsertIndex(solutionDSRElement, 
						solutionPluginDSRIElementList,
						formDataSourceRelationItemXPath.replaceFirst(".*/", "./"),
						i);
				if (index == -1) {
					solutionDSRElement.elements().add(solutionPluginDSRIElement.createCopy());
				}
				else {
					solutionDSRElement.elements().add(index, solutionPluginDSRIElement.createCopy());
				}
			}
		}
		
		//插入插件新增的FormItem
		List<Element> formItemElementList = solutionPluginEntityElement.selectNodes("./FormDesign//FormItem");
		// Keeps only the top-most new items, whose parent is FormDesign or was not created by
		// "plg"; nested new items travel inside their parent's deep copy from createCopy and must
		// not be inserted twice.
		formItemElementList.stream().filter(solutionPluginFormItemElement -> {
			if (!("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginFormItemElement)) && 
					"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginFormItemElement))))
				return false;

			//插入位置为根节点
			Element parentFormItem = solutionPluginFormItemElement.getParent();
			if ("FormDesign".equals(parentFormItem.getName())) return true;
			
			return !"plg".equals(GOTDom4jUtils.getCreatedLayer(parentFormItem));
		}).forEach(solutionPluginFormItemElement -> {
			Element solutionPluginParentFormItem = solutionPluginFormItemElement.getParent();
			Element solutionParentFormItem;
			if ("FormDesign".equals(solutionPluginParentFormItem.getName())) {
				solutionParentFormItem = solutionEntityElement.element("FormDesign");
			}
			else {
				// The parent is looked up by id at any depth under FormDesign; if it is absent the
				// new item is skipped without a warning.
				solutionParentFormItem = (Element)solutionEntityElement.selectSingleNode(
						String.format("./FormDesign//FormItem[@id='%s']", 
								solutionPluginParentFormItem.attributeValue("id")));
			}
			
			
			if (solutionParentFormItem != null) {
				solutionParentFormItem.addAttribute("modifiedLayer", "plg");
				// Siblings are taken from the plugin's parent, and the item's position among them
				// is the start point for the neighbour search.
				List<Element> solutionSiblingFormItemList = solutionPluginParentFormItem.elements("FormItem");
				int siblingIndex = getBeastInsertIndex(solutionParentFormItem, 
						solutionSiblingFormItemList,
						"./FormItem",
						solutionSiblingFormItemList.indexOf(solutionPluginFormItemElement));
				if (siblingIndex == -1) {
					solutionParentFormItem.elements().add(solutionPluginFormItemElement.createCopy());
				}
				else {
					// 位置按FormItem计，FormItem下的子项排在其Properties之后
					solutionParentFormItem.elements().add(siblingIndex + solutionParentFormItem.elements("Properties").size(),
							solutionPluginFormItemElement.createCopy());
				}
			}
		});
				
		//更新控件
		formItemElementList.stream().filter(solutionPluginFormItemElement -> {
			if ("app".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginFormItemElement)) && 
					"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginFormItemElement)))
				return true;
			else
				return false;
		}).forEach(solutionPluginFormItemElement -> {
			Element solutionFormItemElement = 
					(Element)solutionEntityElement.selectSingleNode(
							String.format("./FormDesign//FormItem[@id='%s']", 
									solutionPluginFormItemElement.attributeValue("id")));
			if (solutionFormItemElement != null) {
				String solutionFormItemVisible = GOTDom4jUtils.getPropertyValue(
						solutionFormItemElement, "Visible");
				String solutionPluginFormItemVisible = GOTDom4jUtils.getPropertyValue(
						solutionPluginFormItemElement, "Visible");
				// Null-safe inequality: true when one side is null and the other is not, or both
				// are set and differ.
				if ((solutionFormItemVisible == null && solutionPluginFormItemVisible != null) || 
						(solutionFormItemVisible != null && solutionPluginFormItemVisible == null) || 
						(solutionFormItemVisible != null && solutionPluginFormItemVisible != null && 
						!solutionFormItemVisible.equals(solutionPluginFormItemVisible))) {
					// parseBoolean gives false for null or any text other than "true", so a plugin
					// item without Visible writes "false" when the solution has "true".
					boolean visible = Boolean.parseBoolean(solutionPluginFormItemVisible);
					Element solutionVisibleProperty = GOTDom4jUtils.getProperty(
							solutionFormItemElement, "Visible");
					// A solution item with no Visible property is left unchanged; no property is
					// created.
					if (solutionVisibleProperty != null) {
						solutionVisibleProperty.element("Value").setText(Boolean.toString(visible));
					}
				}
			}
		});
	}
	
	/**
	 * Acts only when both the solution and the plugin menu item have SourceType Form; then, if the
	 * Source reference ids differ, the plugin's refentityid and Value text replace the solution's.
	 */
	private void mergeIncrementMenuItemEntity(SolutionPluginDefinition solutionPluginDefinition, 
			Element solutionEntityElement, Element solutionPluginEntityElement) {
		if (!(GOT_Property_MenuItemSource.Form.name().equals(
				GOTDom4jUtils.getPropertyValue(solutionEntityElement, "SourceType")) && 
				GOT_Property_MenuItemSource.Form.name().equals(
				GOTDom4jUtils.getPropertyValue(solutionPluginEntityElement, "SourceType"))))
			return;
		
		if (!GOTDom4jUtils.getPropertyRefEntityId(solutionEntityElement, "Source")
				.equals(GOTDom4jUtils.getPropertyRefEntityId(solutionPluginEntityElement, "Source"))) {
			Element sourceSolutionProperty = 
					GOTDom4jUtils.getProperty(solutionEntityElement, "Source");
			sourceSolutionProperty.addAttribute("refentityid", 
					GOTDom4jUtils.getPropertyRefEntityId(solutionPluginEntityElement, "Source"));
			sourceSolutionProperty.element("Value").setText(
					GOTDom4jUtils.getPropertyValue(solutionPluginEntityElement, "Source"));
		}		
	}	

	/**
	 * Same pattern as the FormItem merge, applied to MenuSub and MenuRefMenuItem nodes at any
	 * depth: copy top-most new nodes next to their nearest known sibling, then copy changed
	 * Visible values onto nodes created by "app" and modified by "plg".
	 */
	private void mergeIncrementMenuEntity(SolutionPluginDefinition solutionPluginDefinition, 
			Element solutionEntityElement, Element solutionPluginEntityElement) {
		List<Element> solutionPluginMenuNodeElementList = solutionPluginEntityElement.selectNodes(".//MenuSub | .//MenuRefMenuItem");
		solutionPluginMenuNodeElementList.stream().filter(solutionPluginMenuNodeElement -> {
			if (!("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginMenuNodeElement)) && 
					"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginMenuNodeElement))))
				return false;

			//插入位置为根节点
			Element parentMenuNode = solutionPluginMenuNodeElement.getParent();
			if ("Menu".equals(parentMenuNode.getName())) return true;
			
			return !"plg".equals(GOTDom4jUtils.getCreatedLayer(parentMenuNode));
		}).forEach(solutionPluginMenuNodeElement -> {
			Element solutionPluginParentMenuNode = solutionPluginMenuNodeElement.getParent();
			Element solutionParentMenuNode;
			if ("Menu".equals(solutionPluginParentMenuNode.getName())) {
				// A node directly under the plugin Menu root goes under the solution entity's root
				// element.
				solutionParentMenuNode = solutionEntityElement;
			}
			else {
				// The parent is matched by both element name and id, so a MenuSub and a
				// MenuRefMenuItem sharing an id are not mixed up.
				solutionParentMenuNode = (Element)solutionEntityElement.selectSingleNode(
						String.format(".//%s[@id='%s']", 
								solutionPluginParentMenuNode.getName(), 
								solutionPluginParentMenuNode.attributeValue("id")));
			}
			
			if (solutionParentMenuNode != null) {
				solutionParentMenuNode.addAttribute("modifiedLayer", "plg");
				
				List<Element> solutionSiblingMenuNodeList = solutionPluginParentMenuNode.elements();
				int index = getBeastInsertIndex(solutionParentMenuNode, 
						solutionSiblingMenuNodeList,
						"./*",
						solutionSiblingMenuNodeList.indexOf(solutionPluginMenuNodeElement));
				if (index == -1) {
					solutionParentMenuNode.elements().add(solutionPluginMenuNodeElement.createCopy());
				}
				else {
					solutionParentMenuNode.elements().add(index, solutionPluginMenuNodeElement.createCopy());
				}
			}
		});
				
		//更新控件
		solutionPluginMenuNodeElementList.stream().filter(solutionPluginMenuNodeElement -> {
			if ("app".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginMenuNodeElement)) && 
					"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginMenuNodeElement)))
				return true;
			else
				return false;
		}).forEach(solutionPluginMenuNodeElement -> {
			Element solutionMenuNodeElement = 
					(Element)solutionEntityElement.selectSingleNode(
							String.format(".//%s[@id='%s']", 
									solutionPluginMenuNodeElement.getName(), 
									solutionPluginMenuNodeElement.attributeValue("id")));
			if (solutionMenuNodeElement != null) {
				String solutionMenuNodeVisible = GOTDom4jUtils.getPropertyValue(
						solutionMenuNodeElement, "Visible");
				String solutionPluginMenuNodeVisible = GOTDom4jUtils.getPropertyValue(
						solutionPluginMenuNodeElement, "Visible");
				if ((solutionMenuNodeVisible == null && solutionPluginMenuNodeVisible != null) || 
						(solutionMenuNodeVisible != null && solutionPluginMenuNodeVisible == null) || 
						(solutionMenuNodeVisible != null && solutionPluginMenuNodeVisible != null && 
						!solutionMenuNodeVisible.equals(solutionPluginMenuNodeVisible))) {
					boolean visible = Boolean.parseBoolean(solutionPluginMenuNodeVisible);
					Element solutionVisibleProperty = GOTDom4jUtils.getProperty(
							solutionMenuNodeElement, "Visible");
					if (solutionVisibleProperty != null) {
						solutionVisibleProperty.element("Value").setText(Boolean.toString(visible));
					}
				}
			}
		});		
	}
	
	/**
	 * Finds a position in the solution list matched by elementXPath for plugin element
	 * elementIndex. It first searches backward for the nearest earlier plugin sibling whose id
	 * exists in the solution and returns the index just after it. Failing that, it searches
	 * forward and returns the index of the nearest later sibling, so the element goes before it,
	 * and it returns -1 if neither exists. Example: plugin [A, X, Y, B] and solution [A, B]; X
	 * gets 1, giving [A, X, B], then Y finds X and gets 2.
	 */
	private int getBeastInsertIndex(Element solutionElement, 
			List<Element> solutionPluginElementList,
			String elementXPath,
			int elementIndex) {
		int index = -1;
		
		int j = elementIndex;
		for (; j > 0; j--) {
			Element prevElement = (Element)solutionElement.selectSingleNode(
					String.format("%s[@id='%s']",
							elementXPath,
							solutionPluginElementList.get(j - 1).attributeValue("id")));
			if (prevElement != null) {
				index = solutionElement.selectNodes(elementXPath).indexOf(prevElement);
				if (index != -1) {
					// Insert after the earlier neighbour, hence one past its index.
					index++;
					break;
				}
			}
		}
		
		if (index == -1) {
			// Stops before the last plugin element because each step looks at j + 1.
			for (j = elementIndex; j < solutionPluginElementList.size() - 1; j++) {
				Element nextElement = (Element)solutionElement.selectSingleNode(
						String.format("%s[@id='%s']",
								elementXPath,
								solutionPluginElementList.get(j + 1).attributeValue("id")));
				if (nextElement != null) {
					index = solutionElement.selectNodes(elementXPath).indexOf(nextElement);
					if (index != -1) {
						// No increment here: the element goes in front of the later neighbour,
						// pushing it one place on.
						break;
					}
				}
			}
		}
		
		return index;		
	}
}
