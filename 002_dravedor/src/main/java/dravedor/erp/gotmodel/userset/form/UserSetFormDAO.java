package dravedor.erp.gotmodel.userset.form;

import java.util.List;

/**
 * 用户对表单（经菜单项打开）的个性化设置的存取
 */
public interface UserSetFormDAO {

	/**
	 * @return 用户的设置（JSON），没有设置时为null
	 */
	String getUserSet(String formId, String menuItemId, String userId);

	/**
	 * @return 以defaultUserId的设置为缺省设置的用户
	 */
	List<String> listUsersByDefaultUserId(String formId, String menuItemId, String defaultUserId);
}
