/*
 * Empty DravedorForm subtype; all behaviour comes from DravedorForm.
 */
package dravedor.erp.layers.sys.forms.Customer;

import dravedor.erp.gotmodel.form.DravedorForm;

public class Form_Customer extends DravedorForm
{
}
