/*
 * Describes one framework layer and finds the entity XML it contributes. Code in the same package
 * fills the metadata through the package-private setters, and callers read it through the public
 * getters. For the solution, plugin and extension layers, entity lookups merge what every
 * registered solution, plugin or extension reports through its manager in ObjectContainer; any
 * other layer scans its own model directory. getEntityDocumentMap builds on getEntityFiles and, in
 * Package deployment mode, caches the XML per entity type for the life of the object.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.dom4j.Document;

/**
 * 框架层级的定义信息
 */
public class LayerDefination
{
	private String namespace;
	private String name;
	private String label;
	private String version = LayerConstants.LAYER_DEFAULT_VERSION;	
	private String lowerLayer;
	private String lowerLayerVersion;
	private LayerDeploymentMode deploymentMode;
	private String frameworkVersion;
	private String upperLayer;
	private String layerDir;
	private String layerModelDir;
	private String layerBinaryDir;
	// 是否支持框架级层级特性
	private boolean enableSpec = true;

	/**
	 * Name, directories, deployment mode and the lower and upper layers stay null until their
	 * setters run. Version and enableSpec get their defaults from the field initializers.
	 */
	public LayerDefination()
	{
		this.namespace = LayerConstants.LAYER_DEFAULT_NAMESPACE;
		this.label = "";
	}
	
	// Package部署模式下按实体类型缓存的实体XML内容
	private Map<EntityType, Map<String, String>> entityTypeDocumentMap = new LinkedHashMap<>();
	
	public String getLayerNamespace()
	{
		return namespace;
	}

	void setLayerNamespace(String namespace)
	{
		this.namespace = namespace;
	}
	
	public String getLayerName()
	{
		return name;
	}

	void setLayerName(String name)
	{
		this.name = name;
	}

	public String getLayerVersion()
	{
		return version;
	}

	void setLayerVersion(String version)
	{
		this.version = version;
	}

	public String getLayerLabel()
	{
		return label;
	}

	void setLayerLabel(String label)
	{
		this.label = label;
	}

	public LayerDeploymentMode getDeploymentMode()
	{
		return deploymentMode;
	}

	void setLayerDeploymentMode(LayerDeploymentMode deploymentMode)
	{
		this.deploymentMode = deploymentMode;
	}

	public String getFrameworkVersion()
	{
		return frameworkVersion;
	}

	void setFrameworkVersion(String frameworkVersion)
	{
		this.frameworkVersion = frameworkVersion;
	}

	public String getLowerLayer()
	{
		return lowerLayer;
	}

	void setLowerLayer(String lowerLayer)
	{
		this.lowerLayer = lowerLayer;
	}

	public String getLowerLayerVersion()
	{
		return lowerLayerVersion;
	}

	void setLowerLayerVersion(String lowerLayerVersion)
	{
		this.lowerLayerVersion = lowerLayerVersion;
	}

	public String getUpperLayer()
	{
		return upperLayer;
	}

	void setUpperLayer(String upperLayer)
	{
		this.upperLayer = upperLayer;
	}

	public String getLayerDir()
	{
		return layerDir;
	}

	void setLayerDir(String layerDir)
	{
		this.layerDir = layerDir;
	}

	public String getLayerModelDir()
	{
		return layerModelDir;
	}

	void setLayerModelDir(String layerModelDir)
	{
		this.layerModelDir = layerModelDir;
	}

	public File getLayerResourceDir()
	{
		// Resolves to <model dir>/resource. With no model dir set, new File(null, "resource")
		// gives the relative path "resource".
		return new File(getLayerModelDir(), "resource");
	}

	public String getLayerBinaryDir()
	{
		return layerBinaryDir;
	}

	void setLayerBinaryDir(String layerBinaryDir)
	{
		this.layerBinaryDir = layerBinaryDir;
	}

	public boolean enableSpec()
	{
		return enableSpec;
	}

	void setEnableSpec(boolean enableSpec)
	{
		this.enableSpec = enableSpec;
	}
	
	public File getEntityFile(EntityType entityType, String entityName){
		// Returns null when no file of that name exists for the type.
		return getEntityFiles(entityType).get(entityName);
	}
	
	public Map<String, File> getEntityFiles(EntityType entityType)
	{
		String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);
		List<File> entityFiles = new ArrayList<File>();
		
		// The layer name decides where the files come from; deployment mode is not consulted here.
		if(LayerConstants.SOLUTION_LAYER.equals(this.name))
		{
			List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
			
			for(SolutionDefinition solutionDefinition : solutions)
			{
				entityFiles.addAll(solutionDefinition.getEntityFiles(entityType).values());
			}
		}
		else if(LayerConstants.SOLUTION_PLUGIN_LAYER.equals(this.name))
		{
			List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
			
			for(SolutionPluginDefinition solutionPluginDefinition : solutionPlugins)
			{
				entityFiles.addAll(solutionPluginDefinition.getEntityFiles(entityType).values());
			}
		}
		else if(LayerConstants.SOLUTION_EXTENSION_LAYER.equals(this.name))
		{
			List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
			
			for(SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions)
			{
				entityFiles.addAll(solutionExtensionDefinition.getEntityFiles(entityType).values());
			}
		}
		else
		{
			File gotDir = new File(this.getLayerModelDir(), "got");
			// Lists files whose names end in "xml" directly in got/<type path>. FalseFileFilter as
			// the directory filter keeps the listing out of subdirectories.
			entityFiles.addAll(FileUtils.listFiles(new File(gotDir, relativePath), new SuffixFileFilter("xml"), FalseFileFilter.FALSE));
		}

		Map<String, File> entityFileMap = new LinkedHashMap<String, File>();
		
		for(File entityFile : entityFiles)
		{
			// The key is the file name minus its last extension, so "Order.xml" becomes "Order". A
			// later file with the same name replaces the earlier value but keeps the earlier
			// position in the LinkedHashMap.
			String entityName = entityFile.getName().substring(0, entityFile.getName().lastIndexOf("."));
			entityFileMap.put(entityName, entityFile);
		}
		
		// Returned read-only, and a fresh map is built on every call.
		return Collections.unmodifiableMap(entityFileMap);
	}

	/**
	 * 获取层级下的实体XML内容
	 * 
	 * @param entityType
	 * @return K为实体ID，V为实体XML内容
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType)
	{
		Map<String, String> entityDocumentMap = new LinkedHashMap<String, String>();
		
		// Solutions are merged in list order with putAll, so for a duplicate entity id the last
		// one wins.
		if(LayerConstants.SOLUTION_LAYER.equals(this.name))
		{
			List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
			
			for(SolutionDefinition solutionDefinition : solutions)
			{
				entityDocumentMap.putAll(solutionDefinition.getEntityDocumentMap(entityType));
			}
		}
		else if(LayerConstants.SOLUTION_PLUGIN_LAYER.equals(this.name))
		{
			List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
			
			for(SolutionPluginDefinition solutionPluginDefinition : solutionPlugins)
			{
				entityDocumentMap.putAll(solutionPluginDefinition.getEntityDocumentMap(entityType));
			}
		}
		else if(LayerConstants.SOLUTION_EXTENSION_LAYER.equals(this.name))
		{
			List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
			
			for(SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions)
			{
				entityDocumentMap.putAll(solutionExtensionDefinition.getEntityDocumentMap(entityType));
			}
		}
		else if(this.deploymentMode == LayerDeploymentMode.Package)
		{
			// Double-checked: the unlocked check skips the lock once a type is cached, and the
			// check inside the lock stops two threads from both parsing the same type.
			if(this.entityTypeDocumentMap.get(entityType) == null)
			{
				synchronized(this.entityTypeDocumentMap)
				{
					if(this.entityTypeDocumentMap.get(entityType) == null)
					{
						Map<String, String> documentMap = new LinkedHashMap<String, String>();
						
						this.getEntityFiles(entityType).values().forEach(entityFile -> {
							Document document = dravedor.erp.framework.util.FileUtils.readFileToDocument(entityFile);
							// Keys come from the root element's id attribute, not the file name,
							// so two files with the same id keep only the XML of the later one.
							documentMap.put(document.getRootElement().attributeValue("id"), document.asXML());
						});

						this.entityTypeDocumentMap.put(entityType, documentMap);
					}
				}
			}

			entityDocumentMap.putAll(this.entityTypeDocumentMap.get(entityType));
		}
		else
		{			
			// Other deployment modes reread and reparse every file on each call.
			this.getEntityFiles(entityType).values().forEach(entityFile -> {
				Document document = dravedor.erp.framework.util.FileUtils.readFileToDocument(entityFile);
				entityDocumentMap.put(document.getRootElement().attributeValue("id"), document.asXML());
			});
		}
		
		// The wrapper is over a new map, so callers can neither see nor change the cached per-type
		// map.
		return Collections.unmodifiableMap(entityDocumentMap);
	}
}
