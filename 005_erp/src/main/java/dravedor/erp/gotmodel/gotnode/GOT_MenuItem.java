/*
 * Model node for a menu item that opens a source entity, whose label falls back first to the
 * source form's title and then to the item name.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import org.apache.commons.lang.StringUtils;

/**
 * <p>描述：菜单项，打开来源（Source）指定的实体</p>
 */
public class GOT_MenuItem extends GOT_Entity {

	String label;

	GOT_Property_MenuItemSource sourceType;

	/**
	 * 来源实体ID
	 */
	String source_refid;

	@Override
	public EntityType getEntityType() {
		return EntityType.MenuItem;
	}

	/**
	 * @return 标题，为空时取来源Form的标题，仍为空时返回名称
	 */
	public String getLabel() {
		if (StringUtils.isNotBlank(label)) {
			return label;
		}
		// Only a Form source is looked up, through the shared GOTManager. When getForm returns
		// null for the source ID, the item name is used.
		if (sourceType == GOT_Property_MenuItemSource.Form) {
			GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(source_refid);
			if (form != null) {
				return form.getFormTitle();
			}
		}
		return name;
	}
}
