/*
 * Turns designer requests to add, edit, delete, override or list methods into calls on a
 * CodeOperation object looked up over RMI on the local host. Each public method first gets that
 * remote object through getCodeOperation. If the lookup fails, the method skips the remote call
 * and returns true or an empty list. Class IDs are hyphen-separated: the entity ID comes first,
 * then "Form" or "FormDataSource" for forms, then a data source id. getEntityFullyQualifiedName
 * maps each ID to a Java class name. Method parameter types travel as one string joined with '@',
 * and the RMI port is computed once when the class loads.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.rmi.CodeOperation;
import dravedor.designer.services.CodeService;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.io.File;
import java.lang.reflect.Modifier;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class CodeServiceImpl implements CodeService {
	
	private static Logger log = Logger.getLogger(CodeServiceImpl.class);
	/**
	 * Set only by the static initializer and shared by every instance.
	 */
	private static int rmiPort;
	
	static {
		// The environment file sits under the framework directory and is parsed as XML.
		File envSetting = new File(
				FrameworkEnvironment.getDravedorDir(), "conf/environment.cfg");
		Document envSettingDoc = FileIOXML.loadDocument(envSetting.getAbsolutePath());
		Element property = (Element) envSettingDoc.getRootElement().selectSingleNode(
				"./Property[@name='PortPrefix']");
		// The port is PortPrefix times ten plus nine, so a prefix of 800 gives port 8009. A
		// missing or non-numeric PortPrefix throws here and makes class initialization fail.
		CodeServiceImpl.rmiPort = Integer.parseInt(property.getTextTrim()) * 10 + 9;
	}
	
	/**
	 * Passes a null method name and null parameter types, so the remote editor opens the class
	 * itself rather than a particular method. Returns true even when no remote object was found.
	 */
	public boolean addMethod(String classID) {
		CodeOperation co = getCodeOperation();
		if (co != null) {
			try {
				String entityFullyQualifiedName = getEntityFullyQualifiedName(classID);
				co.openMethodInEditor(entityFullyQualifiedName, null, null);
			} catch (Throwable e) {
				throw new ERPException("获取未实现方法异常", e);
			}
		}
		return true;
	}
	
	public boolean deleteMethod(String classID, String methodName, String parameterTypes) {
		CodeOperation co = getCodeOperation();
		if (co != null) {
			try {
				// An empty array stands for a method with no parameters, which is the result for
				// null or blank input.
				String[] methodPatameterTypes = new String[0];
				if (StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0) {
					// "java.lang.String@int" becomes two entries; a string with no '@' becomes a
					// one-element array without splitting.
					if (parameterTypes.indexOf('@') == -1) {
						methodPatameterTypes = new String[] { parameterTypes };
					} else {
						methodPatameterTypes = parameterTypes.split("@");
					}
				}
				String entityFullyQualifiedName = getEntityFullyQualifiedName(classID);
				co.deleteMethod(entityFullyQualifiedName, methodName, methodPatameterTypes);
			} catch (Exception e) {
				throw new ERPException("获取未实现方法异常", e);
			}
		}
		return true;
	}
	
	/**
	 * Parses parameter types the same way as deleteMethod, so the remote side can open the exact
	 * overload by name and signature.
	 */
	public boolean editMethod(String classID, String methodName, String parameterTypes) {
		CodeOperation co = getCodeOperation();
		if (co != null) {
			try {
				String[] methodPatameterTypes = new String[0];
				if (StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0) {
					if (parameterTypes.indexOf('@') == -1) {
						methodPatameterTypes = new String[] { parameterTypes };
					} else {
						methodPatameterTypes = parameterTypes.split("@");
					}
				}
				String entityFullyQualifiedName = getEntityFullyQualifiedName(classID);
				co.openMethodInEditor(entityFullyQualifiedName, methodName, methodPatameterTypes);
			} catch (Exception e) {
				throw new ERPException("获取未实现方法异常", e);
			}
		}
		return true;
	}
	
	/**
	 * Asks the remote side for methods of superClass that the entity's class does not implement
	 * yet. It then rewrites each result map into strings the caller can display.
	 */
	public Object getMethodsCanbeOverride(String classID, String superClass) {
		List<Map<String, Object>> methodList = new ArrayList<Map<String, Object>>();
		CodeOperation co = getCodeOperation();
		if (co != null) {
			try {
				// The entity ID is the text before the first hyphen of the class ID.
				String entityID = classID.split("-")[0];
				Element entity = ((GOTManager) ObjectContainer.getInstance(GOTManager.class))
						.getEntity(entityID);
				String entityFullyQualifiedName = getEntityFullyQualifiedName(classID);
				methodList = co.getTypeUnImplementMethods(entity.attributeValue("name"),
						entityFullyQualifiedName, superClass);
				for (Map<String, Object> method : methodList) {
					int modifier = (Integer) method.get("modifier");
					// Only public and protected become words; any other modifier stays as the
					// original Integer in the map.
					if (Modifier.isPublic(modifier)) {
						method.put("modifier", "public");
					} else if (Modifier.isProtected(modifier)) {
						method.put("modifier", "protected");
					}
					// 去掉首尾的@符号
					String[] parameterTypes = (String[]) method.get("parameterTypes");
					// The buffer starts with "@" and every type adds a trailing "@". Types
					// ["String","int"] give "@String@int@", which trims to "String@int". With no
					// parameters the buffer is just "@", of length one, so the value becomes "".
					StringBuffer buff = new StringBuffer("@");
					for (String parameterType : parameterTypes) {
						buff.append(parameterType + "@");
					}
					method.put("parameterTypes", buff.length() > 1 ? buff.substring(1, buff.length() - 1) : "");
				}
			} catch (Exception e) {
				throw new ERPException("获取未实现方法异常", e);
			}
		}
		return methodList;
	}
	
	/**
	 * Same conversion as getMethodsCanbeOverride, but for methods the class already implements
	 * from clientInterface. Throwable is caught here, so errors are wrapped in ERPException as
	 * well.
	 */
	public Object getMethodsImplemented(String classID, String clientInterface) {
		List<Map<String, Object>> methodList = new ArrayList<Map<String, Object>>();
		CodeOperation co = getCodeOperation();
		if (co != null) {
			try {
				String entityID = classID.split("-")[0];
				Element entity = ((GOTManager) ObjectContainer.getInstance(GOTManager.class))
						.getEntity(entityID);
				String entityFullyQualifiedName = getEntityFullyQualifiedName(classID);
				methodList = co.getTypeImplementMethods(entity.attributeValue("name"),
						entityFullyQualifiedName, clientInterface);
				for (Map<String, Object> method : methodList) {
					int modifier = (Integer) method.get("modifier");
					if (Modifier.isPublic(modifier)) {
						method.put("modifier", "public");
					} else if (Modifier.isProtected(modifier)) {
						method.put("modifier", "protected");
					}
					// 去掉首尾的@符号
					String[] parameterTypes = (String[]) method.get("parameterTypes");
					StringBuffer buff = new StringBuffer("@");
					for (String parameterType : parameterTypes) {
						buff.append(parameterType + "@");
					}
					method.put("parameterTypes", buff.length() > 1 ? buff.substring(1, buff.length() - 1) : "");
				}
			} catch (Throwable e) {
				throw new ERPException("获取未实现方法异常", e);
			}
		}
		return methodList;
	}
	
	/**
	 * Parses parameter types like editMethod and passes declaringClass through unchanged to the
	 * remote override call.
	 */
	public boolean overrideMethod(String classID, String methodName, String declaringClass,
			String parameterTypes) {
		CodeOperation co = getCodeOperation();
		if (co != null) {
			try {
				String[] methodPatameterTypes = new String[0];
				if (StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0) {
					if (parameterTypes.indexOf('@') == -1) {
						methodPatameterTypes = new String[] { parameterTypes };
					} else {
						methodPatameterTypes = parameterTypes.split("@");
					}
				}
				String entityFullyQualifiedName = getEntityFullyQualifiedName(classID);
				co.overrideMethod(entityFullyQualifiedName, methodName, declaringClass, methodPatameterTypes);
			} catch (Throwable e) {
				throw new ERPException("覆盖方法异常", e);
			}
		}
		return true;
	}
	
	/**
	 * Makes up to three lookups of the "code" binding on the local RMI registry, with no pause
	 * between them. Returns null after three failures, and callers then quietly skip their remote
	 * work.
	 */
	private CodeOperation getCodeOperation() {
		CodeOperation remoteObject = null;
		int errorCount = 0;
		// 获取远程绑定对象，最多尝试3次
		while (remoteObject == null && errorCount < 3) {
			try {
				String baseURI = "rmi://127.0.0.1:" + rmiPort;
				remoteObject = (CodeOperation) Naming.lookup(baseURI + "/code");
			} catch (Exception e) {
				// Only the third and last failure is logged, so earlier transient failures leave
				// no trace.
				if (errorCount >= 2) {
					log.error("获取远程绑定对象【" + CodeOperation.class.getName() + "】异常", e);
				}
			}
			errorCount++;
		}
		return remoteObject;
	}
	
	/**
	 * Builds the class name from entity metadata. The layer segment is the table's or form's
	 * modifiedLayer. The package prefix depends on whether the entity belongs to a solution and on
	 * which layers created and modified it. Returns null for entity types other than Table and
	 * Form.
	 */
	private String getEntityFullyQualifiedName(String classID) {
		String entityFullyQualifiedName = null;
		String[] classID2 = classID.split("-");
		String entityID = classID2[0];
		Element entity = ((GOTManager) ObjectContainer.getInstance(GOTManager.class))
				.getEntity(entityID);
		String createdLayer = entity.attributeValue("createdLayer");
		String modifiedLayer = entity.attributeValue("modifiedLayer");

		LayeredGOTEntityManager entityManager = (LayeredGOTEntityManager) ObjectContainer
				.getInstance(LayeredGOTEntityManager.class);
		// 获取实体类型
		EntityType entityType = entityManager.getEntityType(entityID);
		EntityNode entityNode = ((GOTManager) ObjectContainer.getInstance(GOTManager.class))
				.getEntityNode(entityID);
		// An unknown entity ID ends here with an ERPException rather than producing a name.
		if (entityNode == null) {
			throw new ERPException(String.format("无效的实体编号：%s", entityID));
		}
		if (entityType == EntityType.Table) {
			Element table = GOTHelper.getTable(entityID);
			String tableName = table.attributeValue("name");
			String hostingLayer = table.attributeValue("modifiedLayer");
			if (entityManager.isSolutionEntityId(entityID)) {
				// 插件层创建、扩展层修改：通过解决方案插件定义获取解决方案名
				if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
					// The plugin name is the entity ID without its last dot segment, so
					// "a.b.Orders" gives "a.b". The solution name then comes from that plugin's
					// definition.
					String solutionPluginName = entityID.substring(0, entityID.lastIndexOf("."));
					SolutionPluginDefinition solutionPluginDefinition = ((SolutionPluginDefinitionManager) ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class))
							.getSolutionPlugin(solutionPluginName);
					String solutionName = solutionPluginDefinition.getSolutionName();
					// For solution "s", layer "ext" and table "x.Orders", this gives
					// "s.layers.ext.tables.Orders".
					entityFullyQualifiedName = String.format(
							"%s.layers.%s.tables.%s",
							solutionName,
							hostingLayer,
							tableName.substring(tableName.lastIndexOf(".") + 1));
				} else {
					// Here the entity ID prefix is itself the solution name.
					String solutionName = entityID.substring(0, entityID.lastIndexOf("."));
					entityFullyQualifiedName = String.format(
							"%s.layers.%s.tables.%s",
							solutionName,
							hostingLayer,
							tableName.substring(tableName.lastIndexOf(".") + 1));
				}
			} else {
				// Entities outside a solution use the fixed prefix and the whole table name with
				// no trimming.
				entityFullyQualifiedName = String.format("dravedor.erp.layers.%s.tables.%s",
						hostingLayer, tableName);
			}
		} else if (entityType == EntityType.Form) {
			Element form = GOTHelper.getForm(entityID);
			String formName = form.attributeValue("name");
			String hostingLayer = form.attributeValue("modifiedLayer");
			// Form class IDs need a second hyphen part. A form ID without one throws
			// ArrayIndexOutOfBoundsException, and a second part other than these two leaves the
			// name null.
			if ("Form".equals(classID2[1])) {
				if (entityManager.isSolutionEntityId(entityID)) {
					// 插件层创建、扩展层修改：通过解决方案插件定义获取解决方案名
					if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
						String solutionPluginName = entityID.substring(0, entityID.lastIndexOf("."));
						SolutionPluginDefinition solutionPluginDefinition = ((SolutionPluginDefinitionManager) ObjectContainer
								.getInstance(SolutionPluginDefinitionManager.class))
								.getSolutionPlugin(solutionPluginName);
						String solutionName = solutionPluginDefinition.getSolutionName();
						// Each form class is Form_ plus the simple name, inside a package named
						// after that simple name. Form "x.Sales" in layer "ext" gives
						// "<solution>.layers.ext.forms.Sales.Form_Sales".
						String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
						entityFullyQualifiedName = String.format(
								"%s.layers.%s.forms.%s.Form_%s",
								solutionName,
								hostingLayer,
								formSimpleName,
								formSimpleName);
					} else if ("app".equals(createdLayer) && "plg".equals(modifiedLayer)){
						// For app-created, plg-modified forms the prefix is the current solution
						// plugin from LayerChainContext, not a value derived from the entity ID.
						String solutionPluginName = LayerChainContext.getCurrentSolutionPluginName();
						String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
						entityFullyQualifiedName = String.format(
								"%s.layers.%s.forms.%s.Form_%s",
								solutionPluginName,
								hostingLayer,
								formSimpleName,
								formSimpleName);
					} else {
						String solutionName = entityID.substring(0, entityID.lastIndexOf("."));
						String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
						entityFullyQualifiedName = String.format(
								"%s.layers.%s.forms.%s.Form_%s",
								solutionName,
								hostingLayer,
								formSimpleName,
								formSimpleName);
					}
				} else {
					// Outside a solution the full form name is used, both as package and in the
					// class name.
					entityFullyQualifiedName = String.format(
						"dravedor.erp.layers.%s.forms.%s.Form_%s",
						hostingLayer,
						formName,
						formName);
				}
			} else if ("FormDataSource".equals(classID2[1])) {
				// The data source is found by the id in the third part of the class ID.
				Element formDataSource = (Element) form.selectSingleNode(String.format(
						"FormDataSources/FormDataSource[@id='%s']", classID2[2]));
				if (entityManager.isSolutionEntityId(entityID)) {
					// 插件层创建、扩展层修改：通过解决方案插件定义获取解决方案名
					if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
						String solutionPluginName = entityID.substring(0, entityID.lastIndexOf("."));
						SolutionPluginDefinition solutionPluginDefinition = ((SolutionPluginDefinitionManager) ObjectContainer
								.getInstance(SolutionPluginDefinitionManager.class))
								.getSolutionPlugin(solutionPluginName);
						String solutionName = solutionPluginDefinition.getSolutionName();
						String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
						String formDataSourceSimpleName = formDataSource.attributeValue("name");
						// Only the last dot segment of the data source name goes into the class
						// name.
						if (formDataSourceSimpleName.contains(".")) {
							formDataSourceSimpleName = formDataSourceSimpleName
									.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
						}
						// Form "x.Sales" with data source "Lines" gives
						// "<solution>.layers.<layer>.forms.Sales.datasource.Form_Sales_DataSource_Lines".
						entityFullyQualifiedName = String
								.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s",
										solutionName,
										hostingLayer,
										formSimpleName,
										formSimpleName,
										formDataSourceSimpleName);
					} else if ("app".equals(createdLayer) && "plg".equals(modifiedLayer)) {
						String solutionPluginName = LayerChainContext.getCurrentSolutionPluginName();
						String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
						String formDataSourceSimpleName = formDataSource.attributeValue("name");
						if (formDataSourceSimpleName.contains(".")) {
							formDataSourceSimpleName = formDataSourceSimpleName
									.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
						}
						entityFullyQualifiedName = String
								.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s",
										solutionPluginName,
										hostingLayer,
										formSimpleName,
										formSimpleName,
										formDataSourceSimpleName);
					} else {
						String solutionName = entityID.substring(0, entityID.lastIndexOf("."));
						String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
						String formDataSourceSimpleName = formDataSource.attributeValue("name");
						if (formDataSourceSimpleName.contains(".")) {
							formDataSourceSimpleName = formDataSourceSimpleName
									.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
						}
						entityFullyQualifiedName = String
								.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s",
										solutionName,
										hostingLayer,
										formSimpleName,
										formSimpleName,
										formDataSourceSimpleName);
					}
				} else {
					// Here neither the form name nor the data source name is trimmed to its last
					// segment.
					entityFullyQualifiedName = String.format(
							"dravedor.erp.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s",
							hostingLayer,
							formName, formName, formDataSource.attributeValue("name"));
				}
			}
		}
		// Null when the entity type or the class ID kind matched no branch above.
		return entityFullyQualifiedName;
	}
}
