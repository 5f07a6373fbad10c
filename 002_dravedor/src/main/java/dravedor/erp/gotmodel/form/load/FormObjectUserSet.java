/*
 * Loads a user's saved form settings through UserSetFormDAO and keeps them with the MD5 hex digest
 * of their UTF-8 bytes. A null result is replaced by {}, so json is never null and always has a
 * digest.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * <p>描述：用户对表单的个性化设置（JSON）及其MD5，按formId.menuItemId.userId缓存</p>
 */
public class FormObjectUserSet {

	public final String json;

	public final String md5;

	public FormObjectUserSet(String formId, String menuItemId, String userId) {
		String userSet = ObjectContainer.getInstance(UserSetFormDAO.class).getUserSet(formId, menuItemId, userId);
		this.json = userSet == null ? "{}" : userSet;
		this.md5 = DigestUtils.md5DigestAsHex(json.getBytes(StandardCharsets.UTF_8));
	}
}
