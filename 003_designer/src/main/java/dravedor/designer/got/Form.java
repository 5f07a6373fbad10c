/*
 * Generates and maintains the server Java and client JavaScript sources for a form whose
 * definition is held as XML in entityElement, with original as the pre-edit copy. saveOther
 * resolves source roots from the layer (app, plg, ext or a core layer) and creates the package
 * folders. It then renders Java through XSLT templates and builds JS by string concatenation.
 * Where the form or a data source was renamed, it moves and patches existing files, then rewrites
 * index.js imports. deleteOther reverses this for a delete, and validateRevert blocks reverts that
 * would orphan current-layer table changes.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Form entity that overrides Entity's validate, save and delete hooks, so that saving a form also
 * regenerates its sources on disk.
 */
public class Form extends Entity {
	private Logger log = Logger.getLogger(Form.class);
	/**
	 * Builds the form from an already loaded XML document, passing the operation through to
	 * Entity.
	 */
	public Form(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}
	/**
	 * Builds the form by id with the entity type fixed to EntityType.Form.
	 */
	public Form(EntityOperation _opr, String _id) {
		super(_opr, EntityType.Form, _id);
	}

	/**
	 * Prefixes the name with forms/ before the base class builds the full XML path, e.g. name X
	 * gives super.getPathXml("forms/X").
	 */
	protected String getPathXml(String _name) {
		return super.getPathXml("forms/" + _name);
	};

	/**
	 * Resolves the simple name first, so a form with simple name S maps to forms/S/Form_S plus the
	 * suffix, matching the folder layout saveOther creates.
	 */
	protected String getPathJava(String _name, String suffix) {
		GOTEntityManager _got = ObjectContainer.getInstance(GOTEntityManager.class);
		String simpleName = _got.getEntitySimpleName(_name);
		return super.getPathJava("forms/" + simpleName + "/Form_"
				+ simpleName, suffix);
	};

	/**
	 * Blocks a revert when a referenced table, created in another layer, has a field or field
	 * group marked modified in the current layer. Each such item adds one message line, and only
	 * an empty message falls back to the base check.
	 */
	protected String validateRevert() {
		StringBuffer validateMsg = new StringBuffer();
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination currentLayer = layerDefinationManager.getCurrentLayer();
		Element tableField;
		// Data sources are read from the pre-edit element original, not from entityElement.
		List<Element> formDataSources = original.selectNodes("FormDataSources/FormDataSource");
		for (Element formDataSource : formDataSources) {
			Element tablePropElement = GOTHelper.getProperty(formDataSource, "Table");
			// The Table property's refentityid selects the backing table element.
			Element tableElement = GOTHelper.getTable(tablePropElement.attributeValue("refentityid"));
			// Tables created in the current layer are skipped; only tables from other layers are
			// checked for current-layer modifications.
			if (!currentLayer.getLayerName().equals(tableElement.attributeValue("createdLayer"))) {
				List<Element> formDataSourceFields = formDataSource.selectNodes("FormDataSourceFields/FormDataSourceField");
				for (Element formDataSourceField : formDataSourceFields) {
					Element fieldProp = GOTHelper.getProperty(formDataSourceField, "Field");
					// Matches the data-source field to a table field by refinnerid; a field the
					// table no longer has yields null and is passed over.
					tableField = (Element)tableElement.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldProp.attributeValue("refinnerid")));
					if (tableField != null) {
						if (currentLayer.getLayerName().equals(tableField.attributeValue("modifiedLayer"))) {
							validateMsg.append("TableField在当前层被修改："+ tableField.attributeValue("name")+"\n");
						}
					}
				}
				List<Element> formDataSourceFieldGroups = formDataSource.selectNodes("FormDataSourceFieldGroups/FormDataSourceFieldGroup");
				for (Element formDataSourceFieldGroup : formDataSourceFieldGroups) {
					tablePropElement = GOTHelper.getProperty(formDataSourceFieldGroup, "FieldGroup");
					// Same lookup for field groups, keyed by the FieldGroup property's refinnerid.
					Element tableFieldGroup = (Element)tableElement.selectSingleNode(String.format("TableFieldGroups/TableFieldGroup[@id='%s']", tablePropElement.attributeValue("refinnerid")));
					if (tableFieldGroup != null) {
						if (currentLayer.getLayerName().equals(tableFieldGroup.attributeValue("modifiedLayer"))) {
							validateMsg.append("TableFieldGroup在当前层被修改："+ tablePropElement.attributeValue("name")+"\n");
						}
					}
				}
			}
		}
		// Any collected message takes precedence over the base check and is wrapped by
		// ProjectConst.ERROR.
		if (validateMsg.length() > 0)
			return ProjectConst.ERROR(validateMsg.toString());
		else
			return super.validateRevert();
	}



	/**
	 * Forms add no delete-time condition of their own.
	 */
	@Override
	protected boolean validateDeleteOther() {
		return true;
	}

	/**
	 * Forms add no save-time validation and return an empty message.
	 */
	@Override
	protected String validateSaveOther() {
		return "";
	}

	@Override
	protected boolean validateSyncOther() {
		return true;

	}

	/**
	 * Regenerates every source for the form in a fixed order: roots, folders, layer update, Java
	 * base, client base JS, editable Java, editable JS, data-source files, old-folder cleanup, and
	 * index.js. Any step returning false aborts the save with false, and files written by earlier
	 * steps stay on disk.
	 */
	@Override
	protected boolean saveOther() {
		// ================generate java files begin================//
		String modifiedLayer=getModifiedLayer();
		// Three roots are used: server Java sources, the client root that holds index.js, and the
		// client source dir that holds forms/.
		File serverSourceDir;
		File clientRootSourceDir;
		File clientSourceDir;
		// Solution entities pick a locator by modified layer: app uses the solution, plg the
		// plugin inside its owning solution, ext the solution's extension, and any other layer
		// throws. Non-solution entities use the layer's own directories.
		if (isSolutionEntity()) {
			if ("app".equals(modifiedLayer)) {
				serverSourceDir = ObjectContainer.getInstance(SolutionLocator.class)
						.getSolutionSourceDir(getSolutionName());
				clientRootSourceDir = ObjectContainer.getInstance(SolutionLocator.class)
						.getSolutionClientSourceRootDir(getSolutionName());
				clientSourceDir = ObjectContainer.getInstance(SolutionLocator.class)
						.getSolutionClientSourceDir(getSolutionName());
			} else if ("plg".equals(modifiedLayer)) {
				String solutionPluginName = getSolutionPluginName();
				SolutionPluginDefinition solutionPlugin = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
				serverSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
						.getSolutionPluginSourceDir(solutionPlugin.getSolutionName(),solutionPluginName);
				clientRootSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
						.getSolutionPluginClientSourceRootDir(solutionPlugin.getSolutionName(),solutionPluginName);
				clientSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
						.getSolutionPluginClientSourceDir(solutionPlugin.getSolutionName(),solutionPluginName);
			}else if("ext".equals(modifiedLayer)){
				serverSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir
						(getSolutionName());
				clientRootSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class)
						.getSolutionExtensionClientSourceRootDir(getSolutionName());
				clientSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class)
						.getSolutionExtensionClientSourceDir(getSolutionName());
			} else {
				throw new ERPException("无法获取Form节点的Java路径！");
			}
		} else {
			serverSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(modifiedLayer);
			clientRootSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceRootDir(modifiedLayer);
			clientSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceDir(modifiedLayer);
		}
		// Server sources live in forms/<simpleName> with base, datasource and datasource/base
		// subfolders, mirrored under the client forms folder.
		File formServerPackagePath = new File(serverSourceDir, "/forms/" + getSimpleName());
		File clientFormsPackagePath = new File(clientSourceDir, "/forms/");
		// Folders are found or created one by one, and the first failure returns false before any
		// file is written.
		if (!FileIO.findOrCreateFolder(formServerPackagePath.getAbsolutePath())) {
			return false;
		}
		
		if (!FileIO.findOrCreateFolder(new File(clientFormsPackagePath, getSimpleName()).getAbsolutePath()))
			return false;
		if (!FileIO.findOrCreateFolder(new File(formServerPackagePath, "/base").getAbsolutePath())) {
			return false;
		}
		
		if (!FileIO.findOrCreateFolder(new File(clientFormsPackagePath, getSimpleName()+"/base").getAbsolutePath()))
			return false;
		
		if (!FileIO.findOrCreateFolder(new File(formServerPackagePath, "/datasource").getAbsolutePath())) {
			return false;
		}
		
		if (!FileIO.findOrCreateFolder(new File(clientFormsPackagePath, getSimpleName()+"/datasource").getAbsolutePath()))
			return false;
		
		if (!FileIO.findOrCreateFolder(new File(formServerPackagePath, "/datasource/base").getAbsolutePath())) {
			return false;
		}
		
		if (!FileIO.findOrCreateFolder(new File(clientFormsPackagePath, getSimpleName()+"/datasource/base").getAbsolutePath()))
			return false;
		
		
		// Runs once the folders exist and before any source is generated; see updateModifiedLayer
		// for how data-source layers are raised.
		updateModifiedLayer();
		
		//================generate java files end================//
		
		//================generate  java file begin================//
		String origName;
		String origSimpleName;
		// A null original is treated as a new form, so both old names become empty and the rename
		// branches that test origName for blankness are skipped.
		if(original == null) {
			origName = "";
			origSimpleName = "";
		}else {
			origName = original.attributeValue("name");
			origSimpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(origName);
		}
		String simpleName = getSimpleName();
		// Every generated JS line ends with the platform line separator.
		String lineSeparator = System.getProperty("line.separator");
		
		// Resource prefix for the templates; the suffixes JavaBase.xslt, Java.xslt,
		// DataSourceBase.xslt and DataSource.xslt complete it.
		String pathXslt = "/Xslt/GOT/Form_";
		String pathXml;
		
		Map<String,Object> params;
		
		//generate Form java base
		params = new HashMap<>();
		params.put("Layer", modifiedLayer);
		// The underlying layer decides whether the generated base code extends a lower layer's
		// class.
		String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class)
				.getEntityUnderlyingLayer(entityType, id);
		// A form created in app but modified in plg is generated as if no lower layer existed,
		// using the sentinel Dravedor_ERP_No_More_Layer.
		if ("app".equals(getCreatedLayer()) && "plg".equals(getModifiedLayer())) {
			lowerLayer = "Dravedor_ERP_No_More_Layer";
		}
		// LowerLayer parameters are set only when a lower layer exists and the form was created in
		// a different layer than the one modifying it. The lower prefix is the solution for app
		// and ext, the plugin for plg, and dravedor.erp otherwise.
		if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !getCreatedLayer().equals(getModifiedLayer())) {
			params.put("LowerLayer", lowerLayer);
			if ("app".equals(lowerLayer)) {
				params.put("LowerLayerPackagePrefix", getSolutionName());
			} else if ("plg".equals(lowerLayer)) {
				params.put("LowerLayerPackagePrefix", getSolutionPluginName());
			}else if ("ext".equals(lowerLayer)) {
				params.put("LowerLayerPackagePrefix", getSolutionName());
			} else {
				params.put("LowerLayerPackagePrefix", "dravedor.erp");
			}
		}
		// Own package prefix: the plugin name when modified in plg, the solution name in other
		// solution layers, and dravedor.erp for core layers.
		if (isSolutionEntity()) {
			if("plg".equals(getModifiedLayer())){
				params.put("PackagePrefix", getSolutionPluginName());
			}else{
				params.put("PackagePrefix", getSolutionName());
			}
		} else {
			params.put("PackagePrefix", "dravedor.erp");
		}
		
		GOTEntityManager _got = ObjectContainer.getInstance(GOTEntityManager.class);
		String formSimpleName = _got.getEntitySimpleName(name);
		
		params.put("EntitySimpleName", formSimpleName);
		params.put("FormType", GOTHelper.getPropertyValue( entityElement, "FormType"));
		// Queries run by default; the scan below can switch this off.
		params.put("ExecuteQuery","true");
		
		// Radio类型的Plugin FormItem同时填写了数据源和数据列时，不自动执行查询
		List<Element> radioFormItems = entityElement.selectNodes(String.format("./FormDesign//FormItem[@type='Plugin' and @modifiedLayer='%s']/Properties/Property/Name[text()='PluginType']/../Value[text()='Radio']/../../..",modifiedLayer));
		for(Element radioFormItemElement:radioFormItems){
			Element dataSourceProperty = GOTHelper.getProperty(radioFormItemElement,"DataSource");
			Element dataColumnProperty = GOTHelper.getProperty(radioFormItemElement,"DataColumn");
			// The first item with both a non-blank DataSource innerid and a non-blank DataColumn
			// refinnerid sets ExecuteQuery to false and ends the scan. Items missing either
			// property are skipped.
			if(dataSourceProperty!=null && StringUtils.isNotBlank(dataSourceProperty.attributeValue("innerid"))){
				if(dataColumnProperty!=null&&StringUtils.isNotBlank(dataColumnProperty.attributeValue("refinnerid"))){
					params.put("ExecuteQuery","false");
					break;
				}
			}
		}

		// OutLowerConstant flags the same app-created, plg-modified case that suppressed the lower
		// layer above.
		if ("app".equals(getCreatedLayer()) && "plg".equals(getModifiedLayer())) {
			params.put("OutLowerConstant", "true");
		} else {
			params.put("OutLowerConstant", "false");
		}
		
		// The saved XML under the current name is the input for each form-level template.
		pathXml = getPathXml(name);
		
		// The Java base class is regenerated on every save that reaches this point, replacing the
		// previous base file.
		if (!XMLHelper.transform(Form.class.getResource(pathXslt + "JavaBase.xslt"), pathXml, getPathJavaBase(name), params))
			return false;
		
		// When the name changes only in letter case, e.g. Sales to SALES, the base file at the old
		// spelling is renamed to the new one. Other renames leave the old base file to the
		// server-folder cleanup further down.
		if (StringHelper.isNotBlank(origName) && !origName.equals(name)) {
			if (origName.equalsIgnoreCase(name)) {
				File origJavaBase = new File(getPathJavaBase(origName));
				File newJavaBase = new File(getPathJavaBase(name));
				if (origJavaBase.exists()) {
					FileIO.rename(origJavaBase.getAbsolutePath(), newJavaBase.getAbsolutePath());
				}
			}
		}
		

		// The client base class lists every form item and data source as static name constants.
		StringBuffer codeBuffer = new StringBuffer();
		//generate clientbase file for Form
		codeBuffer.append("export default class FormBase_").append(formSimpleName).append(lineSeparator);
		codeBuffer.append("{").append(lineSeparator);
		
		List<Element> formItems = entityElement.selectNodes("./FormDesign//FormItem");
		for(Element formItemElement:formItems){
			String formItemName = formItemElement.attributeValue("name");
			// Dots become underscores in the identifier while the value keeps the full name, e.g.
			// item a.b gives static a_b="a.b";.
			codeBuffer.append("    ").append(String.format("static %s=\"%s\";", formItemName.replace(".", "_"), formItemName)).append(lineSeparator);
		}
		
		List<Element> formDataSourceElements = entityElement.selectNodes("./FormDataSources/FormDataSource");
		for(Element formDataSourceElement : formDataSourceElements){
			String formDataSourceName = formDataSourceElement.attributeValue("name");
			// Data-source constants carry a __DS_ prefix, e.g. data source Cust gives static
			// __DS_Cust="Cust";.
			codeBuffer.append("    ").append(String.format("static __DS_%s=\"%s\";", formDataSourceName.replace(".", "_"),formDataSourceName)).append(lineSeparator);
		}

		codeBuffer.append("}").append(lineSeparator);
		
		File formBaseJsPath = new File(clientFormsPackagePath,String.format("%s/base/FormBase_%s.js",formSimpleName,formSimpleName));
		// On a rename the old client base file is deleted, because the file is regenerated in full
		// under the new name.
		if(StringUtils.isNotBlank(origName) && !name.equals(origName)){
			File origFormBaseJsPath = new File(clientFormsPackagePath,String.format("%s/base/FormBase_%s.js",origSimpleName,origSimpleName));
			if(origFormBaseJsPath.exists()){
				origFormBaseJsPath.delete();
			}
		}
		FileIO.save(formBaseJsPath.getAbsolutePath(), codeBuffer.toString());

		//generate server file
		String serverPackagePrefix = null;
		// serverPackagePrefix is the package expected in existing Java files and is used only to
		// rewrite their package, import and class lines.
		if (isSolutionEntity()) {
			String namespace;
			// A plg-created form modified in ext uses the solution name; any other plg-created
			// form uses the plugin name; all else uses the solution name. The prefix then reads
			// <namespace>.layers.<modifiedLayer>.forms.
			if ("plg".equals(GOTDom4jUtils.getCreatedLayer(entityElement))) {
				if("ext".equals(GOTDom4jUtils.getModifiedLayer(entityElement))){
					namespace = getSolutionName();
				}else{
					namespace = getSolutionPluginName();
				}
			} else {
				namespace = getSolutionName();
			}
			serverPackagePrefix = String.format("%s.layers.%s.forms",
					namespace, getModifiedLayer());
		} else {
			serverPackagePrefix = String
					.format("dravedor.erp.layers.%s.forms", getModifiedLayer());
		}

		// The editable Java class is generated only when no file exists at the old name's path;
		// otherwise it is kept and patched, so hand edits survive.
		String filePathJavaOrig = getPathJava(origName, "java");
		String filePathJavaNew = getPathJava(name, "java");
		if (!FileIO.exists(filePathJavaOrig)) {
			if (!XMLHelper.transform(Form.class.getResource(pathXslt + "Java.xslt"), pathXml, filePathJavaNew,params)) {
				return false;
			}
		} else {
			// A changed name moves the old file first, so the edits below load from the new path;
			// a failed move aborts the save.
			if (!origName.equals(name)) {
				if (!FileIO.rename(filePathJavaOrig, filePathJavaNew)) {
					return false;
				}
			}
			String javaCodeText = FileIO.load(filePathJavaNew);
			// replaceFirst treats its search text as a regular expression, so the dots in the
			// prefix match any character. Only the first package line, FormBase import and class
			// header are switched from the old simple name to the new one.
			javaCodeText = javaCodeText.replaceFirst(String.format("package "
					+ serverPackagePrefix + ".%s;", origSimpleName),
					String.format("package " + serverPackagePrefix + ".%s;",
							simpleName));
			javaCodeText = javaCodeText.replaceFirst(String.format("import "
					+ serverPackagePrefix
					+ ".%s.base.FormBase_%s", origSimpleName, origSimpleName),
					String.format("import " + serverPackagePrefix
							+ ".%s.base.FormBase_%s", simpleName, simpleName));
			javaCodeText = javaCodeText.replaceFirst(String.format(
					"public class Form_%s extends FormBase_%s", origSimpleName,
					origSimpleName),
					String.format("public class Form_%s extends FormBase_%s",
							simpleName, simpleName));
			if (!FileIO.save(filePathJavaNew, javaCodeText)) {
				return false;
			}

		}

		// generate client file
		File origFormJSPath = new File(clientFormsPackagePath,
				String.format("%s/Form_%s.js", origSimpleName, origSimpleName));
		// Client Form JS follows the same keep-and-patch rule. An existing file at the old name is
		// moved and its import, class header and registerClass line are rewritten with plain text
		// replace; otherwise a fresh stub is written.
		File formJSPath = new File(clientFormsPackagePath,String.format("%s/Form_%s.js", simpleName, simpleName));
		if (origFormJSPath.exists()) {
			if (!origName.equals(name)) {
				if (!FileIO.rename(origFormJSPath.getAbsolutePath(),formJSPath.getAbsolutePath())) {
					return false;
				}
			}
			String codeText = FileIO.load(formJSPath.getAbsolutePath());
			codeText = codeText.replace(String.format("import FormBase_%s from './base/FormBase_%s'; ",origSimpleName, origSimpleName),String.format("import FormBase_%s from './base/FormBase_%s'; ",simpleName, simpleName));
			codeText = codeText.replace(String.format("export default class Form_%s extends FormBase_%s ",origSimpleName, origSimpleName),String.format("export default class Form_%s extends FormBase_%s ",simpleName, simpleName));
			// The registerClass text is matched using the modifiedLayer captured at the start of
			// saveOther, so a line registered under another layer name is left unchanged.
			codeText = codeText.replace(String.format("ObjectContainer.registerClass({layerName:\"" + modifiedLayer + "\","
							+ "cls:Form_%s,clsName:\"Form_%s\"});",origSimpleName, origName),String.format("ObjectContainer.registerClass({layerName:\"" + modifiedLayer + "\","
							+ "cls:Form_%s,clsName:\"Form_%s\"});",simpleName, name));
			FileIO.save(formJSPath.getAbsolutePath(), codeText.toString());
		}else{
			// A new stub imports the base class and framework helpers, declares an empty subclass
			// and registers it under the current layer, with clsName Form_<full name>.
			codeBuffer = new StringBuffer();
			codeBuffer.append(String.format("import FormBase_%s from './base/FormBase_%s'; ",simpleName, simpleName)).append(lineSeparator);
			codeBuffer.append("import CommandResult from 'framework/CommandResult';").append(lineSeparator);
			codeBuffer.append("import ObjectContainer from 'framework/ObjectContainer';").append(lineSeparator);
			codeBuffer.append("import LayerUtil from 'framework/LayerUtil';").append(lineSeparator);
			codeBuffer.append(String.format("export default class Form_%s extends FormBase_%s {",simpleName, simpleName)).append(lineSeparator);
			codeBuffer.append(lineSeparator);
			codeBuffer.append( "}").append(lineSeparator);
			codeBuffer.append(String.format("ObjectContainer.registerClass({layerName:\"" + modifiedLayer + "\""
					+ ",cls:Form_%s,clsName:\"Form_%s\"});",simpleName, name));
			FileIO.save(formJSPath.getAbsolutePath(), codeBuffer.toString());
		}
		// ====================generate  java file end====================//

		// =============generate DataSourceFile begin==============//

		// initial all FormDataSource javapaths for orignal and new
		String origDataSourceJavaPath = new File(serverSourceDir, String.format("/forms/%s/datasource/Form_%s_DataSource_",origSimpleName,origSimpleName)).getAbsolutePath();
		// These paths are prefixes; a data source's simple name plus .java is appended later, e.g.
		// .../datasource/base/Form_S_DataSourceBase_ + Cust + .java.
		String origDataSourceBaseJavaPath = new File(serverSourceDir,String.format("/forms/%s/datasource/base/Form_%s_DataSourceBase_",origSimpleName, origSimpleName)).getAbsolutePath();
		String dataSourceJavaPath = new File(serverSourceDir,String.format("/forms/%s/datasource/Form_%s_DataSource_",getSimpleName(), getSimpleName())).getAbsolutePath();
		String dataSourceBaseJavaPath = new File(serverSourceDir,String.format("/forms/%s/datasource/base/Form_%s_DataSourceBase_",getSimpleName(), getSimpleName())).getAbsolutePath();
		
		// initial all FormDataSource clientRootFiles
		File origDataSourceJSPath = new File(clientFormsPackagePath,String.format("/%s/datasource/Form_%s_DataSource_",origSimpleName,origSimpleName));
		// Client prefixes mirror the server ones under the client forms folder and later take a
		// name plus .js.
		File origDataSourceBaseJSPath = new File(clientFormsPackagePath,String.format("/%s/datasource/base/Form_%s_DataSourceBase_",origSimpleName,origSimpleName));
		File dataSourceJSPath = new File(clientFormsPackagePath,String.format("/%s/datasource/Form_%s_DataSource_",getSimpleName(), getSimpleName()));
		File dataSourceBaseJSPath = new File(clientFormsPackagePath,String.format("/%s/datasource/base/Form_%s_DataSourceBase_",getSimpleName(),getSimpleName()));
		
		// The new element's data sources drive generation and are reused at the end to write the
		// index.js imports.
		List<Element> dataSourceElements = entityElement
				.selectNodes("./FormDataSources/FormDataSource");
		// With no original every data source is new, so both Java files and both JS files are
		// generated for each one.
		if (original == null) {
			for (Element dataSourceElement : dataSourceElements) {
				if (!createJavaFile_FormDataSource(dataSourceElement, pathXslt,
						dataSourceJavaPath, dataSourceBaseJavaPath, true))
					return false;
				createJSFile_FormDataSource(dataSourceElement, dataSourceJSPath,
						dataSourceBaseJSPath, modifiedLayer, true);
			}
		} else {
			for (Element dataSourceElement : dataSourceElements) {
				// Each current data source is matched to its old counterpart by id, so a renamed
				// data source keeps its link to its old files.
				Element origDataSourceEleent = (Element) original
						.selectSingleNode(String.format(
								"FormDataSources/FormDataSource[@id='%s']",
								dataSourceElement.attributeValue("id")));
				// No match by id means the data source was added in this edit, and it is generated
				// like a new one.
				if (origDataSourceEleent == null) {
					if (!createJavaFile_FormDataSource(dataSourceElement,
							pathXslt, dataSourceJavaPath, dataSourceBaseJavaPath,
							true))
						return false;
					// generateClientDataSourceFile
					createJSFile_FormDataSource(dataSourceElement, dataSourceJSPath,
							dataSourceBaseJSPath, modifiedLayer, true);
				} else {
					String dataSourceName = dataSourceElement.attributeValue("name");
					String origDataSourceName = origDataSourceEleent.attributeValue("name");
					String dataSourceSimpleName = ObjectContainer.getInstance(GOTEntityManager.class)
								.getEntitySimpleName(dataSourceName);
					String origDataSourceSimpleName = ObjectContainer.getInstance(GOTEntityManager.class)
								.getEntitySimpleName(origDataSourceName);
					
					String origFormDataSourceJavaPath = origDataSourceJavaPath	+ origDataSourceSimpleName + ".java";
					String formDataSourceJavaPath = dataSourceJavaPath + dataSourceSimpleName + ".java";
					// The editable Java file is moved whenever the form name or the data-source
					// name differs, even if only in case; a failed move aborts the save.
					if (!name.equals(origName) || !dataSourceName.equals(origDataSourceName)) {
						if (!FileIO.rename(origFormDataSourceJavaPath,formDataSourceJavaPath)) {
							return false;
						}
					}
					// A still-missing editable file is generated in full. Otherwise its package,
					// class header and base import are patched, and only the base file is
					// regenerated, since generateDS is false.
					if (!FileIO.exists(formDataSourceJavaPath)) {
						if (!createJavaFile_FormDataSource(dataSourceElement,pathXslt, dataSourceJavaPath, dataSourceBaseJavaPath,true))
							return false;
					} else {
						String codeText = FileIO.load(formDataSourceJavaPath);
						codeText = codeText.replaceFirst(String.format(
								"package " + serverPackagePrefix + ".%s.datasource;",
								origSimpleName), String.format("package "
								+ serverPackagePrefix + ".%s.datasource;",
								simpleName));
						codeText = codeText.replaceFirst(String.format(
								"public class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s",
								origSimpleName, origDataSourceSimpleName,
								origSimpleName, origDataSourceSimpleName),
								String.format(
										"public class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s",
										simpleName, dataSourceSimpleName,
										simpleName, dataSourceSimpleName));
						codeText = codeText.replaceFirst(String.format("import " + serverPackagePrefix + ".%s.datasource.base.Form_%s_DataSourceBase_%s",
										origSimpleName, origSimpleName,
										origDataSourceSimpleName), String.format(
										"import " + serverPackagePrefix + ".%s.datasource.base.Form_%s_DataSourceBase_%s",
										simpleName, simpleName, dataSourceSimpleName));
						if (!FileIO.save(formDataSourceJavaPath, codeText))
							return false;

						if (!createJavaFile_FormDataSource(dataSourceElement,
								pathXslt, dataSourceJavaPath,
								dataSourceBaseJavaPath, false))
							return false;

						// FormDataSourceBase java会被重复生成
						String pathBaseForm = origDataSourceBaseJavaPath
								+ origDataSourceName + ".java";
						String pathBaseTo = dataSourceBaseJavaPath
								+ dataSourceName + ".java";
						// Only a case-only rename of the form or the data source moves the base
						// file; these two paths are built from the full data-source names.
						if ((!name.equals(origName) && name.equalsIgnoreCase(origName)) ||
							(!dataSourceName.equals(origDataSourceName) && dataSourceName.equalsIgnoreCase(origDataSourceName))) {
							if (!FileIO.rename(pathBaseForm,pathBaseTo)) {
								return false;
							}
						}
					}
					// FormDataSourceBase JS会被重复生成
					File origFormDataSourceBaseJSPath = new File(origDataSourceBaseJSPath + origDataSourceSimpleName + ".js");
					// The old base JS is removed and rewritten below from the current field list,
					// so field additions and removals reach it.
					if(origFormDataSourceBaseJSPath.exists()){
						origFormDataSourceBaseJSPath.delete();
					}
					
					codeBuffer = new StringBuffer();
					// The class identifier uses the full data-source name, while the file written
					// below is named with the simple name.
					codeBuffer.append(String.format("export default class Form_%s_DataSourceBase_%s {",simpleName, dataSourceName)).append(lineSeparator);
					List<Element> formDataSourceFieldElements = dataSourceElement.selectNodes("./FormDataSourceFields/FormDataSourceField");
					for(Element dataSourceFieldElement:formDataSourceFieldElements){
						String dataSourceFieldName = dataSourceFieldElement.attributeValue("name");
						// Keys replace dots with underscores, and values are the field name passed
						// through StringHelper.lowerFirst.
						codeBuffer.append("    ").append(String.format("static %s=\"%s\";", dataSourceFieldName.replace(".", "_"),StringHelper.lowerFirst(dataSourceFieldName))).append(lineSeparator);
					}
					
					codeBuffer.append("}").append(lineSeparator);
					FileIO.save(new File(dataSourceBaseJSPath + dataSourceSimpleName + ".js").getAbsolutePath(),codeBuffer.toString());

					File origFormDataSourceJSPath = new File(origDataSourceJSPath + origDataSourceSimpleName + ".js");
					File formDataSourceJSPath = new File(dataSourceJSPath + dataSourceSimpleName + ".js");
					// The editable JS is moved only when a name differs ignoring case, whereas the
					// Java move above also runs on case-only changes.
					if (!name.equalsIgnoreCase(origName) || !dataSourceName.equalsIgnoreCase(origDataSourceName)) {
						if (!FileIO.rename(origFormDataSourceJSPath.getAbsolutePath(),formDataSourceJSPath.getAbsolutePath())) {
							return false;
						}
					}
					// A missing editable JS is written without its base file (generateBase false),
					// because the base was saved just above; an existing one is patched in place.
					if (!FileIO.exists(formDataSourceJSPath.getAbsolutePath())) {
						createJSFile_FormDataSource(dataSourceElement,dataSourceJSPath, dataSourceBaseJSPath, modifiedLayer, false);
					} else {
						// replace FormDataSource
						String codeText = FileIO.load(formDataSourceJSPath.getAbsolutePath());
						codeText = codeText.replace(String.format("import Form_%s_DataSourceBase_%s from './base/Form_%s_DataSourceBase_%s';",origSimpleName, origDataSourceSimpleName,origSimpleName, origDataSourceSimpleName),String.format("import Form_%s_DataSourceBase_%s from './base/Form_%s_DataSourceBase_%s';",simpleName, dataSourceName,simpleName, dataSourceName));
						codeText = codeText.replace(String.format("export default class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s ",origSimpleName, origDataSourceSimpleName,origSimpleName, origDataSourceSimpleName),String.format("export default class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s ",simpleName, dataSourceName,simpleName, dataSourceName));
						codeText = codeText.replace(String.format("ObjectContainer.registerClass({layerName:\""+ modifiedLayer +"\","
								+ "cls:Form_%s_DataSource_%s,clsName:\"Form_%s_DataSource_%s\"});",origSimpleName, origDataSourceSimpleName,origName, origDataSourceSimpleName),String.format("ObjectContainer.registerClass({layerName:\"" + modifiedLayer + "\","
								+ "cls:Form_%s_DataSource_%s,clsName:\"Form_%s_DataSource_%s\"});",simpleName, dataSourceName,name, dataSourceName));
						FileIO.save(formDataSourceJSPath.getAbsolutePath(),codeText);
					}
				}
			}

			// 删除DataSource文件
			List<Element> origDataSourceElements = original
					.selectNodes("./FormDataSources/FormDataSource");
			// A second pass over the old data sources treats any id missing from the new element
			// as a removed data source. Its Java, Java base, JS and JS base files are deleted from
			// the old-name locations.
			for (Element dataSourceElement : origDataSourceElements) {
				Element newFds = (Element) entityElement
						.selectSingleNode(String
								.format("FormDataSources/FormDataSource[@id='%s']",
										dataSourceElement.attributeValue("id")));
				if (newFds == null) {
					String fdsName = dataSourceElement.attributeValue("name");
					String fdsSimpleName = ObjectContainer
							.getInstance(GOTEntityManager.class)
							.getEntitySimpleName(fdsName);
					FileIO.delete(origDataSourceJavaPath
							+ fdsSimpleName + ".java");
					FileIO.delete(origDataSourceBaseJavaPath
							+ fdsSimpleName + ".java");
					FileIO.delete(origDataSourceJSPath
							+ fdsSimpleName + ".js");
					FileIO.delete(origDataSourceBaseJSPath
							+ fdsSimpleName + ".js");
				}
			}
		}

		
		
		// A case-only rename moves the old server folder through a temporary name with the current
		// millis appended, e.g. forms/sales to forms/Sales<millis> to forms/Sales, so the case
		// change is applied even where the file system ignores case. Any other rename deletes the
		// old folder, since the new one is already filled.
		if (!origName.equals(name) && !origName.equals("")) {
			boolean result = false;
			if(origName.equalsIgnoreCase(name)){
				File srcDir = new File(serverSourceDir, "/forms/" + origSimpleName);
				File distDir = new File(serverSourceDir, "/forms/" + simpleName);
				File middleDir = new File(distDir.getParentFile(),distDir.getName() + System.currentTimeMillis());
				result = srcDir.renameTo(middleDir) && middleDir.renameTo(distDir);
				if(!result){
					log.debug(String.format("Form【%s】文件件重命名失败", origSimpleName));
					return false;
				}
			}else{
				if (!FileIO.xDeleteFolder(serverSourceDir.getAbsolutePath() + "/forms/" + origSimpleName)) {
					return false;
				}
			}
		}
		
		// On a rename that is not case-only, the old client form folder is passed to File.delete
		// if it exists.
		if(StringUtils.isNotBlank(origName) && !origName.equals(name)){
			if(!origName.equalsIgnoreCase(name)){
				File origFormDir = new File(clientFormsPackagePath,origSimpleName);
				if(origFormDir.exists()){
					origFormDir.delete();	
				}
			}
		}
		
		// index.js is rebuilt as a list of lines: this form's old imports are dropped, trailing
		// blank lines are trimmed, and the form import plus one import per current data source are
		// appended, followed by a separator entry.
		try{
			List<String> lines = new ArrayList<String>();
			File indexJS = new File(clientRootSourceDir,"index.js");
			if(indexJS.exists()){
				lines = FileUtils.readLines(indexJS, "UTF-8");
			}
			// Old imports are matched by prefix on trimmed lines, so the Form_S_DataSource_ prefix
			// removes every data-source import of form S in one pass.
			if(StringUtils.isNotBlank(origSimpleName)){
				ListIterator<String> iterator = lines.listIterator();
				while(iterator.hasNext()){
					String line = iterator.next();
					if(line.trim().startsWith(String.format("import Form_%s from ",origSimpleName))
							|| line.trim().startsWith(String.format("import Form_%s_DataSource_",origSimpleName))){
						iterator.remove();
					}
				}
			}
			// Trimming trailing blanks keeps repeated saves from piling up empty lines before the
			// appended imports.
			while(!lines.isEmpty() && lines.get(lines.size()-1).trim().isEmpty()){
				lines.remove(lines.size()-1);
			}
			lines.add(String.format("import Form_%s from 'forms/%s/Form_%s';",simpleName,simpleName,simpleName));
			for(Element dataSourceElement : dataSourceElements){
				String dataSourceName = dataSourceElement.attributeValue("name");
				// Import paths use the full data-source name, matching the JS file names written
				// by createJSFile_FormDataSource.
				lines.add(String.format("import Form_%s_DataSource_%s from 'forms/%s/datasource/Form_%s_DataSource_%s';",simpleName,dataSourceName,simpleName,simpleName,dataSourceName));
			}
			lines.add(System.getProperty("line.separator"));
			FileUtils.writeLines(indexJS, "utf-8", lines);
		}catch(IOException e){
			log.warn("修改Client Form index.js错误", e);
			return false;
		}
		return true;
	}

	/**
	 * After the base update, raises each data source's modifiedLayer to the current layer when the
	 * current layer's level is higher. Data sources already on the current layer, or on a
	 * higher-level layer, keep their value; e.g. levels 1 and 2 for the data source and current
	 * layer move it up.
	 */
	@Override
	protected void updateModifiedLayer() {
		super.updateModifiedLayer();
		LayerLevelManager layerLevelManager = ObjectContainer.getInstance(LayerLevelManager.class);
		String currentLayer = LayerChainContext.getCurrentLayer();
		List<Element> formDataSources = entityElement.selectNodes("./FormDataSources/FormDataSource");
		for(Element formDataSource : formDataSources){
			String modifiedLayer = formDataSource.attributeValue("modifiedLayer");
			if(!currentLayer.equals(modifiedLayer)){
				if(layerLevelManager.getLayerLevel(currentLayer) > layerLevelManager.getLayerLevel(modifiedLayer)) {
					formDataSource.attribute("modifiedLayer").setValue(currentLayer);
				}
			}
		}
	}

	/**
	 * Acts only for a Delete operation; other operations return true without touching files. It
	 * resolves the same layer-specific roots as saveOther, then removes the server folder, the
	 * client form folder and the form's imports in index.js.
	 */
	@Override
	protected boolean deleteOther() {
		try {
			if (operation == EntityOperation.Delete) {
				String serverPath;
				File clientRootSourceDir;
				File clientFormSourceDir;
				String modifiedLayer=getModifiedLayer();
				if (isSolutionEntity()) {
					if ("app".equals(modifiedLayer)) {
						serverPath = ObjectContainer.getInstance(SolutionLocator.class)
								.getSolutionSourceDir(getSolutionName()).getAbsolutePath()
								+ "/forms/" + getSimpleName();
						clientRootSourceDir = ObjectContainer.getInstance(SolutionLocator.class)
								.getSolutionClientSourceRootDir(getSolutionName());
						clientFormSourceDir = new File(
								ObjectContainer.getInstance(SolutionLocator.class)
									.getSolutionClientSourceDir(getSolutionName()),"/forms/" + getSimpleName());
					} else if ("plg".equals(modifiedLayer)) {
						// Here the plugin definition's own name is passed to the locator together
						// with its solution name.
						SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
								.getInstance(SolutionPluginDefinitionManager.class)
								.getSolutionPlugin(getSolutionPluginName());
						serverPath = ObjectContainer
								.getInstance(SolutionPluginLocator.class)
								.getSolutionPluginSourceDir(
										solutionPluginDefinition.getSolutionName(),
										solutionPluginDefinition.getName()).getAbsolutePath()
								+ "/forms/" + getSimpleName();
						clientRootSourceDir = ObjectContainer
								.getInstance(SolutionPluginLocator.class)
								.getSolutionPluginClientSourceRootDir(
										solutionPluginDefinition.getSolutionName(),
										solutionPluginDefinition.getName());
						clientFormSourceDir = new File(ObjectContainer
								.getInstance(SolutionPluginLocator.class)
								.getSolutionPluginClientSourceDir(
										solutionPluginDefinition.getSolutionName(),
										solutionPluginDefinition.getName()),"/forms/" + getSimpleName());
					}else if("ext".equals(modifiedLayer)){
						serverPath = ObjectContainer.getInstance(SolutionExtensionLocator.class)
								.getSolutionExtensionSourceDir(getSolutionName()).getAbsolutePath()
								+ "/forms/" + getSimpleName();
						clientRootSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class)
								.getSolutionExtensionClientSourceRootDir(getSolutionName());
						clientFormSourceDir = new File(
								ObjectContainer.getInstance(SolutionExtensionLocator.class)
									.getSolutionExtensionClientSourceDir(getSolutionName()),"/forms/" + getSimpleName());
					} else {
						throw new ERPException("无法获取Form节点的Java路径！");
					}

				} else {
					serverPath = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(modifiedLayer)
							+ "/forms/" + getSimpleName();
					clientRootSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceRootDir(modifiedLayer);
					clientFormSourceDir = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceDir(modifiedLayer),"/forms/" + getSimpleName());
				}
				// A failure to remove the server folder is logged and returns false before any
				// client file is touched.
				if (!FileIO.xDeleteFolder(serverPath)) {
					log.error("xDeleteFolder(serverPath) error:"+serverPath);
					return false;
				}
				
				if(clientFormSourceDir.exists()){
					FileUtils.deleteDirectory(clientFormSourceDir);
				}
				File indexJS = new File(clientRootSourceDir,"index.js");
				if(indexJS.exists()){
					List<String> lines = FileUtils.readLines(indexJS, "utf-8");
					ListIterator<String> iterator = lines.listIterator();
					while(iterator.hasNext()){
						String line = iterator.next();
						// Imports are matched by the same trimmed-prefix rule that saveOther uses.
						if(line.trim().startsWith(String.format("import Form_%s from ",getSimpleName()))
								|| line.trim().startsWith(String.format("import Form_%s_DataSource_",getSimpleName()))){
							iterator.remove();
						}
					}
					FileUtils.writeLines(indexJS, "utf-8", lines);
				}
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ERPException(e);
		}
		return true;
	}

	/**
	 * Builds forms/<S>/base/FormBase_<S>.java from the given name's simple name, so it serves both
	 * the old and the new name.
	 */
	private String getPathJavaBase(String name) {
		GOTEntityManager _got = ObjectContainer.getInstance(GOTEntityManager.class);
		String simpleName = _got.getEntitySimpleName(name);
		return super.getPathJava("forms/" + simpleName + "/base/FormBase_"
				+ simpleName, "java");

	}

	/**
	 * Renders one data source through XSLT: the base class always, the editable class only when
	 * generateDS is true. A failed transform is logged and returns false.
	 */
	private boolean createJavaFile_FormDataSource(Element fds, String pathXslt,
			String dsPath, String dsBasePath, boolean generateDS) {
		String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class)
				.getEntityUnderlyingLayer(entityType, id);
		if ("app".equals(getCreatedLayer()) && "plg".equals(getModifiedLayer())) {
			lowerLayer = "Dravedor_ERP_No_More_Layer";

		}
		// A detached copy gets a formName attribute, so the template can see the owning form
		// without entityElement being altered.
		fds = fds.createCopy();
		fds.addAttribute("formName", name);
		Document doc = DocumentHelper.createDocument(fds);
		// The XML is serialised into a reader; a fresh reader is built for the second transform
		// because a reader can only be read through once.
		Reader reader = new StringReader(doc.asXML());
		String modifiedLayer=getModifiedLayer();
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("Layer", modifiedLayer);
		params.put("FormSimpleName", getSimpleName());
		// Runs on entityElement, not on the copy made above, whose createdLayer is compared next.
		updateModifiedLayer();
		// LowerLayer is set when the data source was created in another layer and a lower layer
		// exists, using the same app/plg/ext/core prefix mapping as the form base.
		if (!fds.attributeValue("createdLayer").equals(modifiedLayer)
				&& !lowerLayer.equals("Dravedor_ERP_No_More_Layer")) {
			params.put("LowerLayer", lowerLayer);
			if ("app".equals(lowerLayer)) {
				params.put("LowerLayerPackagePrefix", getSolutionName());
			} else if ("plg".equals(lowerLayer)) {
				params.put("LowerLayerPackagePrefix", getSolutionPluginName());
			} else if ("ext".equals(lowerLayer)) {
				params.put("LowerLayerPackagePrefix", getSolutionName());
			}else {
				params.put("LowerLayerPackagePrefix", "dravedor.erp");
			}
		}
		// Prefix by modified layer: app gives the solution, plg the plugin, ext the owning
		// solution of a plugin entity or else the solution, and anything else dravedor.erp.
		String packagePrefix;
		if ("app".equals(modifiedLayer)) {
			packagePrefix = getSolutionName();
		} else if ("plg".equals(modifiedLayer)) {
			packagePrefix = getSolutionPluginName();
		} else if ("ext".equals(modifiedLayer)) {
			if(isSolutionPluginEntity()){
				String solutionPluginName = getSolutionPluginName();
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugin(solutionPluginName);
				packagePrefix = solutionPluginDefinition.getSolutionName();
			}else{
				packagePrefix = getSolutionName();	
			}
			
		}else {
			packagePrefix = "dravedor.erp";
		}
		params.put("PackagePrefix", packagePrefix);
		GOTEntityManager _got = ObjectContainer.getInstance(GOTEntityManager.class);
		String fdsSimpleName = _got.getEntitySimpleName(fds.attributeValue("name"));
		params.put("EntitySimpleName", fdsSimpleName);

		// Output names append the data source's simple name to the given prefixes, e.g. dsBasePath
		// + Cust + .java.
		if (!XMLHelper.transform(Form.class.getResource(pathXslt
				+ "DataSourceBase.xslt"), reader, dsBasePath + fdsSimpleName
				+ ".java",params)) {
			log.error("transform(pathXslt) error:"+pathXslt);
			return false;
		}
		if (generateDS) {
			reader = new StringReader(doc.asXML());
			if (!XMLHelper.transform(Form.class.getResource(pathXslt
					+ "DataSource.xslt"), reader, dsPath + fdsSimpleName
					+ ".java",params)) {
				log.error("transform(pathXslt) error:"+pathXslt);
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the client JS for one data source: optionally a base class of field constants, then a
	 * stub subclass registered under layerName. Both files take the full data-source name, e.g.
	 * Form_S_DataSource_Cust.js for data source Cust.
	 */
	private void createJSFile_FormDataSource(Element formDataSourceElement, File dataSourceJSPath, File dataSourceBaseJSPath, String layerName, boolean generateBase) {
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
		String formDataSourceName = formDataSourceElement.attributeValue("name");
		String lineSeparator = System.getProperty("line.separator");
		if(generateBase){
			StringBuffer codeBuffer = new StringBuffer();
			codeBuffer.append(String.format("export default class Form_%s_DataSourceBase_%s {",simpleName, formDataSourceName)).append(lineSeparator);
			List<Element> formDataSourceFieldElements = formDataSourceElement.selectNodes("./FormDataSourceFields/FormDataSourceField");
			for(Element dataSourceFieldElement:formDataSourceFieldElements){
				String dataSourceFieldName = dataSourceFieldElement.attributeValue("name");
				codeBuffer.append("    ").append(String.format("static %s=\"%s\";", dataSourceFieldName.replace(".", "_"),StringHelper.lowerFirst(dataSourceFieldName))).append(lineSeparator);
			}
			codeBuffer.append("}").append(lineSeparator);
			FileIO.save(new File(dataSourceBaseJSPath + formDataSourceName + ".js").getAbsolutePath(), codeBuffer.toString());
		}

		StringBuffer codeBuffer = new StringBuffer();
		codeBuffer.append(String.format("import Form_%s_DataSourceBase_%s from './base/Form_%s_DataSourceBase_%s';",simpleName, formDataSourceName, simpleName, formDataSourceName)).append(lineSeparator);
		codeBuffer.append("import CommandResult from 'framework/CommandResult';").append(lineSeparator);
		codeBuffer.append("import LayerUtil from 'framework/LayerUtil';").append(lineSeparator);
		codeBuffer.append("import ObjectContainer from 'framework/ObjectContainer';").append(lineSeparator);
		codeBuffer.append(String.format("export default class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s {",simpleName, formDataSourceName,simpleName, formDataSourceName)).append(lineSeparator);
		codeBuffer.append(lineSeparator);
		codeBuffer.append("}").append(lineSeparator);
		// clsName carries the form's full name, while the class identifier uses its simple name.
		codeBuffer.append(String.format("ObjectContainer.registerClass({layerName:\""+layerName+"\""+ ",cls:Form_%s_DataSource_%s,clsName:\"Form_%s_DataSource_%s\"});",simpleName, formDataSourceName,name, formDataSourceName)).append(lineSeparator);
		FileIO.save(new File(dataSourceJSPath + formDataSourceName + ".js").getAbsolutePath(), codeBuffer.toString());

	}


}
