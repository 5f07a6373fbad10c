/*
 * Menu entity whose XML lives under menus and whose Java path is menus followed by the simple name
 * from GOTEntityManager. Validation, saveOther and deleteOther all return success without further
 * work, so this class adds no work of its own to save or delete.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;

import org.dom4j.Document;

/**
 * 菜单实体
 * */
public class Menu extends Entity{
	
	public Menu(EntityOperation _opr,Document _doc)
	{
		super(_opr,_doc);
	}
	public Menu( EntityOperation _opr,String _id )
	{
		super(_opr,EntityType.Menu,_id);
	}

	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("menus/" + _name);
	}
	@Override
	protected String getPathJava(String _name,String suffix ) {
		GOTEntityManager mgr = ObjectContainer.getInstance(GOTEntityManager.class);
		String simpleName = mgr.getEntitySimpleName(_name);
		return super.getPathJava("menus/"+ simpleName,suffix);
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
		return true;
	}
	@Override
	protected boolean deleteOther() {
		return true;
	}
	@Override
	protected void beforeSaveForSVN() {
		listFilesForSVN = new ArrayList<String>();
		// Only a rename is recorded, as one "oldXml|newXml" pair when the old XML file exists;
		// unlike Enum, no Java file pair is added.
		if(original != null && !original.attributeValue("name").equals(entityElement.attributeValue("name")))
		{
			String origName = original.attributeValue("name");
			String newName = this.name;
			
			String origPathXML = this.getPathXml(origName);
			String newPathXML = this.getPathXml(newName);
			if(FileIO.exists(origPathXML))
				listFilesForSVN.add(origPathXML +"|" +newPathXML);
			return;
		}
	}
}
