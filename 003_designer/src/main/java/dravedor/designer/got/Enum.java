/*
 * Models an enum entity for the designer: its XML definition lives under datadictionary/enums and
 * its generated Java under enums, named by the simple name from GOTEntityManager. Save, delete and
 * sync validation always pass here. On a rename, beforeSaveForSVN records old-to-new path pairs
 * for both files. saveOther regenerates the Java source by running an XSLT transform over the XML
 * file with layer and package parameters.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.services.GOTService;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

public final class Enum extends Entity {

	public Enum( EntityOperation opr,Document doc )
	{
		super(opr,doc);
	}
	public Enum( EntityOperation opr,String _id )
	{
		super(opr,EntityType.Enum,_id);
	}
	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("datadictionary/enums/" + _name);
	}
	@Override
	protected String getPathJava(String _name,String suffix ) {
		GOTEntityManager mgr = ObjectContainer.getInstance(GOTEntityManager.class);
		// The Java file is named by the entity's simple name from GOTEntityManager, while the XML
		// path uses the full name as given.
		String simpleName = mgr.getEntitySimpleName(_name);
		return super.getPathJava("enums/"+simpleName,suffix);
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
	protected String validateSaveRelation() {
		GOTService service = ObjectContainer.getInstance(GOTService.class);
		if(service.isSafeMode())
			return "true";
		return "true";

	}
	@Override
	protected void beforeSaveForSVN() {
		// Reset on every call, so a save that does not rename leaves the list empty.
		listFilesForSVN = new ArrayList<String>();
		if(original != null && !original.attributeValue("name").equals(entityElement.attributeValue("name")))
		{
			String origName = original.attributeValue("name");
			String newName = this.name;
			
			String origPathXML = this.getPathXml(origName);
			String newPathXML = this.getPathXml(newName);
			// Each entry is one string "oldPath|newPath", and a pair is recorded only when the old
			// file exists.
			if(FileIO.exists(origPathXML))
				listFilesForSVN.add(origPathXML +"|" +newPathXML);

			String origPathJava = this.getPathJava(origName,"java");
			String newPathJava = this.getPathJava(newName,"java");
			if(FileIO.exists(origPathJava))
				listFilesForSVN.add(origPathJava +"|" +newPathJava);
			return;
		}
	}
	@Override
	protected boolean saveOther() {
		try{
			LayeredEntityManager mgr = ObjectContainer.getInstance(LayeredEntityManager.class);
			String lowerLayer = mgr.getEntityUnderlyingLayer(entityType, id);
			
			Map<String,Object> params = new HashMap<String,Object>();
			// "Layer" is captured before updateModifiedLayer runs, whereas the
			// created-versus-modified check below reads the value after the update.
			params.put("Layer",getModifiedLayer());
			this.updateModifiedLayer();
			//存在下层模型且本层不是创建层时，传入下层信息
			if(!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !getCreatedLayer().equals(getModifiedLayer()))
			{
				params.put("LowerLayer",lowerLayer);
				// The lower-layer package prefix is the solution name for app and ext, the plugin
				// name for plg, and dravedor.erp for any other layer.
				if("app".equals(lowerLayer))
					params.put("LowerLayerPackagePrefix",this.getSolutionName());
				else if("plg".equals(lowerLayer))
					params.put("LowerLayerPackagePrefix",this.getSolutionPluginName());
				else if("ext".equals(lowerLayer))
					params.put("LowerLayerPackagePrefix",this.getSolutionName());
				else
					params.put("LowerLayerPackagePrefix","dravedor.erp");

			}

			URL sourceUrl = null;
			try{
				// The XSLT input is the XML file of the current name as a file URL; a malformed
				// URL is wrapped in ERPException.
				sourceUrl = new File(getPathXml(this.name)).toURI().toURL();
			}catch(MalformedURLException e)
			{
				throw new ERPException(e);
			}
			params.put("PackagePrefix",this.getLayerPackage());
			GOTEntityManager gotMgr = ObjectContainer.getInstance(GOTEntityManager.class);
			params.put("EntitySimpleName",gotMgr.getEntitySimpleName(this.name));
			return XMLHelper.transform(getPathXslt(),sourceUrl,getPathJava(this.name,"java"),params);
		}catch(RuntimeException e)
		{
			// Runtime exceptions pass through unchanged; only checked exceptions are wrapped in
			// ERPException.
			throw e;
		}catch(Exception e)
		{
			throw new ERPException(e);
		}
	}

}
