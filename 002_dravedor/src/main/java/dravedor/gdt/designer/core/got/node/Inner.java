/*
 * Lets dom4j-backed nodes that other nodes point to through Property innerid values keep those
 * references in step and recompute their own attributes from Trigger templates. A rename writes
 * the new name into every Property in the same entity whose innerid equals this node's id. It then
 * runs trigger handling on each Inner node owning such a Property, which can rename that node in
 * turn, so renames may cascade. A trigger is a "|"-separated list of "target=template" pairs,
 * where each parenthesised token is replaced by a property value or an attribute of this node or
 * of an ancestor. A keyword text, loaded once and lowercased, is public and static so subclasses
 * can check names against it.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.tool.GOTHelp;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class Inner extends NodeGOT {
    protected static final Logger log = Logger.getLogger(Inner.class);

    public static String KeyWords;

    static {
        // If reading fails, KeyWords stays null and the error is only logged.
        try (InputStream inputStream = Inner.class.getResourceAsStream("/keywords.txt")) {
            KeyWords = IOUtils.toString(inputStream).toLowerCase();
        } catch (IOException e) {
            log.error("加载关键字keywords.txt内容错误", e);
        }
    }


    @Override
    public void doAfterNameModified(String oldName) {
        super.doAfterNameModified(oldName);
        // Runs after the superclass step and reads the name from the xml attribute.
        updateRelationNameInEntity();
    }

    // update all node attribute of 'Name' to innerid-property at same level Property with Value
    protected void updateRelationNameInEntity() {
        String name = xml.attributeValue("name");
        List<Element> proList = getRelationInEntity();
        NodeGOT node = null;
        if (proList != null) {
            for (Element pro : proList) {
                pro.element("Value").setText(name);
                // The Property's grandparent is taken as the node that owns it; only Inner owners
                // rerun their triggers.
                node = NodeFactory.getNode(pro.getParent().getParent());
                if (node instanceof Inner) {
                    Inner inner = (Inner) node;
                    inner.doPropertyTrigger(pro);
                }
            }
        }
    }

    protected List<Element> getRelationInEntity() {
        String _id = xml.attributeValue("id");
        Element entity = NodeGOT.getEntity(xml);
        // Searches the whole entity, not just this node's subtree, for Properties whose innerid
        // equals this node's id.
        String xpath = new StringBuilder(".//Property[@innerid='").append(_id).append("']").toString();
        return entity.selectNodes(xpath);
    }

    @Override
    protected void doPropertyTrigger(Element property) {
        super.doPropertyTrigger(property);
        changeNameByProperty(property);
    }

    protected void changeNameByProperty(Element property) {
        String propertyName = property.elementText("Name");
        String triggers = rNode.getPropertyValue(propertyName, "Trigger");

        // A missing or empty Trigger definition means there is nothing to recompute.
        if ("".equals(triggers) || triggers == null) {
            return;
        }

        String[] strs = triggers.split("\\|");

        for (String trigger : strs) {
            // For "@name=Idx_(Field)", attrName is "@name" and triggerValue is "Idx_(Field)",
            // which yields "Idx_" followed by this node's Field property value.
            String attrName = trigger.substring(0, trigger.indexOf("=", 0));
            String triggerValue = trigger.substring(trigger.indexOf("=") + 1);

            // Splitting on the empty pattern gives one string per character, so the template is
            // scanned one character at a time.
            String[] chars = triggerValue.split("");

            String text = "";
            String temp = "";
            Boolean flag = false;
            for (String symbol : chars) {
                if (symbol.equals("(")) {
                    temp += symbol;
                    flag = true;
                } else if (symbol.equals(")")) {
                    // Drops the leading "(" that was collected when the token opened.
                    temp = temp.substring(1);
                    if (temp.length() > 6 && temp.substring(0, 6).equals("parent")) {

                        // For "parent.parent.Table", temp becomes "parent.Table". The loop starts
                        // at the direct parent, climbs once per further "parent" segment and ends
                        // with temp set to "Table".
                        temp = temp.substring(7);

                        Element parent = xml.getParent();

                        for (String part : temp.split("\\.")) {
                            if (!part.equals("parent")) {
                                temp = part;
                                break;
                            }

                            parent = parent.getParent();
                        }

                        // Without "@", the token names a property and its value is looked up; with
                        // "@", it names an XML attribute.
                        if (temp.indexOf("@") == -1) {
                            text += GOTHelp.getPPAttValue(parent, "Name", temp);
                        } else {
                            text += parent.attributeValue(temp.replace("@", ""));
                        }
                    } else {
                        if (temp.indexOf("@") == -1) {
                            text += GOTHelp.getPPAttValue(xml, "Name", temp);
                        } else {
                            text += xml.attributeValue(temp.replace("@", ""));
                        }
                    }
                    temp = "";
                    flag = false;
                } else {
                    // Characters outside parentheses are copied to the result unchanged.
                    if (flag) {
                        temp += symbol;
                    } else {
                        text += symbol;
                    }
                }
            }
            // update xml
            if (attrName.indexOf("@") >= 0) {
                String attr = attrName.replace("@", "");
                // For a dotted name such as "a.b.Order", only "Order" is kept, and MenuItemButton
                // nodes get "MenuItem_Order".
                if (("FormDataSource".equals(xml.getName()) || "MenuItemButton".equals(xml.attributeValue("type"))) && attr.equals("name") && text.contains(".")) {
                    String[] temp_name = text.split("\\.");
                    text = temp_name[temp_name.length - 1];
                    if ("MenuItemButton".equals(xml.attributeValue("type"))) {
                        text = "MenuItem_" + text;
                    }
                }
                if (("MenuRefMenuItem".equals(xml.getName()) || "DataTypeArrayItem".equals(xml.getName())) && text.contains(".")) {
                    String[] temps = text.split("\\.");
                    text = temps[temps.length - 1];
                }
                // For DataTypeArrayItem, underscores are removed, so "Cust_Id" becomes "CustId".
                if ("DataTypeArrayItem".equals(xml.getName()) && text.contains("_")) {
                    text = text.replace("_", "");
                }
                // 插件层获取App层实体后,创建的对应的子节点时创建了"." where plg=currentlayer
                if ("plg".equals(ObjectContainer.getInstance(LayerService.class).getCurrentLayer())) {
                    if ("plg".equals(GOTDom4jUtils.getCreatedLayer(xml))) {
                        Element entityElement = GOTDom4jUtils.getEntityElement(xml);
                        if ("app".equals(GOTDom4jUtils.getCreatedLayer(entityElement))) {
                            // For example, an id of "ns.x.Old" and a text of "New" give
                            // "ns.x.New".
                            if (xml.attributeValue("id").contains(".") && !text.contains(".")) {
                                String namespace = xml.attributeValue("id").substring(0,xml.attributeValue("id").lastIndexOf("."));
                                text = namespace + "." +text;
                            }
                        }
                    }
                }
                // The value is written before validation. A false result or a
                // NodeNameInvalidException, as TableIndex throws for keywords, makes
                // setBrotherUniqueName1 run on this node.
                xml.attribute(attr).setValue(text);
                try {
                    if (!validateNewName(text)) {
                        setBrotherUniqueName1(xml);
                    }
                } catch (NodeNameInvalidException nnie) {
                    setBrotherUniqueName1(xml);
                }
            } else {
                // A target without "@" updates the Value child of the property whose Name equals
                // attrName.
                GOTHelp.getPPAttElement(xml, "Name", attrName).element("Value").setText(text);
            }
        }
    }

    // 验证关联
    @Override
    public String validateDelete() {
        String superResult = super.validateDelete();

        if (!superResult.equals(Macros.INFO_TRUE)) {
            return superResult;
        }

        // With no innerid references, deleting is allowed.
        List<Element> list = getRelationInEntity();
        if (list == null || list.size() == 0) {
            return Macros.INFO_TRUE;
        }

        // The refusal starts with INFO_FALSE and adds one line per referencing node, giving its
        // element name, id and name, with missing attributes shown as empty.
        String result = Macros.INFO_FALSE;
        // The loop variable xml hides the field of the same name inside this loop.
        for (Element xml : list) {
            Element item = xml.getParent().getParent();
            result += "\n" + String.format("innerId Ref: %s【%s,%s】", item.getName(), item.attributeValue("id", ""), item.attributeValue("name", ""));
        }
        return result;
    }

    @Override
    public String allowEdit() {
        String result = super.allowEdit();
        String currentLayer = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
        if (result.equals("true")) {
            Element entity = NodeGOT.getEntity(xml);
            // Editing is refused only when the entity is marked locked="true" and its createdLayer
            // is present and differs from the current layer.
            if (entity.attribute("locked") != null && entity.attributeValue("locked").equals("true") &&
                    entity.attribute("createdLayer") != null && !entity.attributeValue("createdLayer").equals(currentLayer))
                return "该节点已被下层锁定 不可编辑";
        }
        return result;
    }


}
