/*
 * Holds one entity's XML document as a VTD-XML navigator, together with an XMLModifier bound to
 * it. Callers take the navigator through acquireEntityNav, which locks a reentrant lock, and must
 * call releaseEntityNav on the same thread. Edits are queued on the modifier. applyModifier then
 * regenerates and reparses the document, moves the node index to the new root and rebinds the
 * modifier. Child lookup by id searches the whole document with XPath.
 */
package dravedor.gdt.designer.service.node;

import com.ximpleware.ModifyException;
import com.ximpleware.ParseException;
import com.ximpleware.TranscodeException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.designer.got.vtd.VTDUtils;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class GOTEntity extends GOTNode {

    private VTDNav entityNav;

    private XMLModifier modifier;

    /**
     * Set only after applyModifier succeeds, and nothing in this class clears it.
     */
    private boolean modify = false;

    private ReentrantLock navLock;

    public GOTEntity(VTDNav entityNav) throws VTDException{
        this.navLock = new ReentrantLock();
        this.entityNav = entityNav;
        this.modifier = new XMLModifier();
        this.modifier.bind(this.entityNav);
        // The entity is its own entity and points at the document root, so inherited node logic
        // runs against this document.
        this.setEntity(this);
        this.setNodeIndex(entityNav.getRootIndex());
    }

    public VTDNav acquireEntityNav(){
        return acquireEntityNav(true);
    }

    /**
     * Passing false hands out the navigator without locking. A later releaseEntityNav is then
     * harmless because it only unlocks a lock the thread holds.
     */
    VTDNav acquireEntityNav(boolean lock){
        if(lock){
            navLock.lock();
        }
        return entityNav;
    }

    public void releaseEntityNav(){
        // The lock is reentrant, so each locking acquire needs its own release. One release
        // removes one hold.
        if(navLock.isHeldByCurrentThread()){
            navLock.unlock();
        }
    }

    synchronized XMLModifier getEntityModifier(){
        return this.modifier;
    }



    public synchronized void applyModifier(){
        try {
            // The reparse produces a new navigator, which makes indices from the old one stale.
            // That is why the root index is re-read and the modifier is reset and rebound to the
            // new navigator.
            this.entityNav = modifier.outputAndReparse();
            this.setNodeIndex(this.entityNav.getRootIndex());
            this.modifier.reset();
            this.modifier.bind(this.entityNav);
            modify = true;
        } catch (ParseException | TranscodeException | ModifyException | IOException e) {
            throw new RuntimeException("实体节点修改错误："+this.getId(),e);
        }
    }

    public boolean hasModify(){
        return this.modify;
    }

    public EntityType getEntityType(){
        return EntityType.valueOf(this.getNodeType());
    }


    public GOTNode getChildNode(String nodeId) throws VTDException {
        synchronized (this) {
            this.recoverNode();
            // Finds the first element anywhere in the document whose id attribute equals nodeId
            // and wraps the navigator's current index. It returns null when there is no match.
            if (VTDUtils.toXPathElement(entityNav, String.format("//*[@id='%s']", nodeId))) {
                return new GOTNode(this, entityNav.getCurrentIndex());
            }else{
                return null;
            }
        }
    }


    @Override
    public GOTEntity clone(){
        try {
            // The clone gets a cloned navigator with a fresh modifier and lock. Edits queued here
            // and the modify flag are not carried over.
            return new GOTEntity(entityNav.cloneNav());
        } catch (VTDException e) {
            throw new ERPException("clone GOTEntity Error",e);
        }
    }

}
