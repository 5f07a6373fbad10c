package dravedor.erp.layers.sys.forms.T6Radio;

import dravedor.erp.gotmodel.form.DravedorForm;

/**
 * 测试Form T6Radio（src/test/resources/dravedor/erp/gotmodel/form/T6Radio.xml）的Form类
 */
public class Form_T6Radio extends DravedorForm
{
}
