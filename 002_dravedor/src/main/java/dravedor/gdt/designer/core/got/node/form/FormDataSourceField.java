/*
 * Makes the Field property read-only by answering INFO_FALSE for it, and leaves every other
 * property to the inherited rules.
 */
package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.Inner;
import dravedor.gdt.designer.core.toolsgot.Macros;

public class FormDataSourceField extends Inner {

    @Override
    public String allowPropertyEdit(String propertyName) {
        if (propertyName.equals("Field")) {
            return Macros.INFO_FALSE;
        } else {
            return super.allowPropertyEdit(propertyName);
        }
    }

}
