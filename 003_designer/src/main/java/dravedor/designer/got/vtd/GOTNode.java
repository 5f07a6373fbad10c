/*
 * Represents one element of an entity's XML as a pair: its owning EntityNode and a token index
 * into that entity's VTDNav. Read methods take the entity's lock, call recoverNode to move the
 * shared cursor onto this node's index, read through VTDUtils or an AutoPilot, and release the
 * lock in a finally block, so nested calls on the same thread just stack lock holds. Edit methods
 * queue changes in the entity's XMLModifier while holding its monitor, and reads keep seeing the
 * old content until EntityNode.applyModifier reparses. The tag name is cached on first use.
 */
package dravedor.designer.got.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * XML内容的实体节点，访问GOT模型私有XML：
 * <br>1.提供关联实体的访问，查询（根节点除外）
 * <br>2.提供针对节点属性的访问，查询
 * <br>3.提供针对子节点的访问（子节点）
 * <br>4.提供修改私有XML的修改功能（增、删、改）
 * 另扩展节点的修改，请在扩展方法中传递线程锁，或对modifier对象锁定
 * <br>
 * <strong color="red">注意：Node节点提供了统一的修改接口，子节点
 * 的修改需要调用Node相关接口，不要获取VTDNav来修改XML内容。
 * 另外，实体的节点的修改（增、改、删），需要在调用完毕后，调用
 * EntityNode对象的{@link EntityNode#applyModifier}方法，来应用修改内容。
 * </strong>
 *
 */
public class GOTNode {

    // 所属实体
    private volatile EntityNode entity;
    // 节点索引
    private int nodeIndex;
    // 重命名标识
    private boolean rename = false;
    // 原始名称（重命名前名称）
    private String origName;
    // 节点类型
    private String nodeType;

    GOTNode() {
    }

    /**
     * The tag name is read eagerly here, which takes the entity lock and moves the shared cursor
     * onto nodeIndex.
     */
    protected GOTNode(EntityNode entity, int nodeIndex) throws NavException {
        this();

        this.entity = entity;
        this.nodeIndex = nodeIndex;

        this.nodeType = getNodeType();
    }

    // =======================================  基础属性 =======================================
    public EntityNode getEntity() {
        return entity;
    }

    void setEntity(EntityNode entity) {
        this.entity = entity;
    }

    /**
     * Used by EntityNode to repoint the root after a reparse gives it a new root index.
     */
    void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
    }
    public boolean hasRename() {
        return rename;
    }

    public String getOrigName() {
        return origName;
    }

    // =======================================  基础节点信息 =======================================
    /**
     * 获取节点类型
     * @return
     */
    public String getNodeType() {
        // Computed once and cached; later calls return the cached name without touching the nav.
        if (nodeType == null) {
            try {
                // The locked acquire is paired with the release in finally, and recoverNode then
                // uses the unlocked variant, so the hold count rises by only one.
                VTDNav entityNav = entity.acquireEntityNav(true);
                recoverNode();
                nodeType = entityNav.toString(nodeIndex);
            } catch (NavException e) {
                throw new RuntimeException("获取节点类型异常", e);
            } finally {
                // 释放解析锁
                entity.releaseEntityNav();
            }
        }
        return nodeType;
    }

    public boolean isEntityNode() throws NavException {
        // Only tag names are compared, so any element whose tag equals the root's tag also counts
        // as the entity node, and remove and getEntityXPath then treat it as the root.
        return getNodeType().equals(getEntity().getNodeType());
    }

    /**
     * 获取节点编号
     * @return 节点编号
     */
    public String getId() {
        try {
            // getAttributeValue locks again on the same thread, which the reentrant lock allows;
            // every exception is rethrown as a RuntimeException.
            entity.acquireEntityNav();
            recoverNode();
            return getAttributeValue("id");
        } catch (Exception e) {
            throw new RuntimeException("获取节点编号错误", e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取节点名称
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
     * 为节点重命名，未修改节点名称，不触发重名标识，
     * 也不替换保存名称。
     * @param name
     */
    public void setName(String name) throws VTDException, IOException {
        // The current name is read before the write is queued, so origName holds the parsed value
        // until applyModifier runs. A blank or null name goes on to setAttributeValue, which
        // removes the attribute instead of setting it.
        if (!getName().equals(name)) {
            this.rename = true;
            this.origName = getName();
        }
        setAttributeValue("name", name);
    }

    public String getCreatedLayer() throws NavException {
        try {
            entity.acquireEntityNav();
            recoverNode();
            return getAttributeValue("createdLayer");
        } finally {
            entity.releaseEntityNav();
        }
    }
    public String getModifiedLayer() throws NavException {
        try {
            entity.acquireEntityNav();
            recoverNode();
            return getAttributeValue("modifiedLayer");
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取父节点
     * @return 父节点
     */
    public GOTNode getParent() throws NavException {
        try {
            VTDNav entityNav = getEntity().acquireEntityNav();
            recoverNode();

            // Returns null when VTDUtils.toParent reports no move; otherwise the cursor now sits
            // on the parent, and its index becomes a new GOTNode.
            if (!VTDUtils.toParent(entityNav)) {
                return null;
            }
            return new GOTNode(entity, entityNav.getCurrentIndex());
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取上一个兄弟节点
     * @return
     */
    public GOTNode getPrevSiblingNode() throws VTDException {
        try {
            VTDNav entityNav = getEntity().acquireEntityNav();
            recoverNode();
        // The sibling search is given this node's own tag name; getNodeType may lock again, which
        // the reentrant lock allows.
        if (!VTDUtils.toPrevSiblingElement(entityNav, getNodeType())) {
            return null;
        }
        return new GOTNode(entity, entityNav.getCurrentIndex());
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取下一个兄弟节点
     * @return
     */
    public GOTNode getNextSiblingNode() throws VTDException {
        try {
            VTDNav entityNav = getEntity().acquireEntityNav();
            recoverNode();
        if (!VTDUtils.toNextSiblingElement(entityNav, getNodeType())) {
            return null;
        }
        return new GOTNode(entity, entityNav.getCurrentIndex());
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 按广度优先遍历获取所有子孙节点（跳过Properties节点）
     * @param recursive
     * @return
     */
    public List<GOTNode> getChildNodeBFS(boolean recursive) throws VTDException {
        return getChildNodeBFS(this, recursive);
    }

    /**
     * Works breadth-first without a separate queue, because the result list itself serves as the
     * queue. The first pass collects direct children, then the loop expands entries in list order
     * and refreshes count after each, so children appended during the loop are expanded too.
     * Example: root children A and B, with C under A, gives [A, B] and then [A, B, C], and C is
     * expanded last with nothing to add.
     */
    private List<GOTNode> getChildNodeBFS(GOTNode node, boolean recursive) throws VTDException {
        List<GOTNode> nodeList = new ArrayList<>();
        try {
            node.recoverNode();
        VTDNav entityNav = node.getEntity().acquireEntityNav();
        // 查询子节点
        if (VTDUtils.toFirstChildElement(entityNav)) {
            // A leading Properties element is stepped over before the do-while; if it is the only
            // child, the empty list is returned.
            if ("Properties".equals(VTDUtils.getName(entityNav))) {
                if (!VTDUtils.toNextSiblingElement(entityNav)) {
                    return nodeList;
                }
            }
            do {
                if ("Properties".equals(VTDUtils.getName(entityNav))) {
                    // continue inside a do-while jumps to the while test, so a Properties element
                    // is skipped and the cursor still advances to the next sibling.
                    continue;
                }
                GOTNode childNode = new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
                nodeList.add(childNode);
            } while (VTDUtils.toNextSiblingElement(entityNav)) ;
        }

        int count = nodeList.size();
        // With recursive false the loop stops before its first pass, leaving only direct children.
        for (int i=0; recursive && i < count; i++) {
            GOTNode childNode = nodeList.get(i);
            // 切换到childNode子节点实体定位器
            childNode.recoverNode();
            // childNode.recoverNode moved the shared cursor that entityNav refers to, so this
            // child search starts at that child.
            if (VTDUtils.toFirstChildElement(entityNav)) {
                if ("Properties".equals(VTDUtils.getName(entityNav))) {
                    if (!VTDUtils.toNextSiblingElement(entityNav)) {
                        // 子节点属性，子节点无子元素
                        continue;
                    }
                }
                do {
                    if ("Properties".equals(VTDUtils.getName(entityNav))) {
                        continue;
                    }
                    childNode = new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
                    nodeList.add(childNode);
                } while (VTDUtils.toNextSiblingElement(entityNav)) ;
            }

            // 更新count
            count = nodeList.size();
        }
        return nodeList;
        } finally {
            entity.releaseEntityNav();
        }
    }

    // =======================================  操作节点 =======================================
    /**
     * 该节点是否有该属性
     * @param name
     * @return
     */
    public boolean hasAttribute(String name) throws NavException {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();
            return VTDUtils.hasAttribute(entityNav, name);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取属性值
     * @param name
     * @return
     */
    public String getAttributeValue(String name) {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();
            return VTDUtils.getAttributeValue(entityNav, name);
        } catch (NavException e) {
            throw new ERPException(String.format("获取【%s】属性值错误", name), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 设置属性节点内容
     * @param name 属性name
     * @param value 属性value
     * @throws VTDException
     * @throws IOException
     */
    public void setAttributeValue(String name, String value) throws VTDException, IOException {
        // There are four cases: a present attribute with a non-blank value has its value token
        // updated; a present attribute with a blank value is removed; an absent attribute with a
        // non-blank value is inserted into the start tag; an absent attribute with a blank value
        // is left alone. Blank follows StringUtils.isNotBlank, so null, empty and whitespace-only
        // values all count as blank. Every change is only queued until applyModifier.
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            XMLModifier modifier = entity.getEntityModifier();
            recoverNode();
            // The edit locks the modifier object itself, the same monitor the insert and remove
            // methods take before queuing an edit.
            synchronized (modifier) {
                if (VTDUtils.hasAttribute(entityNav, name)) {
                    if (StringUtils.isNotBlank(value)) {
                        // 有属性，属性值不空
                        modifier.updateToken(entityNav.getAttrVal(name), VTDUtils.escapeAttr(value));
                    } else {
                        // 有属性，属性值为空，删除属性
                        AutoPilot pilot = new AutoPilot(entityNav);
                        // The AutoPilot finds the index of the attribute's name token, which
                        // removeAttribute takes rather than the value index.
                        pilot.selectAttr(name);
                        int attrNameIndex = pilot.iterateAttr();
                        modifier.removeAttribute(attrNameIndex);
                    }
                } else {
                    // 无属性，属性值不空
                    if (StringUtils.isNotBlank(value)) {
                        // The leading space separates the new attribute from whatever precedes it
                        // in the start tag.
                        String attrContent = String.format(" %s=\"%s\"", name, VTDUtils.escapeAttr(value));
                        modifier.insertAttribute(attrContent);
                    }
                }
            }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取属性集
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
     * 该节点是否有该属性
     * @param propertyName
     * @return
     */
    public boolean hasProperty(String propertyName) throws VTDException {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();
            // 按名称查找Properties下的Property
            String xpath = String.format("Properties/Property/Name[text()='%s']", propertyName);
            // The XPath is relative to this node, so only its own Properties block is searched,
            // and the Name text must equal propertyName exactly.
            return VTDUtils.toXPathElement(entityNav, xpath);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取自身属性
     * @return
     */
    public List<NodeProperty> getPropertys() throws VTDException {
        List<NodeProperty> propertys = new ArrayList<>();
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();
            // 依次获取Properties下的各个Property
            String xpath = String.format("Properties/Property");
            // Starting from the first matched Property, every later sibling element is taken as a
            // property too; no match gives an empty list.
            if (VTDUtils.toXPathElement(entityNav, xpath)) {
                do {
                    NodeProperty property = new NodeProperty(this, entityNav.getCurrentIndex());
                    propertys.add(property);
                } while (VTDUtils.toNextSiblingElement(entityNav));
            }
            return propertys;
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取某个属性值
     * @param propertyName 属性名
     * @return
     */
    public NodeProperty getProperty(String propertyName) {
        // The inner try turns navigation errors into ERPException, while the outer finally still
        // releases the lock.
        try {
            try {
                VTDNav entityNav = entity.acquireEntityNav();
                NodeProperty property = null;
                recoverNode();
                // 按名称查找Property，找不到返回null
                String xpath = String.format("Properties/Property/Name[text()='%s']/..", propertyName);
                if (VTDUtils.toXPathElement(entityNav, xpath)) {
                    property = new NodeProperty(this, entityNav.getCurrentIndex());
                }
                return property;
            } catch (VTDException e) {
                throw new ERPException(String.format("获取%s属性错误", propertyName), e);
            }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 查询指定的单节点
     * @param xpath 节点xpath表达式
     * @return
     * @throws VTDException
     */
    public GOTNode selectSingleNode(String xpath) throws VTDException {
        try {
            // This outer acquire nests with the one in selectNodes; more than one match throws
            // ERPException, and no match gives null.
            entity.acquireEntityNav();
            List<GOTNode> selectNodes = selectNodes(xpath);
            if (selectNodes.size() > 1) {
                throw new ERPException(String.format("xpath表达式【%s】选择的节点不唯一", xpath));
            }

            return selectNodes.isEmpty()? null: selectNodes.get(0);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 查询指定目标的多个节点
     * @param xpath
     * @return
     */
    public List<GOTNode> selectNodes(String xpath) {
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            List<GOTNode> nodes = new ArrayList<>();
            // recoverNode makes this node the XPath context, so relative expressions are evaluated
            // from here.
            recoverNode();

            AutoPilot pilot = new AutoPilot(entityNav);
            pilot.selectXPath(xpath);

            int index = -1;
            // evalXPath returns the next matching index and -1 when the matches run out;
            // resetXPath afterwards clears the pilot's state.
            while ((index = pilot.evalXPath()) != -1) {
                nodes.add(new GOTNode(entity, index));
            }

            pilot.resetXPath();
            return nodes;
        } catch (VTDException e) {
            throw new ERPException(String.format("选择节点错误：%s", xpath), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 选择指定节点xpath的属性
     * @param xpath
     * @return
     * @throws VTDException
     */
    public List<NodeProperty> selectPropertys(String xpath) throws VTDException {
        List<NodeProperty> propertys = new ArrayList<>();
        try {
            VTDNav entityNav = entity.acquireEntityNav();
            recoverNode();

            AutoPilot pilot = new AutoPilot(entityNav);
            pilot.selectXPath(xpath);

            int index = -1;
            while ((index = pilot.evalXPath()) != -1) {
                // Every match must be a Property element, and anything else aborts the whole
                // selection with IllegalArgumentException.
                if (!"Property".equals(entityNav.toString(index))) {
                    throw new IllegalArgumentException(String.format("xpath错误，选择节点非Property节点：%s", xpath));
                }

                // 定位到属性所属节点（Property -> Properties -> 节点）
                if (!entityNav.toElement(VTDNav.PARENT) || !entityNav.toElement(VTDNav.PARENT)) {
                    throw new ERPException("Property结构错误！");
                }
                // Two PARENT steps lead from Property through Properties to the owning node, which
                // becomes the GOTNode the NodeProperty belongs to.
                GOTNode node = new GOTNode(entity, entityNav.getCurrentIndex());
                propertys.add(new NodeProperty(node, index));
                // The parent climb and the GOTNode constructor moved the shared cursor, so it is
                // put back on the matched Property before the next evalXPath continues.
                entityNav.recoverNode(index);
            }

            pilot.resetXPath();
            return propertys;
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 节点修改器新增节点（增加属性需要换个方法实现）
     * 在本节点后添加节点内容
     * @param element 节点内容
     * @throws VTDException
     * @throws IOException
     */
    public void insertAfterElement(String element) throws VTDException, IOException {
        try {
            getEntity().acquireEntityNav();
            XMLModifier modifier = getEntity().getEntityModifier();

            synchronized (modifier) {
                // recoverNode runs inside the modifier monitor because XMLModifier inserts
                // relative to the nav's current element; the content is encoded as UTF-8 bytes.
                recoverNode();
                modifier.insertAfterElement(element.getBytes("UTF-8"));
            }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 在本节点前插入指定节点元素内容
     * @param element 节点元素内容
     * @throws VTDException
     * @throws IOException
     */
    public void insertBeforeElement(String element) throws VTDException, IOException {
        try {
            getEntity().acquireEntityNav();
            XMLModifier modifier = getEntity().getEntityModifier();

            synchronized (modifier) {
                recoverNode();
                // The content is queued before this element's start tag, so it becomes a preceding
                // sibling.
                modifier.insertBeforeElement(element.getBytes("UTF-8"));
            }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 1.如果无属性节点Property，则插入Property子节点属性
     * 2.如果存在属性节点Property，则插入子节点
     * @param element
     * @throws VTDException
     * @throws IOException
     */
    public void insertAfterHead(String element) throws VTDException, IOException {
        try {
            VTDNav entityNav = getEntity().acquireEntityNav();
            XMLModifier modifier = getEntity().getEntityModifier();

            synchronized (modifier) {
                recoverNode();
                // When a Properties child is found, the cursor stays on it and the content goes
                // after it, keeping Properties first; otherwise it goes right after this node's
                // start tag. Example: in <Field><Properties/><X/></Field> the new element lands
                // between Properties and X.
                if (VTDUtils.toFirstChildElement(entityNav, "Properties")) {
                    modifier.insertAfterElement(element.getBytes("UTF-8"));
                } else {
                    modifier.insertAfterHead(element.getBytes("UTF-8"));
                }
            }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 在该节点末尾添加
     * @param element 节点元素内容
     * @throws VTDException
     * @throws IOException
     */
    public void insertBeforeTail(String element) throws VTDException, IOException {
        try {
            getEntity().acquireEntityNav();
            XMLModifier modifier = getEntity().getEntityModifier();

            synchronized (modifier) {
                recoverNode();
                // The content is queued just before this element's end tag, which makes it the
                // last child.
                modifier.insertBeforeTail(element.getBytes("UTF-8"));
            }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 删除节点（实体根节点不删除）
     * @throws ModifyException
     * @throws NavException
     */
    public void remove() throws NavException, ModifyException {
        // The entity root is never removed; for it the call returns without queuing anything.
        if (isEntityNode()) {
            return;
        }
        try {
            VTDNav entityNav = getEntity().acquireEntityNav();
            XMLModifier modifier = getEntity().getEntityModifier();
            synchronized (modifier) {
                recoverNode();
                // getElementFragment gives the offset and length of the whole element, so the
                // element and all its content are removed together.
                modifier.remove(entityNav.getElementFragment());
            }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 获取该节点在实体Entity下的XPath，
     * @return
     * @throws NavException
     */
    public String getEntityXPath() throws NavException {
        // The root is addressed as "."; any other node gets an absolute path, built by getXPath,
        // that starts at the root element.
        if (isEntityNode()) {
            return ".";
        }

        try {
            VTDNav entityNav = getEntity().acquireEntityNav();
            recoverNode();
            return getXPath(entityNav);
        } finally {
            entity.releaseEntityNav();
        }
    }

    private synchronized String getXPath(VTDNav entityNav) throws NavException {
        StringBuffer pathBuf = new StringBuffer();
        String elementName = VTDUtils.getName(entityNav);
        String id = VTDUtils.getAttributeValue(entityNav, "id");
        String name = VTDUtils.getAttributeValue(entityNav, "name");

        if (VTDUtils.toParent(entityNav)) {
            pathBuf.append(getXPath(entityNav));
        }

        pathBuf.append("/").append(elementName);

        if (StringUtils.isNotBlank(id)) {
            pathBuf.append("[@id='").append(id).append("']");
        } else if (StringUtils.isNotBlank(name)) {
            pathBuf.append("[@name='").append(name).append("']");
        }

        return pathBuf.toString();
    }

    // =======================================  输出 =======================================
    /**
     * 返回节点所对应的XML内容
     * @return
     */
    public String asXML() {

        try {
            // Any failure while positioning or serializing becomes a RuntimeException, and the
            // outer finally still releases the lock.
            VTDNav entityNav = entity.acquireEntityNav();
        try {
            recoverNode();
        return VTDUtils.asXML(entityNav);
        } catch (Exception e) {
            throw new RuntimeException("GOTNode转换为XML文本失败", e);
        }
        } finally {
            entity.releaseEntityNav();
        }
    }


    /**
     * 获取当前节点XML段，调用过程如果出现异常，抛出ERPException
     * @return
     */
    public String dumpFragment() {
        try {
            // IOException and NavException are rethrown as ERPException. toString uses this
            // method, so printing a node takes the entity lock and moves the shared cursor.
            VTDNav entityNav = entity.acquireEntityNav();
        try {
            recoverNode();
        return VTDUtils.dumpFragment(entityNav);
        } catch (IOException | NavException e) {
            throw new ERPException("GOTNode获取XML段失败!");
        }
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * 生成节点自身内容（节点属性及Properties），不包含子节点
     * @return
     * @throws VTDException
     * @throws IOException
     */
    public synchronized String getNodeContent() throws VTDException, IOException {
        // Rebuilds the element as text: the start tag from getAttributes, then a Properties block
        // listing each Property's attributes with its escaped Name and Value, then the end tag.
        // Child elements are left out, and no Properties block is written when there are none.
        // Example: <Field id="f1"> with one property len whose value is null yields <Field
        // id="f1"><Properties><Property ><Name>len</Name><Value
        // /></Property></Properties></Field>.
        recoverNode();
        String nodeType = getNodeType();
        StringBuilder nodeBuilder = new StringBuilder();
        nodeBuilder.append(String.format("<%s", nodeType));

        StringBuilder attrBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> attrIterator = getAttributes().entrySet().iterator();
        while (attrIterator.hasNext()) {
            Map.Entry<String, String> entry = attrIterator.next();
            attrBuilder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
        }
        nodeBuilder.append(attrBuilder).append(">");

        StringBuilder propertiesBuilder = new StringBuilder();
        List<NodeProperty> propertys = getPropertys();
        if (propertys.size() > 0) {
            propertiesBuilder.append("<Properties>");
            for (NodeProperty property : propertys) {
                propertiesBuilder.append("<Property ");
                Iterator<Map.Entry<String, String>> iterator = property.getAttributes().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    propertiesBuilder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
                }
                propertiesBuilder.append(">");
                propertiesBuilder.append(String.format("<Name>%s</Name>", VTDUtils.escapeChar(property.getName())));
                // A null value is written as the empty element <Value />, so every Property keeps
                // a Value child.
                if (property.getValue() != null) {
                    propertiesBuilder.append(String.format("<Value>%s</Value>", VTDUtils.escapeChar(property.getValue())));
                } else {
                    propertiesBuilder.append("<Value />");
                }
                propertiesBuilder.append("</Property>");
            }
            propertiesBuilder.append("</Properties>");
        }
        nodeBuilder.append(propertiesBuilder);
        nodeBuilder.append(String.format("</%s>", nodeType));
        return nodeBuilder.toString();
    }

    /**
     * 将实体定位器切换到当前节点（不加锁）
     * @throws NavException
     */
    protected void recoverNode() throws NavException {
        // This does not lock, so callers must already hold the entity lock. All nodes of one
        // entity share this cursor, and another thread could move it between this call and the
        // read.
        VTDNav entityNav = entity.acquireEntityNav(false);
        entityNav.recoverNode(nodeIndex);
    }

    @Override
    public String toString() {
        return dumpFragment();
    }

}
