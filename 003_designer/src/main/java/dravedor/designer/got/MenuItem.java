/*
 * Menu item entity whose XML lives under menuitems; its validation checks always pass, and on a
 * rename only the XML file move is recorded for SVN.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;

import org.dom4j.Document;

public class MenuItem extends Entity {

	public MenuItem( EntityOperation _opr,Document _doc )
	{
		super(_opr,_doc);
	}
	public MenuItem( EntityOperation _opr,String _id )
	{
		super(_opr,EntityType.MenuItem,_id);
	}
	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("menuitems/" + _name);
	}
	@Override
	protected String getPathJava(String _name,String suffix ) {
		GOTEntityManager mgr = ObjectContainer.getInstance(GOTEntityManager.class);
		String simpleName = mgr.getEntitySimpleName(_name);
		// Java names get a MenuItem_ prefix: a simple name Foo gives menuitems/MenuItem_Foo, which
		// is passed to the base getPathJava with the suffix.
		return super.getPathJava("menuitems/MenuItem_"+simpleName,suffix);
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
	protected void beforeSaveForSVN() {
		listFilesForSVN = new ArrayList<String>();
		// Entries are "oldXml|newXml" strings, added only when the name attribute changed and the
		// old XML file exists.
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
