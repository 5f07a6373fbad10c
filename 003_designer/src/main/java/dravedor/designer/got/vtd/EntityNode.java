/*
 * Wraps one parsed XML entity document: a VTDNav cursor over the root element, a ReentrantLock
 * that serializes use of that cursor, and an XMLModifier that queues edits made through GOTNode
 * methods. The entity is also its own GOTNode, because its entity field points back to itself, so
 * every node of the document shares this one cursor, lock and modifier. Queued edits take effect
 * only when applyModifier writes them out, reparses, and rebinds the modifier to the new nav.
 */
package dravedor.designer.got.vtd;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import dravedor.designer.utils.Dom4jUtils;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.dom4j.Element;

/**
 * 实体Node节点，引用VTDNav来完成xml节点的处理。
 * 内部为实体Entity提供线程同步抽象，保证内操作
 * 是线程安全的；由于外部引用的不可控，外部的线程同步有调用
 * 代码决定。
 * <p>
 * <strong color="red">注意：Node节点提供了统一的修改接口，子节点
 * 的修改需要调用Node相关接口，而不要获取VTDNav来修改XML内容。
 * 另外，实体的节点的修改（增、改、删），需要在调用完毕后，调用
 * {@link EntityNode#applyModifier}方法，来应用修改内容。
 * </strong>
 *
 */
public class EntityNode extends GOTNode {
    // a nav bound to XML content stored in a byte array
    private VTDNav entityNav;
    // Entity修改器
    private XMLModifier modifier;
    // 是否修改过（节点的增、删、改操作，自动标记这个标识）
    private boolean modify = false;
    // 实体解析器,同步锁
    private ReentrantLock navLock;

    /**
     * 实体节点初始化，如果实体内容解析过程失败，请直接抛出异常。
     * @param entityNav
     * @throws VTDException
     */
    public EntityNode(VTDNav entityNav) throws VTDException {
        // The lock is reentrant, so a GOTNode method that calls another locking method on the same
        // thread just raises the hold count.
        this.navLock = new ReentrantLock();
        this.entityNav = entityNav;
        this.modifier = new XMLModifier();
        this.modifier.bind(entityNav);

        // Pointing entity at itself lets inherited GOTNode methods lock and navigate through this
        // object, and the root index makes recoverNode land on the root element.
        super.setEntity(this);
        super.setNodeIndex(this.entityNav.getRootIndex());
    }

    /**
     * 解析xml内容为Entity
     * @param entityXml
     * @return
     */
    public static EntityNode parse(String entityXml) {
        try {
            VTDNav nav = VTDUtils.parseXML(entityXml.getBytes("UTF-8"));
            return new EntityNode(nav);
        } catch (IOException | VTDException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("解析实体XML错误：%s", entityXml), e);
        }
    }

    /**
     * 获取实体定位器，非线程安全，请注意异常管理与解析器释放
     * 保持线程安全，外部使用请调用acquireEntityNav()方法，
     * 该方法加线程同步锁，使用后需调用releaseEntityNav()释放。
     * @return
     */
    public VTDNav acquireEntityNav() {
        return acquireEntityNav(true);
    }
    /**
     * With lock false the nav is returned without locking; recoverNode uses this because its
     * callers already hold the lock.
     */
    VTDNav acquireEntityNav(boolean lock) {
        if (lock) {
            this.navLock.lock();
        }
        return entityNav;
    }

    /**
     * 释放实体定位器
     */
    public void releaseEntityNav() {
        // Each unlock drops one hold, so every acquire needs its own release; the
        // isHeldByCurrentThread check turns a release by a thread that does not hold the lock into
        // a no-op.
        if (this.navLock.isHeldByCurrentThread()) {
            this.navLock.unlock();
        }
    }

    synchronized XMLModifier getEntityModifier() {
        return modifier;
    }

    /**
     * 应用后修改内容（会重新解析XML）
     * @throws VTDException
     * @throws IOException
     */
    public synchronized void applyModifier() throws VTDException, IOException {
        synchronized (entityNav) {
            // outputAndReparse builds a new nav from the buffered edits, then the root index is
            // refreshed and the modifier is reset and rebound, because its pending edits refer to
            // token indices of the old nav. GOTNode objects made before this call still hold index
            // values from the earlier parse.
            this.entityNav = this.modifier.outputAndReparse();
            // 内部需要维护rootIndex
            super.setNodeIndex(this.entityNav.getRootIndex());

            this.modifier.reset();
            this.modifier.bind(entityNav);
            modify = true;
        }
    }

    public boolean hasModify() {
        return modify;
    }

    /**
     * 获取实体类型，即根节点名称
     * @return
     */
    public EntityType getEntityType() {
        return EntityType.valueOf(getNodeType());
    }

    /**
     * RELEASE，统一转基础类型GOTNode
     * 获取子节点，子节点可能是属性、字段、关联、领域等各种类型的基础xml节点（或扩展类型节点）。
     * @return
     */
    public GOTNode getChildNode(String nodeId) {
        synchronized (this) {
            try {
                // 切换到当前节点
                this.recoverNode();

                // The // path searches the whole document from the root, not just direct children,
                // and the first element whose id matches is returned; no match gives null.
                String xpath = String.format("//*[@id='%s']", nodeId);
                if (!VTDUtils.toXPathElement(entityNav, xpath)) {
                    return null;
                }

                return new GOTNode(this, this.entityNav.getCurrentIndex());
            } catch (NavException | XPathParseException | XPathEvalException e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("获取实体【id=%s】子节点【id=%s】错误", getId(), nodeId), e);
            }
        }
    }

    /**
     * 实体的克隆，是对内部xml内容的深层拷贝，会丢弃修改的内容，重建修改器
     */
    @Override
    public EntityNode clone() {
        try {
            return new EntityNode(entityNav.cloneNav());
        } catch (VTDException e) {
            throw new ERPException("clone GOTEntity Error", e);
        }
    }

    /**
     * RELEASE，转换为Element文档节点，内部效率问题，请谨慎使用。
     * @return
     */
    public Element toElement() {
        return Dom4jUtils.parserElement(asXML());
    }

}
