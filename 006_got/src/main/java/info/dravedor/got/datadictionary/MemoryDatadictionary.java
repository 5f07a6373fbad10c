/*
 * Holds a data dictionary's enum, data type and table definitions in memory, each kept as a
 * detached dom4j root element in its own concurrent map keyed by the element's "id" attribute. The
 * add methods parse the given documents in parallel and put each root into the matching map. A
 * later document with the same id replaces the earlier one. Lookups by name scan that map's values
 * for a matching "name" attribute, while the data type lookup by id is a direct map get.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.utils.FileUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 内存数据字典
 * 将数据字典中所有类型（枚举、数据类型、表）对应的元素都加载到内存中
 */
public class MemoryDatadictionary extends AbstractDatadictionary {

    /**
     * Concurrent maps because the add methods write to them from parallel stream threads.
     */
    private Map<String, Element> enumElements = new ConcurrentHashMap<>();

    private Map<String, Element> dataTypeElements = new ConcurrentHashMap<>();

    private Map<String, Element> tableElements = new ConcurrentHashMap<>();

    @Override
    public Element getTableElement(String tableName) {
        if(StringUtils.isBlank(tableName)){
            return null;
        }
        // Linear scan; if two tables share a name, the map's iteration order, not load order,
        // decides which one is found.
        Optional<Element> optional = tableElements.values().stream().filter(table -> {
            return tableName.equals(table.attributeValue("name"));
        }).findFirst();
        return optional.isPresent() ? optional.get() : null;
    }

    @Override
    public Collection<Element> getTableElements() {
        // Returns the map's live values view, so tables added later appear in it too.
        return tableElements.values();
    }

    @Override
    public Element getDataTypeElement(String dataTypeName) {
        if(StringUtils.isBlank(dataTypeName)){
            return null;
        }
        Optional<Element> optional = dataTypeElements.values().stream().filter(dataType -> {
            return dataTypeName.equals(dataType.attributeValue("name"));
        }).findFirst();
        return optional.isPresent() ? optional.get() : null;
    }

    @Override
    public Element getDataTypeElementById(String dataTypeId) {
        // Direct key lookup by "id"; a null id makes ConcurrentHashMap throw NullPointerException
        // rather than return null.
        return dataTypeElements.get(dataTypeId);
    }

    @Override
    public Element getEnumElement(String enumName) {
        if(StringUtils.isBlank(enumName)){
            return null;
        }
        Optional<Element> optional = enumElements.values().stream().filter(table -> {
            return enumName.equals(table.attributeValue("name"));
        }).findFirst();
        return optional.isPresent() ? optional.get() : null;
    }

    public void addEnumDocuments(String... entityDocuments) {
        if (entityDocuments == null || entityDocuments.length <= 0) {
            return;
        }

        // A failure in one document is rethrown as ERPException, but elements put by other
        // parallel tasks may already be in the map.
        Stream.of(entityDocuments).parallel().forEach(entityDocument -> {
            try {
                Document document = FileUtils.parseDocument(entityDocument);
                // Detaching frees the root from its parsed document so it can be stored on its
                // own.
                Element entityElement = (Element) document.getRootElement().detach();
                // A root without an "id" attribute gives a null key, which the map rejects with
                // NullPointerException, and the catch below wraps it.
                enumElements.put(entityElement.attributeValue("id"), entityElement);
            } catch (Exception ex) {
                throw new ERPException("解析实体XML错误：" + entityDocument, ex);
            }
        });
    }

    public void addDataTypeDocuments(String... entityDocuments) {
        if (entityDocuments == null || entityDocuments.length <= 0) {
            return;
        }

        Stream.of(entityDocuments).parallel().forEach(entityDocument -> {
            try {
                Document document = FileUtils.parseDocument(entityDocument);
                Element entityElement = (Element) document.getRootElement().detach();
                // Same keying as enums, so getDataTypeElementById finds this element by its "id"
                // value.
                dataTypeElements.put(entityElement.attributeValue("id"), entityElement);
            } catch (Exception ex) {
                throw new ERPException("解析实体XML错误：" + entityDocument, ex);
            }
        });
    }

    public void addTableDocuments(String... entityDocuments) {
        if (entityDocuments == null || entityDocuments.length <= 0) {
            return;
        }

        Stream.of(entityDocuments).parallel().forEach(entityDocument -> {
            try {
                Document document = FileUtils.parseDocument(entityDocument);
                Element entityElement = (Element) document.getRootElement().detach();
                tableElements.put(entityElement.attributeValue("id"), entityElement);
            } catch (Exception ex) {
                throw new ERPException("解析实体XML错误：" + entityDocument, ex);
            }
        });
    }

}
