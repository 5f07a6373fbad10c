/*
 * Declares conversions of parsed GOT entities into client JSON strings. There is one overload per
 * entity type, a combined no-argument form, and a per-solution main menu.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * <p>描述：GOT实体转换为客户端使用的JSON</p>
 */
public interface GOTJSONTranslator {

	/**
	 * @return 数据字典、菜单项、菜单及主菜单的JSON
	 */
	String translator();

	String translator(GOT_Enum entity);

	String translator(GOT_DataType entity);

	String translator(GOT_Table entity);

	String translator(GOT_Form entity);

	String translator(GOT_MenuItem entity);

	String translator(GOT_Menu entity);

	/**
	 * @return 指定方案的主菜单JSON
	 */
	String translatorSolutionMainMenu(String solutionName);
}
