package dravedor.erp.layers.sys.forms.RadioForm;

import dravedor.erp.gotmodel.form.DravedorForm;

/**
 * 测试Form RadioForm（src/test/resources/dravedor/erp/gotmodel/form/RadioForm.xml）的Form类
 */
public class Form_RadioForm extends DravedorForm
{
}
