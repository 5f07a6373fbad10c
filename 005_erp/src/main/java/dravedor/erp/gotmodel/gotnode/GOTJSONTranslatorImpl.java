/*
 * Converts GOT metadata entities (enums, data types, tables, forms, menu items, menus) from their
 * stored XML into JSON through GOTXML2Json. The full translator() pulls every entity of each kind
 * from the GOTManager in the ObjectContainer and assembles one ordered JSON document with
 * DataDictionary, MenuItems, Menus and MainMenu sections. The main menu is built in two passes
 * over a dom4j tree. The first pass picks a MainMenu.xml file by solution name or current layer,
 * sorts the menus by its menuId order, filters them by solution and marks their visibility. The
 * second pass replaces each MenuRefMenuItem reference with the referenced menu item's XML before
 * converting to JSON.
 */
package dravedor.erp.gotmodel.gotnode;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.GOTXML2Json;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GOTJSONTranslatorImpl implements GOTJSONTranslator {
	
	/**
	 * Used only to record a failed menu sort, at debug level.
	 */
	private static Logger log = Logger.getLogger(GOTJSONTranslatorImpl.class);
	
	/**
	 * Looked up inside whichever resource directory translatorMainMenu chooses; its menuId
	 * properties fix the order of the top-level menus.
	 */
	private static final String MainMenuFileName = "MainMenu.xml";

	/**
	 * Each section object first gets an "id" key holding its own section name, then one entry per
	 * entity keyed by entity name. JSONObject(true) keeps insertion order, so the output follows
	 * the manager's iteration order. Because put replaces existing keys, two entities with the
	 * same name leave only the later one, and an entity named "id" overwrites the section id.
	 */
	@Override
	public String translator() {
		
		//构造字典
		JSONObject jsonDataDictionary = new JSONObject(true);
		
		//GOT元数据管理器
		GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
		
		//构造枚举
		JSONObject jsonEnums = new JSONObject(true);
		jsonEnums.put("id", "Enums");
		
		Collection<GOT_Enum> enumList = manager.getEntitys(GOT_Enum.class);
		
		for(GOT_Enum entity : enumList){
			jsonEnums.put(entity.getName(), doTranslator(entity));
		}
		
		jsonDataDictionary.put("Enums", jsonEnums);
		
		//构造数据类型
		JSONObject jsonDataTypes = new JSONObject(true);
		jsonDataTypes.put("id", "DataTypes");
		
		Collection<GOT_DataType> dataTypes = manager.getEntitys(GOT_DataType.class);
		for(GOT_DataType dataType : dataTypes){
			jsonDataTypes.put(dataType.getName(), doTranslator(dataType));
		}
		
		jsonDataDictionary.put("DataTypes", jsonDataTypes);
		
		//构造表
		JSONObject jsonTables = new JSONObject(true);
		jsonTables.put("id", "Tables");
		
		Collection<GOT_Table> tables = manager.getEntitys(GOT_Table.class);
		for(GOT_Table table : tables){
			jsonTables.put(table.getName(), doTranslator(table));
		}
		
		jsonDataDictionary.put("Tables", jsonTables);
		
		//构造菜单项
		JSONObject jsonMenuItems = new JSONObject(true);
		jsonMenuItems.put("id", "MenuItems");
		
		Collection<GOT_MenuItem> menuItems = manager.getEntitys(GOT_MenuItem.class);
		for(GOT_MenuItem menuItem : menuItems){
			jsonMenuItems.put(menuItem.getName(), doTranslator(menuItem));
		}
		
		//构造菜单
		JSONObject jsonMenus = new JSONObject(true);
		jsonMenus.put("id", "Menus");
		
		Collection<GOT_Menu> menus = manager.getEntitys(GOT_Menu.class);
		for(GOT_Menu menu : menus){
			jsonMenus.put(menu.getName(), doTranslator(menu));
		}
		
		//构造主菜单
		JSONObject jsonMainMenu = translatorMainMenu(null);
		
		JSONObject jsonGOT = new JSONObject(true);
		jsonGOT.put("DataDictionary", jsonDataDictionary);
		jsonGOT.put("MenuItems", jsonMenuItems);
		jsonGOT.put("Menus", jsonMenus);
		jsonGOT.put("MainMenu", jsonMainMenu);
		
		return jsonGOT.toJSONString();
	}

	@Override
	public String translator(GOT_Enum entity) {
		return doTranslator(entity).toJSONString();
	}
	
	/**
	 * Parses the stored XML, converts its root element, and wraps a dom4j parse failure in an
	 * ERPException that keeps the cause.
	 */
	private JSONObject doTranslator(GOT_Enum entity) {
		try {
			String xml = entity.getEntityXml();
			
			Element element = DocumentHelper.parseText(xml).getRootElement();
			
			JSONObject jsonEntity = GOTXML2Json.EnumXml2Json(element,null);
			
			return jsonEntity;
			
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "Enum XML转换JSON错误",e);
		}
	}
	
	@Override
	public String translator(GOT_DataType entity) {
		return doTranslator(entity).toJSONString();
	}
	
	private JSONObject doTranslator(GOT_DataType entity) {
		try {
			String xml = entity.getEntityXml();
			
			Element element = DocumentHelper.parseText(xml).getRootElement();
			
			JSONObject jsonEntity = null;
			GOT_DataType dataType = entity;
			// The converter is chosen by the kind of data type: string and component types have
			// their own converters, and every other kind goes through the generic one.
			if(dataType.getDravedorDataType() == DravedorDataType.TypeString){
				jsonEntity = GOTXML2Json.StringDataTypeXml2Json(element,null);
			}
			else if(dataType.getDravedorDataType() == DravedorDataType.TypeComponent){
				jsonEntity = GOTXML2Json.ComponentDataTypeXml2Json(element,null);
			}
			else{
				jsonEntity = GOTXML2Json.DataTypeXml2Json(element,null);
			}
			
			return jsonEntity;
			
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "DataType XML转换JSON错误",e);
		}
	}
	
	@Override
	public String translator(GOT_Table entity) {
		return doTranslator(entity).toJSONString();
	}
	
	private JSONObject doTranslator(GOT_Table entity) {
		try {
			String xml = entity.getEntityXml();
			
			Element element = DocumentHelper.parseText(xml).getRootElement();
			
			JSONObject jsonEntity = GOTXML2Json.TableXml2Json(element,null);
			
			return jsonEntity;
			
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "Table XML转换JSON错误",e);
		}
	}

	@Override
	public String translator(GOT_Form entity) {
		return doTranslator(entity).toJSONString();
	}
	
	private JSONObject doTranslator(GOT_Form entity) {
		try {
			String xml = entity.getEntityXml();
			
			Element element = DocumentHelper.parseText(xml).getRootElement();
			
			JSONObject jsonEntity = GOTXML2Json.FormXml2Json(element,null);
			
			return jsonEntity;
			
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "MenuItem XML转换JSON错误",e);
		}
	}
	
	@Override
	public String translator(GOT_MenuItem entity) {
		return doTranslator(entity).toJSONString();
	}
	
	/**
	 * After conversion, Properties.Label.V is overwritten with entity.getLabel(). The converted
	 * JSON must therefore contain a Properties object with a Label object; if either is missing,
	 * getJSONObject yields null and a NullPointerException follows.
	 */
	private JSONObject doTranslator(GOT_MenuItem entity) {
		try {
			String xml = entity.getEntityXml();
			
			Element element = DocumentHelper.parseText(xml).getRootElement();
			
			JSONObject jsonEntity = GOTXML2Json.MenuItemXml2Json(element,null);
			
			JSONObject propertiesJson = jsonEntity.getJSONObject("Properties");
			
			propertiesJson.getJSONObject("Label").put("V", entity.getLabel());
			
			return jsonEntity;
			
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "MenuItem XML转换JSON错误",e);
		}
	}

	@Override
	public String translator(GOT_Menu entity) {
		return doTranslator(entity).toJSONString();
	}
	
	private JSONObject doTranslator(GOT_Menu entity) {
		try {
			String xml = entity.getEntityXml();
			
			Element element = DocumentHelper.parseText(xml).getRootElement();
			
			JSONObject jsonEntity = GOTXML2Json.MenuXml2Json(element,null);
			
			return jsonEntity;
			
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "Menu XML转换JSON错误",e);
		}
	}

	@Override
	public String translatorSolutionMainMenu(String solutionName) {
		return translatorMainMenu(solutionName).toJSONString();
	}
	
	/**
	 * Builds a Menu element named MainMenu, appends each selected menu's parsed XML as a child,
	 * inlines the referenced menu items, and converts the tree. Parse failures in either pass
	 * become ERPExceptions with distinct messages.
	 */
	private JSONObject translatorMainMenu(String solutionName) {
		
		Element mainMenu = DocumentHelper.createElement("Menu");
		mainMenu.addAttribute("name", "MainMenu");
		
		//获取所有菜单
		try 
		{
			List<GOT_Menu> menus = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Menu.class);

			File mainMenuConfigXml = null;
			// With a solution name, the first existing definition wins: solution extension, then
			// solution, then the "ent" layer. In this branch the chosen file's existence is not
			// checked, so a missing file just leaves menuOrders empty.
			if(StringUtils.isNotBlank(solutionName)){
				//获取主菜单定制文件MainMenu.xml
				//优先级：解决方案扩展 > 解决方案模型 > 企业层模型
				SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
				if(extensionDefinitionManager.solutionExtensionExists(solutionName)){
					SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
					mainMenuConfigXml = new File(extensionDefinition.getExtensionResourceDir(),MainMenuFileName);
				}
				else{
					SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
					if(solutionDefinitionManager.solutionExists(solutionName)){
						SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
						mainMenuConfigXml = new File(solutionDefinition.getSolutionResourceDir(),MainMenuFileName);
					}
					else{
						LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
						LayerDefination layerDefination = definationManager.getLayer("ent");
						mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(),MainMenuFileName);
					}
				}
			}
			else{
				//按当前层确定主菜单定制文件：
				//应用集成层（app）：仅有一个解决方案时取该解决方案的
				//插件层（plg）：针对一个解决方案，且插件数量为1时，取插件的，否则取解决方案的
				//扩展层（ext）：针对一个解决方案，优先取扩展的，否则取解决方案的
				//其它层：取当前层的
				
				LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
				// App layer: the solution's file is used only when exactly one solution is
				// defined. With zero or several solutions, or when that file is absent, the "ent"
				// layer's file is used.
				if("app".equals(definationManager.getCurrentLayer().getLayerName())){
					List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
					if(solutionDefinitions.size() == 1){
						mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(),MainMenuFileName);
					}
					
					//获取不到，取企业层的
					if(mainMenuConfigXml == null || !mainMenuConfigXml.exists()){
						LayerDefination layerDefination = definationManager.getLayer("ent");
						mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(),MainMenuFileName);
					}
				}
				else if("plg".equals(definationManager.getCurrentLayer().getLayerName())){
					List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
					if(solutionDefinitions.size() == 1){
						List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionDefinitions.get(0).getSolutionName());
						if(solutionPlugins.size() == 1){
							mainMenuConfigXml = new File(solutionPlugins.get(0).getPluginResourceDir(),MainMenuFileName);
						}
						
						//获取不到，取解决方案的
						if(mainMenuConfigXml == null || !mainMenuConfigXml.exists()){
							mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(),MainMenuFileName);
						}
					}
					
					//获取不到，取企业层的
					if(mainMenuConfigXml == null || !mainMenuConfigXml.exists()){
						LayerDefination layerDefination = definationManager.getLayer("ent");
						mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(),MainMenuFileName);
					}
				}
				else if("ext".equals(definationManager.getCurrentLayer().getLayerName())){
					List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
					if(solutionDefinitions.size() == 1){
						// getSolutionExtension may return null here, which the next check handles
						// by falling back to the solution's file.
						SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionDefinitions.get(0).getSolutionName());
						
						if(solutionExtension != null){
							mainMenuConfigXml = new File(solutionExtension.getExtensionResourceDir(),MainMenuFileName);
						}
						
						//获取不到，取解决方案的
						if(mainMenuConfigXml == null || !mainMenuConfigXml.exists()){
							mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(),MainMenuFileName);
						}
					}
					
					//获取不到，取企业层的
					if(mainMenuConfigXml == null || !mainMenuConfigXml.exists()){
						LayerDefination layerDefination = definationManager.getLayer("ent");
						mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(),MainMenuFileName);
					}
				}
				else {
					LayerDefination layerDefination = definationManager.getCurrentLayer();
					mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(),MainMenuFileName);
				}
			}
			
			// Holds menu ids in file order; a menu's index in this list is its sort rank.
			List<String> menuOrders = new ArrayList<String>();
			if(mainMenuConfigXml != null && mainMenuConfigXml.exists()){
				Element mainMenuConfigurationElement = FileUtils.readFileToDocument(mainMenuConfigXml).getRootElement();
				
				// The XPath is relative to the file's root: menuId properties under
				// menu-configuration children. Their trimmed text must equal a menu's getId() for
				// that menu to be ranked.
				List<Element> menuIdPropertys = mainMenuConfigurationElement.selectNodes("./menu-configuration/property[@name='menuId']");
				
				for (Element menuIdProperty : menuIdPropertys) {
					menuOrders.add(menuIdProperty.getTextTrim());
				}
			}
			
			// If sorting throws, the failure is only logged at debug level and the main menu is
			// still built from the list as it stands.
			try {
				//排序，先按照mainMenuConfigXml，未配置的排在后面，按照名称排序
				Collections.sort(menus, new Comparator<GOT_Menu>(){  
		             // Configured menus come first, ordered by their position in menuOrders;
		             // unconfigured menus follow, ordered by name. Example: menuOrders [B, A] with
		             // menus B, A, C (name "x") and D (name "a") gives B, A, D, C. indexOf uses
		             // the first occurrence, so a duplicated id in the file ranks at its first
		             // position.
		             public int compare(GOT_Menu o1, GOT_Menu o2) {
		            	 int o1Index = menuOrders.indexOf(o1.getId());
		            	 int o2Index = menuOrders.indexOf(o2.getId());
		            	 
		            	 if(o1Index == -1 && o2Index == -1){
		            		 //如果都没有配置，则按照名称的字符串由小到大排序
		            		 if(o1.getName().equals(o2.getName())){
		            			 return 0;
		            		 }
		            		 
		            		 return o1.getName().compareTo(o2.getName());
		            	 }
		            	 
		            	 if(o1Index == -1)
		            	 {
		            		 return 1;
		            	 }
		            	 
		            	 if(o2Index == -1){
		            		 return -1;
		            	 }
		            	 
		            	 return o1Index - o2Index;
		             }  
				}); 
			} catch (Exception e) {
				log.debug("菜单排序错误", e);
			}
					
			//遍历创建主菜单
			for(GOT_Menu menuEntity : menus){
				
				//按解决方案过滤菜单
				if(StringUtils.isNotBlank(solutionName)){
					LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
					if(gotEntityManager.isSolutionEntityId(menuEntity.getId())){
						if("app".equals(menuEntity.getCreatedLayer()) || "ext".equals(menuEntity.getCreatedLayer())){
							String entitySolutionName = menuEntity.getId().substring(0, menuEntity.getId().lastIndexOf("."));
							if(!solutionName.equals(entitySolutionName)){
								continue;
							}
						}
						else if("plg".equals(menuEntity.getCreatedLayer())){
							String solutionPluginName = menuEntity.getId().substring(0, menuEntity.getId().lastIndexOf("."));
							SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
							SolutionPluginDefinition solutionPluginDefinition = pluginDefinitionManager.getSolutionPlugin(solutionPluginName);
							if(!solutionPluginDefinition.getSolutionName().equals(solutionName)){
								continue;
							}
						}
						else{
							throw new ERPException(ERPExceptionType.ERROR,String.format("此情况暂不支持，菜单%s创建层错误", menuEntity.getId()));
						}
					}
					else{
						if(!solutionName.equals(FrameworkEnvironment.getObjectsSolutionName())){
							continue;
						}
					}
				}
				
				// Each menu's XML is parsed afresh, so the elements added to mainMenu belong to
				// this call only.
				Element menu = DocumentHelper.parseText(menuEntity.getEntityXml()).getRootElement();
				
				// The menu's Visible property always ends up set to isVisible(). When none is
				// found, one is appended under Properties, which must already exist.
				Element visibleProperty = GOTHelper.getProperty(menu, "Visible");
				if(visibleProperty == null){
					visibleProperty = menu.element("Properties").addElement("Property");
					visibleProperty.addElement("Name").addText("Visible");
					visibleProperty.addElement("Value");
				}
				
				visibleProperty.element("Value").setText(Boolean.toString(menuEntity.isVisible()));
				
				mainMenu.add(menu);
			}
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR,"MainMenu节点构建异常",e);
		}
		
		//MainMenu合并MenuItem
		try {
			// Matches MenuRefMenuItem elements at any depth below mainMenu's children. The list is
			// taken before any change, so the menu items inserted below are not revisited.
			String xpath = "*//MenuRefMenuItem";
			List<Element> items = mainMenu.selectNodes(xpath);
			for(Element item : items){
				
				// A reference whose MenuItem property has no refentityid attribute is skipped and
				// left in place until the removal loop.
				String menuitemId = getProperty(item, "MenuItem").attributeValue("refentityid");
				if(menuitemId == null)
					continue;
				
				GOT_MenuItem menuItemEntity = ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuitemId);
				
				// An unknown menu item id fails with a NullPointerException carrying the id in its
				// message.
				Objects.requireNonNull(menuItemEntity, String.format("MenuItem【id='%s'】实体不存在",menuitemId));
				
				Element menuitem = DocumentHelper.parseText(menuItemEntity.getEntityXml()).getRootElement();
				// Records the reference's id on the inlined item so the item's position in the
				// menu can still be identified after the reference is removed.
				menuitem.addAttribute("idInMenu", item.attributeValue("id"));
				
				
				// 添加Visible属性
				Element ep = menuitem.element("Properties").addElement("Property");
				ep.addElement("Name").addText("Visible");
				ep.addElement("Value").addText(getPropertyValue(item, "Visible"));
				
				
				// 如果MainMenu下MenuItem属性中标题属性不为空以标题属性为主，为空且MenuItem中标题也为空时取MenuItem实体的Label
				Element pRLabel = getProperty(item, "Label");
				Element pLabel = getProperty(menuitem, "Label");
				
				if(!pRLabel.elementText("Value").equals("")){
					pLabel.element("Value").setText(pRLabel.elementText("Value"));
				}
				else if(pLabel.elementText("Value").equals("")){
					pLabel.element("Value").setText(menuItemEntity.getLabel());
				}
				
				//在item之前插入menuitem，item随后统一移除
				Element parent = item.getParent();
				List<Element> list = parent.elements();
				for(int i=0; i<list.size() ; i++){
					
					Element child = list.get(i);
					if(child.equals(item)){
						list.add(i, menuitem);
						break;
					}
				}

			}
			
			// All references, including skipped ones, are detached only after every insertion is
			// done.
			for(Element item : items){
				item.getParent().remove(item);
			}
			
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR,"MainMenu拟合MenuItem异常",e);
		}
		
		return GOTXML2Json.MainMenuXml2Json(mainMenu,null);
	}
	
	/**
	 * Returns null when the element or property is missing; otherwise returns the text of the
	 * property's Value child.
	 */
	private static String getPropertyValue(Element element,String propertyName){
		Element property = getProperty(element, propertyName);
		if(property == null){
			return null;
		}
		
		return property.elementText("Value");
	}
	
	private static Element getProperty(Element element,String propertyName){
		
		if(element == null || propertyName == null){
			return null;
		}
		
		// Property names are spliced into the XPath literal as is; selectSingleNode returns only
		// the first match.
		String xpath = String.format("Properties/Property[Name='%s']", propertyName);
		
		Element proEl = (Element)element.selectSingleNode(xpath);//认为各xml属性名没有重复
		
		return proEl;
	}
}
