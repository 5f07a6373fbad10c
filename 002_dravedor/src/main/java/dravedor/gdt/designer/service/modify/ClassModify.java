/*
 * Passes the source, target and original target GOT models to BaseModify and adds no behaviour of
 * its own.
 */
package dravedor.gdt.designer.service.modify;

import dravedor.gdt.designer.service.GOTModel;

public class ClassModify extends BaseModify {

    public ClassModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
        super(sourceGOT, targetGOT, originalTargetGOT);
    }

}
