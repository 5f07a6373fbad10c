/*
 * Implements the designer's GOT service. Most calls are forwarded to managers and helpers looked
 * up in ObjectContainer, while layer-filtered listing, reference checks and entity relocation are
 * worked out here. Save, delete, revert and promote first hand the entity XML to EntityManager.
 * They then parse the same string again with parseXml and record a PluginListenerUtils command
 * built from the root element name and its name attribute. getGOTEnttiys and getEntityId read the
 * current layer, solution and solution plugin from LayerChainContext, so that context must be set
 * before they are called. adjustCreatedLayer runs four ordered stages: it validates, builds a
 * renumbered copy, rewrites XML and Java sources on disk, and then renames the database table.
 */
package dravedor.designer.services.impl;

import com.alibaba.fastjson.JSONObject;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.GOTIdGenerator;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefEntity;
import dravedor.designer.got.RefInner;
import dravedor.designer.got.tracing.NodeHelper;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.KettleService;
import dravedor.designer.utils.DesignDoc;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.PluginListenerUtils;
import dravedor.designer.utils.ZipUtil;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Declares no fields. Each method fetches its collaborators from ObjectContainer when it is
 * called, so the instance carries no state from one call to the next.
 */
public class GOTServiceImpl implements GOTService {

    @Override
    public String updateEntityAlone(String xml) {
        // Hands the raw XML to EntityManager and returns its message unchanged. Unlike saveEntity,
        // it records no plugin listener command.
        return ObjectContainer.getInstance(EntityManager.class).updateEntityAlone(xml);
    }

    @Override
    public String deleteEntity(String xml) {
        // The delete runs first. The listener command is appended whatever message comes back,
        // whereas revertEntity only appends one when isSuccess accepts the message.
        String msg = ObjectContainer.getInstance(EntityManager.class).deleteEntity(xml);
        try {
            // Parses the XML a second time only to read the entity type (the root element name)
            // and its name attribute. A DocumentException here is wrapped in an ERPException, but
            // by then the delete has already been carried out.
            Element entityElement = parseXml(xml).getRootElement();
            PluginListenerUtils.appendDeleteEntityCommand(entityElement.getName(), entityElement.attributeValue("name"));
        } catch (DocumentException e) {
            throw new ERPException(e);
        }
        return msg;
    }

    @Override
    public String getNodeExtends(String nodeType, String entityId, String innerId) {
        // Returns NodeHelper's string as is. The same three keys are forwarded unchanged, and
        // getNodeRef below does the same.
        return NodeHelper.getNodeExtends(nodeType, entityId, innerId);
    }

    @Override
    public String getNodeRef(String nodeType, String entityId, String innerId) {
        return NodeHelper.getNodeRef(nodeType, entityId, innerId);
    }

    @Override
    public String getEntity(String id) {
        // An unknown id gives a null element, which is returned as null rather than raised. A
        // found element is serialized with asXML.
        Element element = ObjectContainer.getInstance(GOTManager.class).getEntity(id);
        if (element != null)
            return element.asXML();
        return null;
    }

    @Override
    public Map<EntityType, Map<String, String>> getGOTEnttiys() {

        // Pre-seeds an empty map for each of these eight types. Callers therefore get a key for
        // each of them even when nothing is visible or the current layer is blank.
        Map<EntityType, Map<String, String>> entityXmls = new HashMap<EntityType, Map<String, String>>();
        entityXmls.put(EntityType.Enum, new HashMap<String, String>());
        entityXmls.put(EntityType.DataType, new HashMap<String, String>());
        entityXmls.put(EntityType.Table, new HashMap<String, String>());
        entityXmls.put(EntityType.Form, new HashMap<String, String>());
        entityXmls.put(EntityType.MenuItem, new HashMap<String, String>());
        entityXmls.put(EntityType.Menu, new HashMap<String, String>());
        entityXmls.put(EntityType.Report, new HashMap<String, String>());
        entityXmls.put(EntityType.Class, new HashMap<String, String>());

        // All three values come from LayerChainContext. solutionName and solutionPluginName are
        // dereferenced further down only in the app, plg and ext branches, so those layers need
        // them set.
        String layerName = LayerChainContext.getCurrentLayer();
        String solutionName = LayerChainContext.getCurrentSolutionName();
        String solutionPluginName = LayerChainContext.getCurrentSolutionPluginName();

        // With no current layer the eight empty maps are returned and no entity is examined.
        if (StringUtils.isBlank(layerName)) {
            return entityXmls;
        }

        // This level is compared with the level of each entity's modifiedLayer. For example, with
        // a current level of 3, an entity hosted at level 5 is skipped and one hosted at level 2
        // is kept.
        int level = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(layerName);
        Collection<Element> entityElements = ObjectContainer.getInstance(GOTManager.class).getEntitys().values();
        for (Element entityElement : entityElements) {
            String createdLayer = entityElement.attributeValue("createdLayer");
            String modifiedLayer = entityElement.attributeValue("modifiedLayer");

            // The hosting layer is the modifiedLayer. createdLayer matters only for the namespace
            // checks in the plg and ext branches.
            String hostingLayer = modifiedLayer;
            int hostingLayerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(hostingLayer);
            if (hostingLayerLevel > level)
                continue;

            String entityId = entityElement.attributeValue("id");

            // Only ids recognised as solution entity ids are filtered by namespace. Every other
            // entity that passed the level check is listed.
            if (ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(entityId)) {
                // The namespace is the id text before the last dot. For example, "sales.12" gives
                // "sales".
                String entityNamespace = entityId.substring(0, entityId.lastIndexOf("."));
                // In the app layer an entity is kept only when its namespace equals the current
                // solution name.
                if ("app".equals(layerName)) {
                    if (!solutionName.equals(entityNamespace))
                        continue;
                } else if ("plg".equals(layerName)) {
                    // In the plg layer, app-created entities must sit in the current solution's
                    // namespace and plg-created ones in the current plugin's namespace. Entities
                    // created in other layers pass this part.
                    if ("app".equals(createdLayer)) {
                        if (!solutionName.equals(entityNamespace))
                            continue;
                    } else if ("plg".equals(createdLayer)) {
                        if (!solutionPluginName.equals(entityNamespace))
                            continue;
                    }

                    // This test does not depend on the entity. If the current plugin belongs to a
                    // different solution than the current one, no solution entity is listed at all
                    // in the plg layer.
                    SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                    if (!solutionPlugin.getSolutionName().equals(solutionName))
                        continue;

                } else if ("ext".equals(layerName)) {
                    // In the ext layer, a plugin-created entity is tied to a solution through the
                    // plugin that hosts it, looked up per entity id. Every other solution entity
                    // must have the current solution name as its namespace.
                    if ("plg".equals(createdLayer)) {
                        String hostingSolutionPluginName = ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolutionPlugin(entityId);
                        SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(hostingSolutionPluginName);
                        if (!solutionPlugin.getSolutionName().equals(solutionName))
                            continue;
                    } else {
                        if (!solutionName.equals(entityNamespace))
                            continue;
                    }
                }
            }

            // The element name must equal an EntityType constant, otherwise valueOf throws
            // IllegalArgumentException. Types outside the eight pre-seeded ones get their map
            // created lazily.
            EntityType entityType = EntityType.valueOf(entityElement.getName());
            if (!entityXmls.containsKey(entityType)) {
                entityXmls.put(entityType, new HashMap<String, String>());
            }
            // Entries are keyed by entity id, so a later element with the same id replaces the
            // earlier XML.
            entityXmls.get(entityType).put(entityId, entityElement.asXML());
        }
        return entityXmls;
    }

    @Override
    public String getEntityId(EntityType entityType) {
        String layerName = LayerChainContext.getCurrentLayer();
        String solutionName = LayerChainContext.getCurrentSolutionName();
        String solutionPluginName = LayerChainContext.getCurrentSolutionPluginName();
        // Ids are generated for the current layer context. The result is returned as is, whereas
        // adjustCreatedLayer rejects a blank id or "-1".
        return ObjectContainer.getInstance(GOTIdGenerator.class).getId(layerName, solutionName, solutionPluginName, entityType);
    }

    @Override
    public String syncEntity(String xml) {
        return ObjectContainer.getInstance(EntityManager.class).syncEntity(xml);
    }

    @Override
    public String saveEntity(String xml) {
        // Saves before recording the listener command. A parse failure afterwards throws even
        // though the save has already happened.
        String msg = ObjectContainer.getInstance(EntityManager.class).saveEntity(xml);
        try {
            Element entityElement = parseXml(xml).getRootElement();
            PluginListenerUtils.appendSaveEntityCommand(entityElement.getName(), entityElement.attributeValue("name"));
        } catch (DocumentException e) {
            throw new ERPException(e);
        }
        return msg;
    }

    @Override
    public List<String> getMenuOrder() {
        // Menu order reads and writes pass straight through to EntityManager.
        return ObjectContainer.getInstance(EntityManager.class).getMenuOrder();
    }

    @Override
    public void saveMenuOrder(List<String> menus) {
        ObjectContainer.getInstance(EntityManager.class).saveMenuOrder(menus);
    }

    @Override
    public String syncEntitys(EntityType enityType) {
        // Syncs every entity of one type and returns EntityManager's message.
        return ObjectContainer.getInstance(EntityManager.class).syncEntitys(enityType);
    }

    @Override
    public String syncDataDictionary() {
        // Runs Enum, then DataType, then Table, and joins the three messages directly with no
        // separator between them.
        return syncEntitys(EntityType.Enum) + syncEntitys(EntityType.DataType) + syncEntitys(EntityType.Table);
    }

    @Override
    public String printRefGOT() {
        Document refEntitys = ObjectContainer.getInstance(GOTManager.class).printRefEntitys();
        // The file name carries a timestamp to the second, so two calls within the same second
        // target the same file. The returned path is relative.
        String path = "designer/tmp/refgots/RefGOT_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".xml";
        // The relative path is resolved against the parent of the framework base directory. The
        // returned path therefore makes sense relative to that parent directory.
        FileIOXML.saveDocument(FrameworkEnvironment.getBaseDir().getParentFile().getAbsolutePath() + "/" + path, refEntitys);
        return path;
    }

    @Override
    public EntityResult compareEntity(IEntity nowEntity, IEntity origEntity) {
        throw new ERPException(ERPExceptionType.WARN, "此方法待重新实现");
    }

    @Override
    public boolean isSafeMode() {
        // Reports GOTManager's safe mode flag unchanged.
        return ObjectContainer.getInstance(GOTManager.class).hasSafeMode();
    }

    @Override
    public void exportModule(String entityPrefix) {
    }

    @Override
    public void importModule(String moduleFile) {
    }

    @Override
    public void deleteModule(String entityPrefix) {
    }

    @Override
    public Object getErrors() {
        // Returns whatever DesignerServer holds as errors, without conversion.
        return DesignerServer.getErrors();
    }

    @Override
    public void setDesignDoc(String entityId, String innerId, String text, String remark) {
        // Design documentation is keyed by entity id plus inner id, and both reads and writes go
        // to DesignDoc.
        DesignDoc.setDoc(entityId, innerId, text, remark);
    }

    @Override
    public String getDesignDoc(String entityId, String innerId) {
        return DesignDoc.getDoc(entityId, innerId);
    }

    @Override
    public void exportDataTransferScript(String connectionMap, String tables) {
        // connectionMap must be a JSON object. Its parsed key-value pairs are passed to
        // KettleService as the connection map.
        Map<String, String> map = JSONObject.parseObject(connectionMap, Map.class);
        // The literal text "null" is treated the same as a real null, and both lead to a null
        // table array.
        if ("null".equals(tables)) {
            tables = null;
        }
        String[] array = null;
        // A JSON array such as ["T1","T2"] becomes a two-element String array. An empty JSON array
        // gives an empty array, not null.
        if (tables != null) {
            List<String> tableList = JSONObject.parseArray(tables, String.class);
            array = tableList.toArray(new String[tableList.size()]);
        }
        ObjectContainer.getInstance(KettleService.class).exportDataTransferScript(map, array);
    }

    @Override
    public String syncGOT() {
        // Syncs the data dictionary types first, then Menu, MenuItem, Form, Report and Class,
        // joining all messages without separators.
        return syncDataDictionary() + syncEntitys(EntityType.Menu) + syncEntitys(EntityType.MenuItem) + syncEntitys(EntityType.Form) + syncEntitys(EntityType.Report) + syncEntitys(EntityType.Class);
    }

    @Override
    public String revertEntity(String xml) {
        // A revert is carried out through EntityManager.deleteEntity on the submitted XML. The
        // listener command is recorded only when the returned message passes isSuccess.
        String msg = ObjectContainer.getInstance(EntityManager.class).deleteEntity(xml);
        if (isSuccess(msg)) {
            try {
                Element entityElement = parseXml(xml).getRootElement();
                // The hosting layer sent to the listener is the modifiedLayer written in the
                // submitted XML.
                String hostingLayer = entityElement.attributeValue("modifiedLayer");
                PluginListenerUtils.appendRevertEntityCommand(entityElement.getName(), entityElement.attributeValue("name"), hostingLayer);
            } catch (DocumentException e) {
                throw new ERPException(e);
            }
        }
        return msg;
    }

    @Override
    public String promoteEntity(String xml) {
        String hostingLayer = null;
        // The XML is parsed before promoting, so malformed XML throws before EntityManager changes
        // anything.
        try {
            Element entityElement = parseXml(xml).getRootElement();
            hostingLayer = entityElement.attributeValue("modifiedLayer");
        } catch (DocumentException e) {
            throw new ERPException(e);
        }
        // The promotion result is returned whatever it says. The listener command is appended
        // without checking for success.
        String msg = ObjectContainer.getInstance(EntityManager.class).promoteEntity(xml);
        try {
            Element entityElement = parseXml(xml).getRootElement();
            PluginListenerUtils.appendPromoteEntity(entityElement.getName(), entityElement.attributeValue("name"), hostingLayer);
        } catch (DocumentException e) {
            throw new ERPException(e);
        }
        return msg;

    }

    /**
     * A new reader is built for each call. External general entities, external parameter entities
     * and external DTD loading are switched off, so the result depends only on the given string.
     */
    private static Document parseXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // A SAXException from setting a feature is wrapped as a DocumentException, so callers
            // handle a single checked exception type.
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(xml));
    }

    /**
     * Failure is recognised only by the prefixes "false\n" and "<Error>". Any other text,
     * including an empty string, counts as success, and a null result throws NullPointerException.
     */
    private boolean isSuccess(String result) {
        if (result.startsWith("false\n"))
            return false;
        if (result.startsWith("<Error>"))
            return false;
        return true;
    }

    /**
     * 校验删除表字段
     *
     * @param objTableFieldIds 表字段ID列表（,分隔）
     */
    @Override
    public String validateDeleteTableField(String tableId, String objTableFieldIds) {
        // Ids are split on commas, so "11,12" becomes ["11","12"]. An empty string gives one empty
        // id, which matches no RefInner.
        String[] tableFieldIds = objTableFieldIds.split(",");

        // A table with no reference record yields null, which callers read as no field being
        // blocked.
        RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(tableId);

        if (refEntity == null)
            return null;

        if (tableFieldIds == null)
            return null;

        String result = null;
        for (String tableFieldId : tableFieldIds) {
            // Field ids without any incoming reference are skipped.
            RefInner refInner = refEntity.getRefInner(tableFieldId);
            if (refInner == null)
                continue;

            int nodeCount = 0;
            List<Element> refElements = refInner.getRefInnerPropertys();
            if (refElements.size() > 0) {
                for (Element e : refElements) {
                    // The grandparent of a referencing property is the node that holds it.
                    // References held by a FormDataSourceField are not counted.
                    if (!e.getParent().getParent().getName().equals("FormDataSourceField")) {
                        nodeCount++;
                    }
                }
            }

            // A field referenced only from form data source fields adds nothing to the message.
            if (nodeCount == 0)
                continue;

            // result stays null until the first blocked field, so a null return means every listed
            // field may be deleted.
            if (result == null) {
                result = "";
            }

            // Adds one line per blocked field. For example, a field named Amount with 2 counted
            // references gets a line naming Amount and the count 2.
            result += "\nTableField:" + refInner.getElement().attributeValue("name") + "存在" + nodeCount + "个节点间关联。";
        }

        // The closing lines are added only when at least one field was blocked.
        if (result != null) {
            result += "\n以上字段不允许被删除。";
            result += "\n注：FormDataSourceField不计入。";
        }

        return result;
    }

    @Override
    public byte[] synchronizeColumnOrder(String tableName) {
        //获取表
        Element tableElement = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableName);

        //查询引用表的窗体
        Map<String, Element> forms = new HashMap<String, Element>();
        // tableName must match an existing Table entity, because the element is dereferenced here
        // at once.
        RefEntity tableRefEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(tableElement.attributeValue("id"));
        // With no references the list is empty, so no form is changed, but the database columns
        // are still reordered below.
        List<Element> refElements = tableRefEntity == null ? new ArrayList<Element>() : tableRefEntity.getRefEntityPropertys();
        for (Element refElement : refElements) {
            // Resolves the whole entity element that contains the referencing property.
            Element sourceRefEntity = GOTHelper.getEntityElement(refElement);
            // A form referenced from several data sources reuses its stored copy, so each pass
            // edits the same copy. Otherwise a fresh copy is made and GOTManager's element is left
            // untouched.
            Element refEntity = forms.get(sourceRefEntity.attributeValue("id"));
            if (refEntity == null)
                refEntity = sourceRefEntity.createCopy();
            // Only references from Form entities are handled. A copy made for another type is
            // dropped, because the put below is never reached.
            EntityType entityType = ObjectContainer.getInstance(GOTEntityManager.class).getEntityType(refEntity.attributeValue("id"));
            if (entityType != EntityType.Form)
                continue;

            // The reference must belong directly to a FormDataSource, meaning it is that data
            // source's own table binding.
            Element innerElement = refElement.getParent().getParent();
            if (!"FormDataSource".equals(innerElement.getName()))
                continue;

            //查找窗体DataSource
            Element formDataSourceFields = (Element) refEntity.selectSingleNode(String.format("./FormDataSources/FormDataSource[@id='%s']/FormDataSourceFields", innerElement.attributeValue("id")));
            // A snapshot of the current fields is taken before the live list is cleared. Fields
            // are then moved from the snapshot back into the cleared list in table field order.
            Element sourceFormDataSourceFields = formDataSourceFields.createCopy();
            // Clears the FormDataSourceField children of the copy, leaving the container element
            // empty.
            formDataSourceFields.elements("FormDataSourceField").clear();

            // The table's TableField order decides the new order of the form's fields.
            List<Element> tableFields = tableElement.selectNodes("./TableFields/TableField");
            for (int i = 0; i < tableFields.size(); i++) {
                Element tableFieldElement = tableFields.get(i);

                //如果是复合字段，先搜索其子字段
                if (tableFieldElement.attributeValue("type").equals("Component")) {
                    // For a component field, the data type named by its Extends property is
                    // loaded, and each of its array items is looked up as a form field whose Field
                    // value is "field.item".
                    Element componentDataType = ObjectContainer.getInstance(GOTManager.class).getEntity(GOTHelper.getProperty(tableFieldElement, "Extends").attributeValue("refentityid"));
                    List<Element> dataTypeArrayItems = componentDataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
                    for (Element dataTypeArrayItem : dataTypeArrayItems) {
                        // The XPath matches a Property with this table id and field id whose Name
                        // is Field and whose Value is the given text. The "/../../.." steps climb
                        // back up to the FormDataSourceField.
                        Element formDataSourceField = (Element) sourceFormDataSourceFields.selectSingleNode(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s.%s']/../../..", tableElement.attributeValue("id"), tableFieldElement.attributeValue("id"), tableFieldElement.attributeValue("name"), dataTypeArrayItem.attributeValue("name")));
                        if (formDataSourceField == null)
                            continue;
                        // Sub-fields are appended before the component field itself. For example,
                        // a field Addr with items City and Zip yields Addr.City, then Addr.Zip,
                        // then Addr.
                        formDataSourceFields.add(formDataSourceField.createCopy());
                        // Removing the matched element from the snapshot stops it from being
                        // matched a second time.
                        sourceFormDataSourceFields.remove(formDataSourceField);
                    }
                }

                Element formDataSourceField = (Element) sourceFormDataSourceFields.selectSingleNode(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s']/../../..", tableElement.attributeValue("id"), tableFieldElement.attributeValue("id"), tableFieldElement.attributeValue("name")));
                // Table fields with no matching form field are skipped. Form fields that match no
                // table field stay in the snapshot and so are not put back into the form.
                if (formDataSourceField == null)
                    continue;
                formDataSourceFields.add(formDataSourceField.createCopy());
                sourceFormDataSourceFields.remove(formDataSourceField);
            }

            // Each form id is stored once, after its data source has been rebuilt.
            if (forms.get(refEntity.attributeValue("id")) == null)
                forms.put(refEntity.attributeValue("id"), refEntity);
        }

        StringBuffer formBuffer = new StringBuffer();
        for (Iterator<Element> iterator = forms.values().iterator(); iterator.hasNext(); ) {
            Element form = iterator.next();
            String xml = form.asXML();
            // Each changed form is saved through saveEntity, which also records a listener
            // command, and its XML is joined into the returned buffer.
            saveEntity(xml);
            formBuffer.append(xml);
        }

        Database database = ObjectContainer.getInstance(Database.class);
        Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
        // The table is read by name from the data dictionary, and its column order is then
        // synchronized in the database.
        Table table = datadictionary.readerTable(tableElement.attributeValue("name"));
        database.synchronizeColumnOrder(table);
        // The joined form XML is compressed. With no forms changed, an empty string is compressed.
        return ZipUtil.compress(formBuffer.toString());
    }

    /**
     * 调整实体节点的创建层为目标层
     */
    @Override
    public void adjustCreatedLayer(String entityId, String targetLayerName, String targetSolutionName, String targetSolutionPluginName) {
        ////////////////////////////////////////////////////////////////////////////////
        //1.校验实体及实体属性
        ////////////////////////////////////////////////////////////////////////////////

        //获取实体节点
        Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
        // An unknown entity id is rejected before any other check runs.
        if (entityElement == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("无效的实体节点：%s", entityId));
        }

        // Keeps only the text after the last dot. For example, "sales.Order" becomes "Order", and
        // a name without a dot is kept whole.
        String simpleEntityName = entityElement.attributeValue("name");
        if (simpleEntityName.contains(".")) {
            simpleEntityName = simpleEntityName.substring(simpleEntityName.lastIndexOf(".") + 1);
        }

        String createdLayer = entityElement.attributeValue("createdLayer");
        String modifiedLayer = entityElement.attributeValue("modifiedLayer");

        // Both checks compare layer levels rather than layer names.
        int sourceLayerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(createdLayer);
        int targetLayerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(targetLayerName);

        //判断层是否合理
        if (sourceLayerLevel == targetLayerLevel) {
            // Because the comparison is by level, two different layer names that share a level are
            // also rejected.
            throw new ERPException(ERPExceptionType.WARN, "原始层与目标层一致，无法修改创建层");
        }
        // An entity whose modified layer differs from its created layer counts as promoted, and
        // only unpromoted entities may move.
        if (!createdLayer.equals(modifiedLayer)) {
            throw new ERPException(ERPExceptionType.WARN, String.format("实体节点【%s】已被提升，无法修改创建层", entityId));
        }

        //判断当前实体是否源码承载方式
        if ("app".equals(createdLayer)) {
            // For the source, the owner is taken from the entity id text before the last dot, and
            // it must be deployed as source.
            String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
                throw new ERPException(ERPExceptionType.WARN, String.format("应用【%s】非源码形式部署，无法修改创建层", solutionName));
            }
        } else if ("plg".equals(createdLayer)) {
            String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
            SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
            if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
                throw new ERPException(ERPExceptionType.WARN, String.format("应用【%s】插件【%s】非源码形式部署，无法修改创建层", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()));
            }
        } else if ("ext".equals(createdLayer)) {
            String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
            SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
            if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
                throw new ERPException(ERPExceptionType.WARN, String.format("应用扩展【%s】非源码形式部署，无法修改创建层", solutionName));
            }
        } else {
            // Layers other than app, plg and ext are checked through their own layer definition.
            LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(createdLayer);
            if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
                throw new ERPException(ERPExceptionType.WARN, String.format("层【%s】非源码形式部署，无法修改创建层", createdLayer));
            }
        }

        // The target owner must exist and be deployed as source. Unlike the source checks, a
        // missing definition gets its own message.
        if ("app".equals(targetLayerName)) {
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(targetSolutionName);
            if (solutionDefinition == null) {
                throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】不存在，无法修改创建层", targetSolutionName));
            }
            if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
                throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】非源码形式部署，无法修改创建层", targetSolutionName));
            }
        } else if ("plg".equals(targetLayerName)) {
            SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(targetSolutionPluginName);
            if (solutionPluginDefinition == null) {
                throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】插件【%s】不存在，无法修改创建层", targetSolutionName, targetSolutionPluginName));
            }
            if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
                throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】插件【%s】非源码形式部署，无法修改创建层", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()));
            }
        } else if ("ext".equals(targetLayerName)) {
            SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(targetSolutionName);
            if (solutionExtension == null) {
                throw new ERPException(ERPExceptionType.WARN, String.format("目标应用扩展【%s】不存在，无法修改创建层", targetSolutionName));
            }
            if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
                throw new ERPException(ERPExceptionType.WARN, String.format("目标应用扩展【%s】非源码形式部署，无法修改创建层", targetSolutionName));
            }
        } else {
            LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(targetLayerName);
            if (layerDefination == null) {
                throw new ERPException(ERPExceptionType.WARN, String.format("目标层【%s】不存在，无法修改创建层", targetLayerName));
            }
            if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
                throw new ERPException(ERPExceptionType.WARN, String.format("目标层【%s】非源码形式部署，无法修改创建层", targetLayerName));
            }
        }

        //检查当前节点引用关系
        StringBuffer errorMsgBuffer = new StringBuffer();
        // Reference problems are collected rather than thrown one by one, so a single exception
        // lists all of them.
        String lineSeparator = System.getProperty("line.separator");

        //检查当前节点对外引用节点
        List<Element> refEntityIdPropertys = entityElement.selectNodes(".//*[@refentityid]");
        // Outgoing references are every descendant that carries a refentityid attribute.
        for (Element refEntityProperty : refEntityIdPropertys) {
            String refEntityId = refEntityProperty.attributeValue("refentityid");
            Element refEntityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(refEntityId);
            if (refEntityElement == null) {
                errorMsgBuffer.append(String.format("实体节点【%s】关联实体节点【%s】不存在", entityId, refEntityId)).append(lineSeparator);
                continue;
            }

            // Without refinnerid, the referenced entity's modifiedLayer level is compared. For
            // example, with a target level of 2, a referenced entity modified at level 3 is
            // reported, because a lower layer would then point to a higher one.
            if (refEntityProperty.attribute("refinnerid") == null) {
                int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(refEntityElement.attributeValue("modifiedLayer"));
                if (layerLevel > targetLayerLevel) {
                    errorMsgBuffer.append(String.format("当前实体节点【%s】存在引用实体节点【%s】，创建层修改为【%s】层，引用关系无效（下层引用上层）", entityId, refEntityId, targetLayerName)).append(lineSeparator);
                }
            } else {
                String refInnerId = refEntityProperty.attributeValue("refinnerid");
                // The inner node is found by id anywhere inside the referenced entity, and its own
                // modifiedLayer level is compared with the target level.
                Element refInnerElement = (Element) refEntityElement.selectSingleNode(String.format(".//*[@id='%s']", refInnerId));
                if (refInnerElement == null) {
                    errorMsgBuffer.append(String.format("实体节点【%s】关联实体内部节点【%s.%s】不存在", entityId, refEntityId, refInnerId)).append(lineSeparator);
                    continue;
                }
                int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(refInnerElement.attributeValue("modifiedLayer"));
                if (layerLevel > targetLayerLevel) {
                    errorMsgBuffer.append(String.format("当前实体节点【%s】存在引用实体内部节点【%s.%s】，创建层修改为【%s】层，引用关系无效（下层引用上层）", entityId, refEntityId, refInnerId, targetLayerName)).append(lineSeparator);
                }
            }
        }

        //检查当前节点被外部实体引用关系（包括内部节点）
        //RefEntity
        RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
        // Incoming references come from GOTManager's reference record. With no record, there is
        // nothing to check or to rewrite later.
        if (refEntity != null) {
            List<Element> refEntittyElements = refEntity.getRefEntityPropertys();
            for (Element propertyElement : refEntittyElements) {
                Element element = GOTHelper.getEntityElement(propertyElement);
                // The grandparent of a referencing property is the node that hosts it. If its
                // level is below the target level, the moved entity would sit above the node that
                // refers to it.
                String hostingLayerName = propertyElement.getParent().getParent().attributeValue("modifiedLayer");
                int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(hostingLayerName);
                if (layerLevel < targetLayerLevel) {
                    errorMsgBuffer.append(String.format("当前实体节点【%s】被实体节点【%s】引用，当前节点创建层修改为【%s】层，引用关系无效（下层引用上层）", entityId, element.attributeValue("id"), targetLayerName)).append(lineSeparator);
                    continue;
                }

                // The referencing entity is rewritten on disk later, so its owner must also be
                // deployed as source. The owner is taken from that entity's id text before the
                // last dot.
                if ("app".equals(hostingLayerName)) {
                    String solutionName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
                    SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
                    if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
                        errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
                    }
                } else if ("plg".equals(hostingLayerName)) {
                    String solutionPluginName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
                    SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                    if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
                        errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
                    }
                } else if ("ext".equals(hostingLayerName)) {
                    String solutionName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
                    SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
                    if (solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
                        errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
                    }
                } else {
                    LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(hostingLayerName);
                    if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
                        errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
                    }
                }
            }

            //RefInner
            Iterator<Map.Entry<String, RefInner>> refInnerIterator = refEntity.getRefInners().entrySet().iterator();
            // Repeats the incoming checks for each referenced inner node, keyed by the inner
            // node's id.
            while (refInnerIterator.hasNext()) {
                Map.Entry<String, RefInner> entry = refInnerIterator.next();
                List<Element> refInnerElements = entry.getValue().getRefInnerPropertys();
                for (Element propertyElement : refInnerElements) {
                    Element element = GOTHelper.getEntityElement(propertyElement);
                    String hostingLayerName = propertyElement.getParent().getParent().attributeValue("modifiedLayer");
                    int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(hostingLayerName);
                    if (layerLevel < targetLayerLevel) {
                        errorMsgBuffer.append(String.format("当前实体内部节点【%s.%s】被实体节点【%s】引用，当前节点创建层修改为【%s】层，引用关系无效（下层引用上层）", entityId, entry.getKey(), element.attributeValue("id"), targetLayerName)).append(lineSeparator);
                        continue;
                    }

                    if ("app".equals(hostingLayerName)) {
                        String solutionName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
                        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
                        if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
                            errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
                        }
                    } else if ("plg".equals(hostingLayerName)) {
                        String solutionPluginName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
                        SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                        if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
                            errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
                        }
                    } else if ("ext".equals(hostingLayerName)) {
                        String solutionName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
                        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
                        if (solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
                            errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
                        }
                    } else {
                        LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(hostingLayerName);
                        if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
                            errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
                        }
                    }
                }
            }
        }

        //是否有异常
        if (errorMsgBuffer.length() > 0) {
            // Throws one warning that joins every collected problem before anything is written.
            throw new ERPException(ERPExceptionType.WARN, errorMsgBuffer.toString());
        }

        ////////////////////////////////////////////////////////////////////////////////
        //2.根据目标生成新实体
        ////////////////////////////////////////////////////////////////////////////////
        //根据目标生成新的实体节点
        String targetEntityId = ObjectContainer.getInstance(GOTIdGenerator.class).getId(targetLayerName, targetSolutionName, targetSolutionPluginName, EntityType.valueOf(entityElement.getName()));
        // A blank id or "-1" from the generator is treated as a failure.
        if (StringUtils.isBlank(targetEntityId) || "-1".equals(targetEntityId)) {
            throw new ERPException(ERPExceptionType.WARN, String.format("生成目标层【%s】实体编号错误", targetLayerName));
        }

        // The new name is the new id's namespace plus the simple name. For example, id "crm.5"
        // with name "Order" gives "crm.Order", and an id without a dot keeps "Order".
        String targetEntityName = simpleEntityName;
        if (targetEntityId.contains(".")) {
            targetEntityName = targetEntityId.substring(0, targetEntityId.lastIndexOf(".")) + "." + simpleEntityName;
        }

        //内部节点自增ID
        long nextInnerId = targetLayerLevel * 10000;

        //生成新节点，并根据目标更新属性信息
        Element targetEntityElement = entityElement.createCopy();

        //引用当前实体的外部实体副本
        Map<String, Element> targetRefEntityMap = new HashMap<String, Element>();

        //修改引用当前实体的外部节点的refentityid
        if (refEntity != null) {
            // Each external entity that references this one is copied once into
            // targetRefEntityMap. Its matching property in the copy gets the new entity id and the
            // new name as its Value.
            List<Element> refEntittyElements = refEntity.getRefEntityPropertys();
            for (Element propertyElement : refEntittyElements) {
                Element element = GOTHelper.getEntityElement(propertyElement);
                if (!targetRefEntityMap.containsKey(element.attributeValue("id"))) {
                    targetRefEntityMap.put(element.attributeValue("id"), element.createCopy());
                }

                // The property path is evaluated on the copy, so it relies on the copy having the
                // same structure as the original.
                String propertyPath = GOTHelper.getPropertyPath(propertyElement);
                Element refPropertyElement = (Element) targetRefEntityMap.get(element.attributeValue("id")).selectSingleNode(propertyPath);
                refPropertyElement.addAttribute("refentityid", targetEntityId);
                refPropertyElement.element("Value").setText(targetEntityName);
            }
        }

        //修改实体内部节点ID信息及对内部节点外部引用的属性id
        List<Element> innerElements = targetEntityElement.selectNodes(".//*[@id]");
        // Every descendant with an id, not the root itself, is renumbered in document order from
        // targetLayerLevel times 10000. For example, level 3 gives 30000, 30001 and so on.
        for (Element innerElement : innerElements) {
            String targetInnerId = Long.toString(nextInnerId++);

            //查看外部有没有对当前节点的引用，若存在，则修改引用节点的refentityid与refinnerid
            if (refEntity != null) {
                // The lookup uses the old inner id, which is still in place because the id is only
                // overwritten at the end of this loop body.
                RefInner refInner = refEntity.getRefInner(innerElement.attributeValue("id"));
                if (refInner != null) {
                    List<Element> refInnerElements = refInner.getRefInnerPropertys();
                    for (Element propertyElement : refInnerElements) {
                        Element element = GOTHelper.getEntityElement(propertyElement);
                        if (!targetRefEntityMap.containsKey(element.attributeValue("id"))) {
                            targetRefEntityMap.put(element.attributeValue("id"), element.createCopy());
                        }

                        String propertyPath = GOTHelper.getPropertyPath(propertyElement);
                        Element refPropertyElement = (Element) targetRefEntityMap.get(element.attributeValue("id")).selectSingleNode(propertyPath);
                        refPropertyElement.addAttribute("refentityid", targetEntityId);
                        refPropertyElement.addAttribute("refinnerid", targetInnerId);
                    }
                }
            }

            //当前节点内部的关联关系
            List<Element> propertyElements = targetEntityElement.selectNodes(String.format(".//*[@innerid='%s']", innerElement.attributeValue("id")));
            // References inside the entity that point at the old inner id are switched to the new
            // id.
            for (Element propertyElement : propertyElements) {
                propertyElement.addAttribute("innerid", targetInnerId);
            }

            // Done last so that the two lookups above still see the old id.
            innerElement.addAttribute("id", targetInnerId);
        }

        //修改创建层与修改层
        innerElements = targetEntityElement.selectNodes(".//*[@createdLayer or @modifiedLayer]");
        // Any node that carries either layer attribute gets both set to the target layer.
        for (Element innerElement : innerElements) {
            innerElement.addAttribute("createdLayer", targetLayerName);
            innerElement.addAttribute("modifiedLayer", targetLayerName);
        }

        //修改实体节点属性信息
        targetEntityElement.addAttribute("id", targetEntityId);
        targetEntityElement.addAttribute("name", targetEntityName);
        // The version is raised by one, and nextInnerId records the first number not yet assigned.
        targetEntityElement.addAttribute("version", Long.toString(Long.valueOf(targetEntityElement.attributeValue("version")) + 1));
        targetEntityElement.addAttribute("nextInnerId", Long.toString(nextInnerId));
        targetEntityElement.addAttribute("createdLayer", targetLayerName);
        targetEntityElement.addAttribute("modifiedLayer", targetLayerName);


        ////////////////////////////////////////////////////////////////////////////////
        //3.将新实体保存到硬盘上
        ////////////////////////////////////////////////////////////////////////////////
        //保存新实体节点
        File targetEntityXmlPath = GOTHelper.getEntityXmlPath(targetEntityElement);
        // The new XML is written before the old file is deleted.
        FileIOXML.saveDocument(targetEntityXmlPath.getAbsolutePath(), DocumentHelper.createDocument(targetEntityElement));

        //删除原实体节点
        File sourceEntityXmlPath = GOTHelper.getEntityXmlPath(entityElement);
        if (sourceEntityXmlPath.exists()) {
            sourceEntityXmlPath.delete();
        }

        //调整实体Java代码相关业务逻辑
        try {
            // Both paths come from the element's current attributes: the old element gives the
            // source path and the renumbered copy gives the target path.
            File sourceEntityJavaPath = GOTHelper.getEntityJavaPath(entityElement);
            File targetEntityJavaPath = GOTHelper.getEntityJavaPath(targetEntityElement);
            EntityType entityType = EntityType.valueOf(targetEntityElement.getName());
            // Enum and MenuItem sources only have their package declaration rewritten.
            if (entityType == EntityType.Enum || entityType == EntityType.MenuItem) {
                String javaCodeText = FileUtils.readFileToString(sourceEntityJavaPath, "UTF-8");
                javaCodeText = javaCodeText.replace(String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
                FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");
                if (sourceEntityJavaPath.exists()) {
                    sourceEntityJavaPath.delete();
                }
            } else if (entityType == EntityType.DataType) {
                // DataType sources also have the fully qualified old type name replaced.
                String javaCodeText = FileUtils.readFileToString(sourceEntityJavaPath, "UTF-8");
                javaCodeText = javaCodeText.replace(String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)))
                        .replace(String.format("%s.%s", GOTHelper.getEntityJavaPackage(entityElement), simpleEntityName), String.format("%s.%s", GOTHelper.getEntityJavaPackage(targetEntityElement), simpleEntityName));
                FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");
                if (sourceEntityJavaPath.exists()) {
                    sourceEntityJavaPath.delete();
                }
            } else if (entityType == EntityType.Table || entityType == EntityType.Class) {
                // Table and Class entities have a main file and a base/Base<name>.java file, and
                // both are moved and rewritten.
                String javaCodeText = FileUtils.readFileToString(sourceEntityJavaPath, "UTF-8");
                javaCodeText = javaCodeText.replace(String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)))
                        .replace(String.format("%s.base.Base%s;", GOTHelper.getEntityJavaPackage(entityElement), simpleEntityName), String.format("%s.base.Base%s;", GOTHelper.getEntityJavaPackage(targetEntityElement), simpleEntityName));
                FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");
                if (sourceEntityJavaPath.exists()) {
                    sourceEntityJavaPath.delete();
                }

                // The base file is looked for next to the source Java file, in its base subfolder.
                File sourceBaseJavaPath = new File(sourceEntityJavaPath.getParentFile(), String.format("/base/Base%s.java", simpleEntityName));
                javaCodeText = FileUtils.readFileToString(sourceBaseJavaPath, "UTF-8");
                javaCodeText = javaCodeText.replace(String.format("package %s.base;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s.base;", GOTHelper.getEntityJavaPackage(targetEntityElement)))
                        .replace(String.format("%s.%s", GOTHelper.getEntityJavaPackage(entityElement), simpleEntityName), String.format("%s.%s", GOTHelper.getEntityJavaPackage(targetEntityElement), simpleEntityName));
                File targetBaseJavaPath = new File(targetEntityJavaPath.getParentFile(), String.format("/base/Base%s.java", simpleEntityName));
                FileUtils.write(targetBaseJavaPath, javaCodeText, "UTF-8");
                if (sourceBaseJavaPath.exists()) {
                    sourceBaseJavaPath.delete();
                }
            } else if (entityType == EntityType.Form) {
                // For a Form, the whole source directory is copied first. Deleting the source
                // directory ignores any failure, and the edits below are applied to the target
                // files.
                FileUtils.copyDirectory(sourceEntityJavaPath.getParentFile(), targetEntityJavaPath.getParentFile());
                try {
                    FileUtils.deleteDirectory(sourceEntityJavaPath.getParentFile());
                } catch (Exception e) {
                }

                //修改窗体类
                String javaCodeText = FileUtils.readFileToString(targetEntityJavaPath, "UTF-8");
                javaCodeText = javaCodeText.replace(String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
                FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");

                //修改FormBase
                File targetBaseJavaPath = new File(targetEntityJavaPath.getParentFile(), String.format("/base/FormBase_%s.java", simpleEntityName));
                javaCodeText = FileUtils.readFileToString(targetBaseJavaPath, "UTF-8");
                javaCodeText = javaCodeText.replace(String.format("package %s.base;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s.base;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
                FileUtils.write(targetBaseJavaPath, javaCodeText, "UTF-8");

                //修改FormDataSource及FormDataSourceBase
                List<Element> formDataSourceElements = targetEntityElement.selectNodes("./FormDataSources/FormDataSource");
                for (Element formDataSourceElement : formDataSourceElements) {
                    // Each data source has its own class and its own base class. Both are located
                    // by the form's simple name and the data source name.
                    File formDataSourceJavaPath = new File(targetEntityJavaPath.getParentFile(), String.format("/datasource/Form_%s_DataSource_%s.java", simpleEntityName, formDataSourceElement.attributeValue("name")));
                    javaCodeText = FileUtils.readFileToString(formDataSourceJavaPath, "UTF-8");
                    javaCodeText = javaCodeText.replace(String.format("package %s.datasource;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s.datasource;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
                    FileUtils.write(formDataSourceJavaPath, javaCodeText, "UTF-8");

                    File formDataSourceBaseJavaPath = new File(targetEntityJavaPath.getParentFile(), String.format("/datasource/base/Form_%s_DataSourceBase_%s.java", simpleEntityName, formDataSourceElement.attributeValue("name")));
                    javaCodeText = FileUtils.readFileToString(formDataSourceBaseJavaPath, "UTF-8");
                    javaCodeText = javaCodeText.replace(String.format("package %s.datasource.base;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s.datasource.base;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
                    FileUtils.write(formDataSourceBaseJavaPath, javaCodeText, "UTF-8");
                }
            } else if (entityType == EntityType.Report) {
                // For a Report, the directory is moved in the same way, and only the report class
                // has its package rewritten.
                FileUtils.copyDirectory(sourceEntityJavaPath.getParentFile(), targetEntityJavaPath.getParentFile());
                try {
                    FileUtils.deleteDirectory(sourceEntityJavaPath.getParentFile());
                } catch (Exception e) {
                }

                //修改报表类
                String javaCodeText = FileUtils.readFileToString(targetEntityJavaPath, "UTF-8");
                javaCodeText = javaCodeText.replace(String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
                FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");
            }
        } catch (IOException e) {
            // IO failures are wrapped as a warning. The new XML has already been written and the
            // old XML deleted by this point, and these are not undone.
            throw new ERPException(ERPExceptionType.WARN, "调整Java源码错误", e);
        }

        //保存外部映射节点
        for (Iterator<Map.Entry<String, Element>> iterator = targetRefEntityMap.entrySet().iterator(); iterator.hasNext(); ) {
            // Saves the rewritten copies of every entity that referenced the moved one.
            Map.Entry<String, Element> entry = iterator.next();
            File entityXmlPath = GOTHelper.getEntityXmlPath(entry.getValue());
            FileIOXML.saveDocument(entityXmlPath.getAbsolutePath(), DocumentHelper.createDocument(entry.getValue()));
        }


        ////////////////////////////////////////////////////////////////////////////////
        //4. 数据库结构处理
        ////////////////////////////////////////////////////////////////////////////////

        //处理数据库表数据
        if (EntityType.valueOf(entityElement.getName()) == EntityType.Table && !entityElement.attributeValue("name").equals(targetEntityElement.attributeValue("name"))) {
            // Only a Table whose name changed is renamed in the database. Both table names are
            // derived by parsing the old and new elements.
            Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
            Table targetTable = datadictionary.parseTable(targetEntityElement);
            Table sourceTable = datadictionary.parseTable(entityElement);
            Database database = ObjectContainer.getInstance(Database.class);
            database.renameTable(sourceTable.getDBTableName(), targetTable.getDBTableName());
        }
    }

    @Override
    public void reloadGOT() {
        // Delegates the reload entirely to DesignerServer.
        DesignerServer.reloadGOT();
    }

    @Override
    public List<String> getEditUsers(String layerName, String solutionName, String solutionPluginName) {
        // An empty list is returned when no Ids.xml file is found.
        List<String> identityIdUsers = new ArrayList<String>();

        File idsXmlFile = null;
        // For app, plg and ext, the owner must exist and be deployed as source before its
        // got/Ids.xml is read. Other layers skip both checks.
        if ("app".equals(layerName)) {
            SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
            if (!solutionDefinitionManager.solutionExists(solutionName)) {
                throw new ERPException(String.format("当前环境不存在%s方案", solutionName));
            }
            SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
            if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
                throw new ERPException(String.format("%s方案不是源码部署，无法获取用户列表", solutionName));
            }

            idsXmlFile = new File(ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName).getSolutionModelDir(), "got/Ids.xml");
        } else if ("plg".equals(layerName)) {
            SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
            if (!pluginDefinitionManager.solutionPluginExists(solutionPluginName)) {
                throw new ERPException(String.format("当前环境不存在%s方案插件", solutionPluginName));
            }
            SolutionPluginDefinition solutionPluginDefinition = pluginDefinitionManager.getSolutionPlugin(solutionPluginName);
            if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
                throw new ERPException(String.format("%s方案插件不是源码部署，无法获取用户列表", solutionPluginName));
            }

            idsXmlFile = new File(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName).getPluginModelDir(), "got/Ids.xml");
        } else if ("ext".equals(layerName)) {
            SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            if (!extensionDefinitionManager.solutionExtensionExists(solutionName)) {
                throw new ERPException(String.format("当前环境不存在%s方案扩展", solutionName));
            }
            SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
            if (extensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
                throw new ERPException(String.format("%s方案扩展不是源码部署，无法获取用户列表", solutionName));
            }

            idsXmlFile = new File(ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName).getExtensionModelDir(), "got/Ids.xml");
        } else {
            idsXmlFile = new File(ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName).getLayerModelDir(), "got/Ids.xml");
        }

        // A missing file, or a path that is not a regular file, gives the empty list.
        if (idsXmlFile == null || !idsXmlFile.exists() || !idsXmlFile.isFile()) {
            return identityIdUsers;
        }

        Document doc = FileIOXML.loadDocument(idsXmlFile.getAbsolutePath());
        // With no type attribute the only user returned is "admin". With "multi-user" each User
        // element's id is returned, and any other type gives an empty list.
        if (doc.getRootElement().attribute("type") == null) {
            identityIdUsers.add("admin");
        } else if ("multi-user".equals(doc.getRootElement().attributeValue("type"))) {
            List<Element> elements = doc.getRootElement().elements("User");
            for (Element element : elements) {
                identityIdUsers.add(element.attributeValue("id"));
            }
        }

        return identityIdUsers;
    }
}
