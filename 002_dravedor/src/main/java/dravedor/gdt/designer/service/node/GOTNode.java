/*
 * GOTNode wraps one element of an entity's XML, held as a VTD-XML token index into the navigator
 * that its GOTEntity shares among all of its nodes. Most methods follow the same pattern: acquire
 * the entity navigator, call recoverNode to move the shared cursor back onto this element, read or
 * edit, then release the navigator in a finally block. Reads go through VTDUtils and AutoPilot
 * XPath queries. Edits go through the entity's single XMLModifier inside a synchronized block on
 * that modifier. Child "Properties/Property" elements are exposed as GOTProperty objects, and
 * tree-walking methods skip the Properties element.
 */
package dravedor.gdt.designer.service.node;

import com.ximpleware.AutoPilot;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.designer.got.vtd.VTDUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 对实体基本操作的封装类，方便使用
 */
public class GOTNode {
    /** 实体 */
    private volatile GOTEntity entity;

    /**
     * 节点位置
     * 
     **/
    private int nodeIndex;

    /**
     * Set by setName once a different name is assigned; it is never cleared afterwards.
     */
    private boolean rename = false;

    /**
     * Holds the name this node had just before the most recent name change. For example, renaming
     * "A" to "B" stores "A", and then renaming "B" to "C" stores "B".
     */
    private String origName;

    /**
     * Cached element name; getNodeType fills it once and reuses it afterwards.
     */
    private String nodeType;

    /**
     * Leaves entity and nodeIndex unset, so setEntity and setNodeIndex must be called before any
     * method that navigates; otherwise entity is null.
     */
    GOTNode() {
    }

    /**
     * Resolves and caches the element name at once, so a bad index fails here rather than on first
     * use.
     */
    protected GOTNode(GOTEntity entity, int nodeIndex) throws NavException {
        this.entity = entity;
        this.nodeIndex = nodeIndex;
        // Calls getNodeType before any caller sees the object, so later calls return the cached
        // value without touching the navigator.
        this.nodeType = getNodeType();
    }

    public GOTEntity getEntity() {
        return entity;
    }

    void setEntity(GOTEntity entity) {
        this.entity = entity;
    }

    void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    public boolean isRename() {
        return this.rename;
    }

    public String getOrigName() {
        return this.origName;
    }

    /**
     * @return 节点类型
     */
    public String getNodeType() {
        if (this.nodeType == null) {
            try {
                // VTDNav.toString on an element's token index returns its tag name, which serves
                // as the node type.
                VTDNav entityNav = entity.acquireEntityNav(true);
                recoverNode();
                this.nodeType = entityNav.toString(nodeIndex);
            } catch (NavException e) {
                throw new RuntimeException("获取节点类型异常", e);
            } finally {
                entity.releaseEntityNav();
            }
        }
        return this.nodeType;
    }

    /**
     * @return 判断是否为实体根节点
     */
    public boolean isEntityNode() throws NavException {
        // True whenever this element's tag name equals the name GOTEntity reports, so the check
        // compares tag names only, not positions.
        return getNodeType().equals(getEntity().getNodeType());
    }

    /**
     * @return 节点id
     */
    public String getId() {
        try {
            entity.acquireEntityNav();
            recoverNode();
            // getAttributeValue acquires and releases the navigator again and repositions the
            // cursor itself, so this outer acquire only wraps the whole read.
            return getAttributeValue("id");
        } catch (Exception e) {
            throw new RuntimeException("获取节点编号错误", e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * @return 节点名称
     */
    public String getName() {
        try {
            entity.acquireEntityNav();
            recoverNode();
            return getAttributeValue("name");
        } catch (NavException e) {
            throw new RuntimeException("获取节点名称错误", e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 设置名称，名称变化时记录原名称
     * 
     * @param name
     *            新名称
     * @throws VTDException
     * @throws IOException
     */
    public void setName(String name) throws VTDException, IOException {
        // getName is read before the update below, so origName captures the value that is about to
        // be replaced; an equal name leaves rename and origName unchanged.
        if (!this.getName().equals(name)) {
            rename = true;
            this.origName = getName();
        }
        // Always written, even when unchanged; a blank name removes the attribute (see
        // setAttributeValue).
        setAttributeValue("name", name);
    }

    /**
     * 获取节点创建层
     * 
     * @return 层ID
     */
    public String getCreatedLayer() {
        try {
            entity.acquireEntityNav();
            recoverNode();
            return getAttributeValue("createdLayer");
        } catch (NavException e) {
            throw new RuntimeException("获取创建层错误", e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * Reads the "modifiedLayer" attribute in the same way getCreatedLayer reads "createdLayer".
     */
    public String getModifiedLayer() {
        try {
            entity.acquireEntityNav();
            recoverNode();
            return getAttributeValue("modifiedLayer");
        } catch (NavException e) {
            throw new RuntimeException("获取修改层错误", e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * @return 节点父节点
     * @throws NavException
     */
    public GOTNode getParent() throws NavException {
        try {
            VTDNav entityNav = getEntity().acquireEntityNav();
            recoverNode();
            // Returns null when the cursor cannot move up, i.e. for the document root.
            if (VTDUtils.toParent(entityNav) == false) {
                return null;
            }
            // Wraps the parent's token index read after VTDUtils.toParent has moved the shared
            // cursor.
            return new GOTNode(entity, entityNav.getCurrentIndex());
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * @return 前一个同类型兄弟节点,如无返回null
     */
    public GOTNode getPrevSiblingNode() {
        try {
            VTDNav entityNav = getEntity().acquireEntityNav();
            recoverNode();
            // Only siblings whose tag name equals this node's type are considered, so siblings of
            // other element types are skipped.
            if (VTDUtils.toPrevSiblingElement(entityNav, this.getNodeType()) == false) {
                return null;
            }
            return new GOTNode(entity, entityNav.getCurrentIndex());
        } catch (NavException e) {
            throw new RuntimeException(e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * @return 后一个同类型兄弟节点,如无返回null
     */
    public GOTNode getNextSiblingNode() {
        try {
            VTDNav entityNav = getEntity().acquireEntityNav();
            recoverNode();
            // Same filtering as getPrevSiblingNode, searching forward.
            if (VTDUtils.toNextSiblingElement(entityNav, this.getNodeType()) == false) {
                return null;
            }
            return new GOTNode(entity, entityNav.getCurrentIndex());
        } catch (NavException e) {
            throw new RuntimeException(e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 广度优先算法，层次遍历树
     * 
     * @throws VTDException
     */
    public List<GOTNode> getChildNodeBFS(boolean recursive) throws VTDException {
        // With recursive false only direct children are returned; with true the whole subtree is
        // returned level by level.
        return getChildNodeBFS(this, recursive);
    }

    /**
     * 广度优先算法 BFS 获得所有子节点
     */
    private List<GOTNode> getChildNodeBFS(GOTNode gotNode, boolean recursive) throws VTDException {
        List<GOTNode> list = new ArrayList<GOTNode>();
        try {
            // The cursor is positioned before the navigator is acquired here; the single release
            // in finally pairs with that acquire.
            gotNode.recoverNode();
            VTDNav entityNav = gotNode.getEntity().acquireEntityNav();
            GOTNode tempNode = null;
            if (VTDUtils.toFirstChildElement(entityNav)) {
                // When the first child is Properties it is skipped; if nothing follows it, the
                // node has no other children and the empty list is returned.
                if ("Properties".equals(VTDUtils.getName(entityNav))) {
                    if (!VTDUtils.toNextSiblingElement(entityNav)) {
                        return list;
                    }
                }
                do {
                    // Properties elements are excluded wherever they occur among the siblings, not
                    // only in first position.
                    if (!"Properties".equals(VTDUtils.getName(entityNav))) {
                        tempNode = new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
                        list.add(tempNode);
                    }
                } while (VTDUtils.toNextSiblingElement(entityNav));
            }
            // A size of 0 disables the expansion loop for non-recursive calls.
            int size = recursive ? list.size() : 0;
            // The list is used as the BFS queue: each entry is expanded in turn and its children
            // are appended to the end. For example, with children A and B, where A has child C,
            // the list becomes [A,B], then expanding A gives [A,B,C] with size 3, and B and C add
            // nothing.
            for (int index = 0; index < size; index++) {
                tempNode = list.get(index);
                // The cursor is moved onto each queued node before its children are read, because
                // the previous expansion left it elsewhere.
                tempNode.recoverNode();
                if (VTDUtils.toFirstChildElement(entityNav)) {
                    if ("Properties".equals(VTDUtils.getName(entityNav))) {
                        if (!VTDUtils.toNextSiblingElement(entityNav)) {
                            continue;
                        }
                    }
                    do {
                        if (!"Properties".equals(VTDUtils.getName(entityNav))) {
                            tempNode = new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
                            list.add(tempNode);
                        }
                    } while (VTDUtils.toNextSiblingElement(entityNav));
                }
                // Refreshing the bound after each expansion lets the loop reach the entries
                // appended in this pass.
                size = list.size();
            }
            return list;
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 判断节点是否拥有属性
     * 
     * @param attrName
     *            属性名
     * @return
     * @throws NavException
     */
    public boolean hasAttribute(String attrName) throws NavException {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();
            // The check is made against the element under the cursor, which recoverNode has just
            // set to this node.
            return VTDUtils.hasAttribute(entityNav, attrName);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取节点属性值
     * 
     * @param attrName
     *            属性名称
     * @return
     */
    public String getAttributeValue(String attrName) {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();
            return VTDUtils.getAttributeValue(entityNav, attrName);
        } catch (NavException e) {
            throw new RuntimeException(String.format("获取Attribute值错误：%s", attrName), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 设置节点属性
     * 
     * @param attrName
     *            属性名
     * @param attrValue
     *            属性值
     */
    public void setAttributeValue(String attrName, String attrValue) {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            XMLModifier entityModifier = entity.getEntityModifier();
            recoverNode();
            // All edits share the entity's single XMLModifier, so they are serialised on it.
            // XMLModifier records edits to apply on output rather than changing the navigator's
            // current view.
            synchronized (entityModifier) {
                if (VTDUtils.hasAttribute(entityNav, attrName)) {
                    // A non-blank value replaces the existing value token found by getAttrVal; the
                    // value is escaped first.
                    if (StringUtils.isNotBlank(attrValue)) {
                        entityModifier.updateToken(entityNav.getAttrVal(attrName), VTDUtils.escapeAttr(attrValue));
                    } else {
                        // A blank value removes the attribute. The AutoPilot attribute iterator
                        // yields the attribute-name index that removeAttribute needs.
                        AutoPilot pilot = new AutoPilot(entityNav);
                        pilot.selectAttr(attrName);
                        int attrNameIndex = pilot.iterateAttr();
                        entityModifier.removeAttribute(attrNameIndex);
                    }
                } else if (StringUtils.isNotBlank(attrValue)) {
                    // insertAttribute appends the text inside the current start tag, so it starts
                    // with a space. For example, name and Order give ` name="Order"`.
                    entityModifier.insertAttribute(String.format(" %s=\"%s\"", attrName, VTDUtils.escapeAttr(attrValue)));
                }
            }
        } catch (NavException | ModifyException | UnsupportedEncodingException e) {
            throw new RuntimeException(String.format("设置Attribute值错误：%s，%s", attrName, attrValue), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获得所有属性
     * 
     * @return
     * @throws NavException
     * @throws PilotException
     */
    public Map<String, String> getAttributes() throws PilotException, NavException {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();
            return VTDUtils.getAttributes(entityNav);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 返回是否包含子节点Property
     * 
     * @return
     * @throws VTDException
     */
    public boolean hasProperty(String propertyName) throws VTDException {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();
            // Matches a Property under Properties whose Name child text equals propertyName; on a
            // match the cursor is left on that Name element.
            return VTDUtils.toXPathElement(entityNav, String.format("Properties/Property/Name[text()='%s']", propertyName));
        } finally {
            entity.releaseEntityNav();
        }
    }

    public List<GOTProperty> getPropertys() throws VTDException {
        List<GOTProperty> propertys = new ArrayList<GOTProperty>();
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();
            // The cursor lands on the first Property. The loop below then wraps it and every later
            // sibling element under Properties, with no check on tag name.
            if (VTDUtils.toXPathElement(entityNav, "Properties/Property")) {
                do {
                    GOTProperty property = new GOTProperty(this, entityNav.getCurrentIndex());
                    propertys.add(property);
                } while (VTDUtils.toNextSiblingElement(entityNav));
            }
            return propertys;
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 返回子节点Property对象，如无返回null
     * 
     * @return
     */
    public GOTProperty getProperty(String propertyName) {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            GOTProperty property = null;
            recoverNode();
            // The trailing "/.." steps from the matching Name element up to its Property, which is
            // the element wrapped below.
            if (VTDUtils.toXPathElement(entityNav, String.format("Properties/Property/Name[text()='%s']/..", propertyName))) {
                property = new GOTProperty(this, entityNav.getCurrentIndex());
            }
            return property;
        } catch (VTDException e) {
            throw new RuntimeException(String.format("获取Property错误：%s", propertyName), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * xpath选择单节点
     * 
     * @param xpath
     * @return
     */
    public GOTNode selectSingleNode(String xpath) {
        try {
            entity.acquireEntityNav();
            List<GOTNode> selectNodes = selectNodes(xpath);
            // Throws when the XPath matches more than one node and returns null when it matches
            // none.
            if (selectNodes.size() > 1) {
                throw new ERPException(String.format("xpath表达式【%s】选择的节点不唯一", xpath));
            }
            return selectNodes.isEmpty() ? null : selectNodes.get(0);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * xpath选择多个节点
     * 
     * @param xpath
     * @return
     */
    public List<GOTNode> selectNodes(String xpath) {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            List<GOTNode> nodes = new ArrayList<GOTNode>();
            // The XPath is evaluated with the cursor on this node, so relative expressions resolve
            // from here.
            recoverNode();
            AutoPilot pilot = new AutoPilot(entityNav);
            pilot.selectXPath(xpath);
            int index = -1;
            while ((index = pilot.evalXPath()) != -1) {
                nodes.add(new GOTNode(entity, index));
            }
            // resetXPath makes the pilot reusable; it is local here, so this only matters within
            // the loop.
            pilot.resetXPath();
            return nodes;
        } catch (VTDException e) {
            throw new RuntimeException("xpath运算错误：" + xpath, e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * xpath选择Property节点
     * 
     * @param xpath
     * @return
     */
    public List<GOTProperty> selectPropertys(String xpath) {
        List<GOTProperty> propertys = new ArrayList<GOTProperty>();
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();
            AutoPilot pilot = new AutoPilot(entityNav);
            pilot.selectXPath(xpath);
            int index = -1;
            while ((index = pilot.evalXPath()) != -1) {
                // Every match must be a Property element; any other match aborts the whole call
                // with IllegalArgumentException.
                if (!"Property".equals(entityNav.toString(index))) {
                    throw new IllegalArgumentException(String.format("xpath错误，选择节点非Property节点：%s", xpath));
                }
                // Property的上两级为所属节点
                if (!entityNav.toElement(VTDNav.PARENT) || !entityNav.toElement(VTDNav.PARENT)) {
                    throw new ERPException("Property结构错误！");
                }
                GOTNode node = new GOTNode(entity, entityNav.getCurrentIndex());
                propertys.add(new GOTProperty(node, index));
                // Puts the cursor back on the matched Property before the next evalXPath, since
                // the pilot continues from the navigator's current position.
                entityNav.recoverNode(index);
            }
            pilot.resetXPath();
            return propertys;
        } catch (VTDException e) {
            throw new RuntimeException(String.format("xpath运算错误：%s", xpath), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 在该节点之后插入片段
     * 
     * @param newXml
     *            XML文本片段
     */
    public void insertAfterElement(String newXml) {
        try {
            this.getEntity().acquireEntityNav();
            XMLModifier entityModifier = this.getEntity().getEntityModifier();
            synchronized (entityModifier) {
                recoverNode();
                // The fragment is encoded as UTF-8 bytes and inserted right after this element's
                // end tag, as a following sibling.
                entityModifier.insertAfterElement(newXml.getBytes("UTF-8"));
            }
        } catch (NavException | ModifyException | UnsupportedEncodingException e) {
            throw new RuntimeException(String.format("新增节点错误：%s", newXml), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 在该节点之前插入片段
     * 
     * @param newXml
     *            XML文本片段
     */
    public void insertBeforeElement(String newXml) {
        try {
            this.getEntity().acquireEntityNav();
            XMLModifier entityModifier = this.getEntity().getEntityModifier();
            synchronized (entityModifier) {
                recoverNode();
                // Inserted right before this element's start tag, as a preceding sibling.
                entityModifier.insertBeforeElement(newXml.getBytes("UTF-8"));
            }
        } catch (NavException | ModifyException | UnsupportedEncodingException e) {
            throw new RuntimeException(String.format("新增节点错误：%s", newXml), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 在节点开头插入子节点
     * 
     * @param newXml
     *            XML文本片段
     */
    public void insertAfterHead(String newXml) {
        try {
            VTDNav entityNav = this.getEntity().acquireEntityNav();
            XMLModifier entityModifier = this.getEntity().getEntityModifier();
            synchronized (entityModifier) {
                recoverNode();
                // When a Properties child is found, the cursor moves onto it and the fragment goes
                // after it, so the Properties block stays first. Otherwise the fragment goes right
                // after this element's start tag.
                if (VTDUtils.toFirstChildElement(entityNav, "Properties")) {
                    entityModifier.insertAfterElement(newXml.getBytes("UTF-8"));
                } else {
                    entityModifier.insertAfterHead(newXml.getBytes("UTF-8"));
                }
            }
        } catch (NavException | ModifyException | UnsupportedEncodingException e) {
            throw new RuntimeException(String.format("新增节点错误：%s", newXml), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 在节点末尾插入子节点
     * 
     * @param newXml
     *            XML文本片段
     */
    public void insertBeforeTail(String newXml) throws VTDException, IOException {
        // Unlike the other insert methods, failures here are not wrapped and reach the caller as
        // checked exceptions.
        try {
            this.getEntity().acquireEntityNav();
            XMLModifier entityModifier = this.getEntity().getEntityModifier();
            synchronized (entityModifier) {
                recoverNode();
                // Inserted just before this element's end tag, so the fragment becomes the last
                // child.
                entityModifier.insertBeforeTail(newXml.getBytes("UTF-8"));
            }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 删除该节点
     * 
     * @throws NavException
     * @throws ModifyException
     **/
    public void remove() throws NavException, ModifyException {
        // The entity node is never removed; the call returns silently.
        if (this.isEntityNode()) {
            return;
        }
        try {
            VTDNav entityNav = this.getEntity().acquireEntityNav();
            XMLModifier entityModifier = this.getEntity().getEntityModifier();
            synchronized (entityModifier) {
                recoverNode();
                // getElementFragment packs this element's offset and length, and the modifier
                // removes exactly that range.
                entityModifier.remove(entityNav.getElementFragment());
            }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取节点在实体XML中的XPath
     * 
     * @return 节点在实体XML中的XPath
     */
    public String getEntityXPath() {
        try {
            if (this.isEntityNode()) {
                // The entity node is addressed as "." rather than by an absolute path.
                return ".";
            } else {
                VTDNav entityNav = this.getEntity().acquireEntityNav();
                recoverNode();
                return getXPath(entityNav);
            }
        } catch (NavException e) {
            throw new RuntimeException("获取XPath错误", e);
        } finally {
            entity.releaseEntityNav();
        }
    }
    
    /**
     * Builds an absolute path from the document root to the cursor's element; the cursor ends on
     * the root, and callers reposition it with recoverNode afterwards.
     */
    private synchronized String getXPath(VTDNav nav) throws NavException {
        StringBuffer pathBuf = new StringBuffer();
        // Name, id and name attribute are read before toParent moves the cursor, because
        // afterwards they would belong to the parent.
        String elementName = VTDUtils.getName(nav);
        String id = VTDUtils.getAttributeValue(nav, "id");
        String name = VTDUtils.getAttributeValue(nav, "name");
        // The recursion appends the ancestors' segments first, so segments come out root-first.
        if(VTDUtils.toParent(nav)) {
            pathBuf.append(getXPath(nav));
        }
        pathBuf.append("/").append(elementName);
        // An id predicate takes precedence over name, and an element with neither gets a bare
        // step. For example, an Entity with id E1 holding a Field named code gives
        // /Entity[@id='E1']/Field[@name='code'].
        if(StringUtils.isNotBlank(id)) {
            pathBuf.append("[@id='").append(id).append("']");
        } else if(StringUtils.isNotBlank(name)) {
            pathBuf.append("[@name='").append(name).append("']");
        }
        return pathBuf.toString();
    }
    
    /**
     * @return 返回节点XML文本
     */
    public String asXML() {
        try {
            VTDNav entityNav = this.getEntity().acquireEntityNav();
            try {
                recoverNode();
                // Unlike dumpFragment, any failure here is wrapped with its cause kept.
                return VTDUtils.asXML(entityNav);
            } catch (Exception e) {
                throw new RuntimeException("GOTNode转换为XML文本失败", e);
            }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * @return 节点XML片段
     */
    public String dumpFragment() {
        try {
            VTDNav entityNav = this.getEntity().acquireEntityNav();
            recoverNode();
            return VTDUtils.dumpFragment(entityNav);
        } catch (IOException | NavException e) {
            // The cause is not attached to the ERPException, so only its message is reported.
            throw new ERPException("GOTNode获取XML段失败!");
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * Rebuilds the element as XML text holding only its attributes and its Properties section;
     * other child elements are not included.
     */
    public synchronized String getNodeContent() throws VTDException, IOException {
        this.recoverNode();
        String nodeName = this.getNodeType();
        final StringBuilder nodeBuilder = new StringBuilder();
        nodeBuilder.append(String.format("<%s", nodeName));
        // 属性
        StringBuilder attrBuilder = new StringBuilder();
        Map<String, String> attributes = this.getAttributes();
        Iterator<Map.Entry<String, String>> attrIterator = attributes.entrySet().iterator();
        while (attrIterator.hasNext()) {
            Map.Entry<String, String> entry = attrIterator.next();
            // Attribute values are written as returned by getAttributes, with no escaping applied
            // here.
            attrBuilder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
        }
        nodeBuilder.append(attrBuilder).append(">");
        // 子节点
        StringBuilder propertiesBuilder = new StringBuilder();
        List<GOTProperty> propertys = this.getPropertys();
        // The Properties wrapper is emitted only when at least one Property exists.
        if (propertys.size() > 0) {
            propertiesBuilder.append("<Properties>");
            for (GOTProperty property : propertys) {
                propertiesBuilder.append("<Property ");
                // 属性
                Iterator<Map.Entry<String, String>> iterator = property.getAttributes().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    propertiesBuilder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
                }
                propertiesBuilder.append(">");
                // Name and Value text is escaped with VTDUtils.escapeChar before being placed
                // between the tags.
                propertiesBuilder.append(String.format("<Name>%s</Name>", VTDUtils.escapeChar(property.getName())));
                if (property.getValue() != null) {
                    propertiesBuilder.append(String.format("<Value>%s</Value>", VTDUtils.escapeChar(property.getValue())));
                } else {
                    // A null value is written as an empty Value element, so every Property has
                    // both a Name and a Value.
                    propertiesBuilder.append("<Value />");
                }
                propertiesBuilder.append("</Property>");
            }
            propertiesBuilder.append("</Properties>");
        }
        nodeBuilder.append(propertiesBuilder);
        nodeBuilder.append(String.format("</%s>", nodeName));
        return nodeBuilder.toString();
    }


    /**
     * Moves the shared cursor onto this node's token index, which every read or edit above needs
     * because other nodes of the same entity move that cursor too.
     */
    protected void recoverNode() throws NavException {
        // Takes the navigator with false and does not release it in this method.
        VTDNav entityNav = entity.acquireEntityNav(false);
        entityNav.recoverNode(nodeIndex);
    }

    @Override
    public String toString() {
        // toString carries dumpFragment's failure behaviour, so it can throw ERPException.
        return dumpFragment();
    }
}
