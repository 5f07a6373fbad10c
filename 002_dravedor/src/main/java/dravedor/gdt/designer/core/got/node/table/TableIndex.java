/*
 * Index node that accepts only dropped TableField elements. Each drop creates a TableIndexItem
 * child whose Field property is set to the dropped field's name. The item gets the type
 * "AutoLookup" only when the index has that type, and otherwise an empty type. Editing is limited
 * to the layer that created the index, and names found in the shared keyword text are rejected.
 */
package dravedor.gdt.designer.core.got.node.table;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.core.got.node.Inner;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.got.node.NodeNameInvalidException;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import info.dravedor.got.util.GOTMessageDialog;

import org.dom4j.Element;

public class TableIndex extends Inner {

    @Override
    public NodeGOT getAccpDragNewNode(Element src) {
        if (src.getName().equals("TableField")) {
            String type = "";
            if ("AutoLookup".equals(xml.attributeValue("type"))) {
                type = "AutoLookup";
            }
            NodeGOT node = super.doAccpDragNew("TableIndexItem", type);
            // Runs after the item is created, so the Field property is set on the new child.
            doAccpDragNewAfer(src, node);

            return node;
        } else {
            GOTMessageDialog.alert("TableIndex 不允许非TableField的拖拽放置");
            return null;
        }
    }

    private void doAccpDragNewAfer(Element src, NodeGOT node) {
        String fieldName = src.attributeValue("name");
        GOTXMLHelper.setProperty(node.xml, "Field", fieldName, true);
    }

    @Override
    public String getAccpDragNewInsertBase() {
        return "self";
    }

    @Override
    public String validateAccpDragNew(Element srcItem) {
        if (!srcItem.getName().equals("TableField")) {
            return "excepted a TableField Node in same Entity";
        }
        return "true";
    }

    // 增加锁定控制
    @Override
    public String allowEdit() {
        String result = super.allowEdit();
        if (result.equals("true")) {
            String lay = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
            // Compares the index's own createdLayer, not the entity's as Inner does, so an index
            // created in any other layer cannot be edited.
            if (!xml.attributeValue("createdLayer").equals(lay)) {
                result = "该节点为下层创建,不允许编辑";
            }
        }
        return result;
    }

    // 校验关键字
    @Override
    public Boolean validateNewName(String newName) {
        // This is a substring test on the whole lowercased keyword text, so a name that is part of
        // any keyword also throws. In Inner's trigger handling the exception leads to
        // setBrotherUniqueName1.
        if (Inner.KeyWords.contains(newName.toLowerCase())) {
            throw new NodeNameInvalidException(String.format("无效的节点名称：%s属于关键字", newName));
        }
        return super.validateNewName(newName);
    }

}
