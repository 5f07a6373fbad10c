/*
 * Minimal contract for an injected form item: the class methods it carries and its nested child
 * items.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import java.util.Collection;
import java.util.List;

/**
 * 动态注入Form的FormItem定义
 */
public interface FormItemDefinition {
	/**
	 * @return 注入的Class方法（buttonOK_、dialogOK_、dialogCancel_）
	 */
	List<FormItemMethod> getFormItemMethods();

	Collection<? extends FormItemDefinition> getChildFormItemDefinitions();
}
