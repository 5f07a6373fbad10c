package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.form.BaseFormItemDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;

import java.util.Collection;

/**
 * 由应用插件在初始化时动态注入Form的FormItem
 */
public interface FormItemRegistry {
	/**
	 * 注册FormItem定义；父FormItem为已注册的动态FormItem时作为其子FormItem
	 */
	void registerFormItem(BaseFormItemDefinition formItemDefinition);

	/**
	 * @return Form中动态注入的顶层FormItem定义（子FormItem由getChildFormItemDefinitions获取）
	 */
	Collection<? extends FormItemDefinition> getFormItems(String formId);
}
