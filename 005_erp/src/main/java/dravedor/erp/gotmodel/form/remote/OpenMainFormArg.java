/*
 * Holds the id of the menu item to open when going to a main table.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 进入主表时打开的菜单项
 */
public class OpenMainFormArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String menuItemId;
}
