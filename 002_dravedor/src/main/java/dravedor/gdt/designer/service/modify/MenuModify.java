/*
 * Merges a menu's structure: an InnerNode_Order item whose node type is Menu hands the whole
 * source and target menu entities to the inherited node merge, and every other item goes to the
 * base handling.
 */
package dravedor.gdt.designer.service.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;

import java.io.IOException;

import org.dom4j.Element;

public class MenuModify extends BaseModify {

    public MenuModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
        super(sourceGOT, targetGOT, originalTargetGOT);
    }

    @Override
    protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
        // valueOf throws for a missing or unknown modifyType attribute, so each item must name a
        // valid ModifyType.
        ModifyType modifyType = ModifyType.valueOf(modifyItem.attributeValue("modifyType"));
        if (modifyType == ModifyType.InnerNode_Order) {
            String nodeType = modifyItem.attributeValue("nodeType");
            if ("Menu".equals(nodeType)) {
                GOTEntity targetMenu = this.targetGOT.getEntityById(EntityType.Menu, entityId);
                GOTEntity sourceMenu = this.sourceGOT.getEntityById(EntityType.Menu, entityId);
                try {
                    // The merge takes the entire menu entity rather than a named child subtree,
                    // since the node being reordered is the Menu itself.
                    applyMergeNodeModify(sourceMenu, targetMenu);
                } catch (VTDException | IOException e) {
                    // Both lookups use the same entityId, so the target's id in the message names
                    // the same menu as the source.
                    throw new RuntimeException(String.format("拟合Menu【%s】结构错误", targetMenu.getId()), e);
                }
                // Returning keeps the base handler from applying the same item a second time.
                return;
            }
        }

        super.doModifyItem(entityId, entityType, modifyItem);
    }
}
