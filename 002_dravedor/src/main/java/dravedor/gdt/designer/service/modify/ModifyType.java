/*
 * Enumerates the kinds of change that can be recorded for an entity or its inner nodes, each with
 * a display label; the add, delete and rename variants share labels.
 */
package dravedor.gdt.designer.service.modify;

public enum ModifyType {

    Entity_Add("新增节点"),

    Entity_Delete("删除节点"),

    Entity_Rename("重命名节点"),

    Entity_Property_Add("新增属性"),

    Entity_Property_Delete("删除属性"),

    Entity_Property_Value("调整属性"),

    InnerNode_Add("新增节点"),

    InnerNode_Delete("删除节点"),

    InnerNode_Rename("重命名节点"),

    InnerNode_Order("调整顺序"),

    InnerNode_Property_Add("新增属性"),

    InnerNode_Property_Delete("删除属性"),

    InnerNode_Property_Value("调整属性");

    private String label;

    ModifyType(String label){
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
