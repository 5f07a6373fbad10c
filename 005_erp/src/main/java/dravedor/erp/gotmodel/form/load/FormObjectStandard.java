/*
 * Builds, for one form id, the client JSON of the form entity and the MD5 hex digest of that JSON.
 * It throws ERPException when the form entity does not exist.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * <p>描述：标准表单对象：Form实体转换的客户端JSON及其MD5，按formId全局缓存，Form重新加载时清除</p>
 */
public class FormObjectStandard {

	public final String formId;

	public final String json;

	public final String md5;

	public FormObjectStandard(String formId) {
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (form == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("Form【%s】实体不存在", formId));
		}
		this.formId = formId;
		this.json = ObjectContainer.getInstance(GOTJSONTranslator.class).translator(form);
		// Hashing the UTF-8 bytes keeps the digest the same for the same JSON whatever the
		// platform's default charset is.
		this.md5 = DigestUtils.md5DigestAsHex(json.getBytes(StandardCharsets.UTF_8));
	}
}
