/*
 * Writes a Class entity's generated Java sources next to its XML definition. The XML lives under
 * classes/, a generated base class under classes/base/Base<simpleName>, and the entity class under
 * classes/<simpleName>. saveOther regenerates the base file through XSLT with layer parameters,
 * then either generates the entity file or moves and patches it. deleteOther removes those files,
 * and beforeSaveForSVN records XML renames as old|new path pairs. The validation hooks return true
 * or an empty string without checking anything.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

public class Class extends Entity {

	public Class(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	public Class(EntityOperation opr, String _id) {
		super(opr, EntityType.Class, _id);
	}

	@Override
	protected boolean validateSchema() {
		return true;
	}

	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("classes/" + _name);
	}

	@Override
	protected String getPathJava(String _name, String suffix) {
		// Java paths use the entity's simple name from GOTEntityManager, while getPathXml uses the
		// name exactly as given.
		String simpleName = ((GOTEntityManager)ObjectContainer.getInstance(GOTEntityManager.class)).getEntitySimpleName(_name);
		return super.getPathJava("classes/" + simpleName, suffix);
	}

	@Override
	protected boolean validateDeleteOther() {
		return true;
	}

	@Override
	protected String validateSaveOther() {
		return "";
	}

	@Override
	protected boolean validateSyncOther() {
		return true;
	}

	@Override
	protected boolean saveOther() {
		try {
			String pathXslt =  "/Xslt/GOT/Class_";
			String pathXml = getPathXml(name);

			// The Layer parameter captures the modified layer before updateModifiedLayer runs,
			// whereas the condition below reads it after that call.
			String lowerLayer = ((LayeredEntityManager)ObjectContainer.getInstance(LayeredEntityManager.class)).getEntityUnderlyingLayer(this.entityType, this.id);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("Layer", getModifiedLayer()); // 层级
			updateModifiedLayer();
			// 原始创建层与当前修改层不同时，需要继承下层
			if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !getCreatedLayer().equals(getModifiedLayer())) {
				params.put("LowerLayer", lowerLayer);
				// Lower-layer package prefix: the solution name for app and ext, the solution
				// plugin name for plg, and the fixed framework prefix for any other layer.
				if ("app".equals(lowerLayer)) {
					params.put("LowerLayerPackagePrefix", getSolutionName());
				} else if ("plg".equals(lowerLayer)) {
					params.put("LowerLayerPackagePrefix", getSolutionPluginName());
				} else if ("ext".equals(lowerLayer)) {
					params.put("LowerLayerPackagePrefix", getSolutionName());
				} else {
					params.put("LowerLayerPackagePrefix", "dravedor.erp");
				}
			}
			params.put("PackagePrefix", getLayerPackage());
			params.put("EntitySimpleName", ((GOTEntityManager)ObjectContainer.getInstance(GOTEntityManager.class)).getEntitySimpleName(name));

			// The base file is regenerated on every save, and a failed transform returns false
			// before the entity file is touched.
			if (!XMLHelper.transform(Class.class.getResource(pathXslt+"JavaBase.xslt"),
					pathXml, getPathJavaBase(name), params))
				return false;


			// 移动实体java文件
			// 文件路径
			String origName;
			if (original == null)
				origName = "";
			else
				origName = original.attributeValue("name");
			String filePathJavaOrig = getPathJava(origName, "java");
			String filePathJavaNew = getPathJava(name, "java");
			// With no original element the original name is empty. If no file exists at the
			// original path, the entity file is generated from Java.xslt; otherwise it is moved to
			// the new path and patched.
			if (!FileIO.exists(filePathJavaOrig)) {
				if (!XMLHelper.transform(Class.class.getResource(pathXslt+"Java.xslt"),
						pathXml, filePathJavaNew, params))
					return false;
			} else {

				if (!FileIO.rename(filePathJavaOrig, filePathJavaNew))
					return false;

				// 修改实体命名空间内容
				String serverPackagePrefix = getEntityPackage(getSimpleName());
				String origSimpleName = ((GOTEntityManager)ObjectContainer.getInstance(GOTEntityManager.class)).getEntitySimpleName(origName);
				String simpleName = ((GOTEntityManager)ObjectContainer.getInstance(GOTEntityManager.class)).getEntitySimpleName(name);

				// Only the first matching import and the first class declaration are rewritten.
				// For example, renaming Foo to Bar turns public class Foo extends BaseFoo into
				// public class Bar extends BaseBar.
				String str = FileIO.load(filePathJavaNew);
				str = str.replaceFirst("import " + serverPackagePrefix + ".base.Base" + origSimpleName, "import " + serverPackagePrefix + ".base.Base" + simpleName);
				str = str.replaceFirst("public class " + origSimpleName + " extends Base" + origSimpleName, "public class " + simpleName + " extends Base" + simpleName);
				if (!FileIO.save(filePathJavaNew, str))
					return false;
			}

			return true;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	protected boolean deleteOther() {
		try {
			String _name;
			// Uses the original name when there is one, so the files from before a rename are the
			// ones removed.
			if (original == null)
				_name = name;
			else
				_name = original.attributeValue("name");
			if (!FileIO.delete(getPathJavaBase(_name)))
				return false;
			// The base file is deleted for every operation, but the entity Java file only for
			// EntityOperation.Delete.
			if (operation == EntityOperation.Delete) {
				if (!FileIO.delete(getPathJava(_name, "java")))
					return false;
			}
			return true;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	protected void beforeSaveForSVN() {
		listFilesForSVN = new ArrayList<String>();
		
		// A pair is added only when the name attribute changed and the old XML still exists; the
		// list is reset on every call.
		if (original != null && ! original.attributeValue("name").equals(entityElement.attributeValue("name"))) {
			String origName = original.attributeValue("name");
			String newName = name;

			String origPathXML = getPathXml(origName);
			
			String newPathXML = getPathXml(newName);
			
			if (FileIO.exists(origPathXML)) {
				listFilesForSVN.add(origPathXML + "|" + newPathXML);
			}
		}
	}

	private String getPathJavaBase(String _name) {
		String simpleName = ((GOTEntityManager)ObjectContainer.getInstance(GOTEntityManager.class)).getEntitySimpleName(_name);
		// For example, simple name Order gives classes/base/BaseOrder with suffix java.
		return super.getPathJava("classes/base/Base" + simpleName, "java");
	}
}
