/*
 * For the Table property, the name attribute of the relation's grandparent element is added after
 * the inherited choices; other properties keep the inherited list as it is.
 */
package dravedor.gdt.designer.core.got.node.table;

import dravedor.gdt.designer.core.got.node.Inner;

import java.util.List;

import org.dom4j.Element;

public class TableRelation extends Inner {
    @Override
    public List<String> getPropertyItemEditorArray(String propertyName, String fixedRuglar, Element baseXML) {
        //当前只处理Table属性
        if (propertyName.equals("Table")) {
            List<String> _array = super.getPropertyItemEditorArray(propertyName, fixedRuglar, baseXML);
            // The inherited list is changed in place, so it must be a mutable list.
            _array.add(xml.getParent().getParent().attributeValue("name"));
            return _array;
        } else {
            return super.getPropertyItemEditorArray(propertyName, fixedRuglar, baseXML);
        }
    }
}
