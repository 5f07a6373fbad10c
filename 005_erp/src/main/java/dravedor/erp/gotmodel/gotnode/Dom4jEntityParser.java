/*
 * Parses an entity XML definition into a GOT_Entity. Before parsing, it may rewrite boolean
 * property values in the document, using an optional GOTConfiguration.xml in the environment base
 * directory. `parser` turns the text into a dom4j tree, then `prepareEntityElement` patches the
 * tree, then the first registered Dom4jParser whose `supports` accepts the root element builds the
 * entity. The patching happens first, so the type parsers read the overridden values.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 实体接口Dom4j解析类
 */
public class Dom4jEntityParser implements GOTEntityParser {

    private static Logger log = Logger.getLogger(Dom4jEntityParser.class);
    /**
     * Registered type parsers, tried in insertion order by getDom4jParser, so the first one that
     * accepts an element wins.
     */
    private List<Dom4jParser<?>> dom4jParsers = new ArrayList<Dom4jParser<?>>();

    public Dom4jEntityParser() {
        dom4jParsers.add(new Dom4jEnumParser());
        dom4jParsers.add(new Dom4jDataTypeParser());
        dom4jParsers.add(new Dom4jTableParser());
        dom4jParsers.add(new Dom4jFormParser());
        dom4jParsers.add(new Dom4jMenuItemParser());
        dom4jParsers.add(new Dom4jMenuParser());
        dom4jParsers.add(new Dom4jClassParser());
        dom4jParsers.add(new Dom4jReportParser());
    }

    @Override
    public GOT_Entity parser(String entityXmlText) {
        try {
            Document document = FileUtils.parseStringToDocument(entityXmlText);
            Element entityElement = document.getRootElement();
            // The configuration overrides change the tree in place, so this step must come before
            // a type parser reads it.
            prepareEntityElement(entityElement);
            // The cast is unchecked; the parser returned is whichever registered one first accepts
            // the root element.
            Dom4jParser<? extends GOT_Entity> dom4jParser = (Dom4jParser<? extends GOT_Entity>) getDom4jParser(entityElement);
            return dom4jParser.parser(entityElement);
        } catch (Exception e) {
            // Any failure in reading, patching or parsing ends up here, including a lookup error
            // already thrown as ERPException, and the full XML text is put in the message.
            throw new ERPException(ERPExceptionType.ERROR, String.format("解析实体%s文件异常", entityXmlText), e);
        }
    }

    /**
     * Applies the external Visible and Allow* overrides for Menu and Form roots, then a fixed
     * visibility rule for one specific menu id. Other entity types get only the fixed rule, which
     * never matches them unless their id equals that literal.
     */
    private void prepareEntityElement(Element entityElement) {
        // The configuration file is read again on every call, and a missing or unreadable file
        // skips every override.
        Element gotConfiguration = loadGOTConfiguration();
        if (gotConfiguration != null) {
            // valueOf throws IllegalArgumentException for a root name that is not an EntityType
            // constant, and only runs when a configuration exists. parser's catch wraps that
            // error.
            EntityType entityType = EntityType.valueOf(entityElement.getName());
            if (entityType == EntityType.Menu) {
                // The Menu is matched to its configuration entry by its id attribute.
                Element entityConfiguration = (Element) gotConfiguration.selectSingleNode(String.format("./Menus/Menu[@id='%s']", entityElement.attributeValue("id")));
                if (entityConfiguration != null) {
                    configurationBooleanProperty(entityElement, entityConfiguration, "Visible");
                    List<Element> elementConfigurations = entityConfiguration.elements();
                    for (Element elementConfiguration : elementConfigurations) {
                        // The Properties child holds the menu's own properties, which the Visible
                        // call above has already applied, so it is not a target node.
                        if ("Properties".equals(elementConfiguration.getName())) {
                            continue;
                        }
                        // Each other configuration child is matched by element name and id
                        // anywhere below the entity. For example, a child <MenuItem id="a">
                        // targets .//MenuItem[@id='a'].
                        Element elementNode = (Element) entityElement.selectSingleNode(String.format(".//%s[@id='%s']", elementConfiguration.getName(), elementConfiguration.attributeValue("id")));
                        if (elementNode != null) {
                            configurationBooleanProperty(elementNode, elementConfiguration, "Visible");
                        }
                    }
                }
            } else if (entityType == EntityType.Form) {
                Element entityConfiguration = (Element) gotConfiguration.selectSingleNode(String.format("./Forms/Form[@id='%s']", entityElement.attributeValue("id")));
                if (entityConfiguration != null) {
                    // For each configured data source that matches by id, the permission flags are
                    // copied across, and then the Visible flag of its matching fields.
                    List<Element> formDataSourceConfigurations = entityConfiguration.selectNodes("./FormDataSources/FormDataSource");
                    for (Element formDataSourceConfiguration : formDataSourceConfigurations) {
                        Element formDataSourceElement = (Element) entityElement.selectSingleNode(String.format("./FormDataSources/FormDataSource[@id='%s']", formDataSourceConfiguration.attributeValue("id")));
                        if (formDataSourceElement != null) {
                            configurationBooleanProperty(formDataSourceElement, formDataSourceConfiguration, "AllowChangeQuery");
                            configurationBooleanProperty(formDataSourceElement, formDataSourceConfiguration, "AllowExport");
                            configurationBooleanProperty(formDataSourceElement, formDataSourceConfiguration, "AllowEdit");
                            configurationBooleanProperty(formDataSourceElement, formDataSourceConfiguration, "AllowSave");
                            configurationBooleanProperty(formDataSourceElement, formDataSourceConfiguration, "AllowAdd");
                            configurationBooleanProperty(formDataSourceElement, formDataSourceConfiguration, "AllowDelete");
                            configurationBooleanProperty(formDataSourceElement, formDataSourceConfiguration, "AllowAttachment");
                        }

                        List<Element> dataSourceFieldConfigurations = formDataSourceConfiguration.selectNodes("./FormDataSourceFields/FormDataSourceField");
                        // Field overrides are looked up relative to the matched data source, so
                        // they are skipped when the data source id has no match.
                        if (formDataSourceElement != null) {
                            for (Element formDataSourceFieldConfiguration : dataSourceFieldConfigurations) {
                                Element formDataSourceFieldElement = (Element) formDataSourceElement.selectSingleNode(String.format("./FormDataSourceFields/FormDataSourceField[@id='%s']", formDataSourceFieldConfiguration.attributeValue("id")));
                                if (formDataSourceFieldElement != null) {
                                    configurationBooleanProperty(formDataSourceFieldElement, formDataSourceFieldConfiguration, "Visible");
                                }
                            }
                        }
                    }

                    // Form items can be nested at any depth under FormDesign, both in the
                    // configuration and in the entity.
                    List<Element> formItemConfigurations = entityConfiguration.selectNodes("./FormDesign//FormItem");
                    for (Element formItemConfiguration : formItemConfigurations) {
                        Element formItemElement = (Element) entityElement.selectSingleNode(String.format("./FormDesign//FormItem[@id='%s']", formItemConfiguration.attributeValue("id")));
                        if (formItemElement != null) {
                            configurationBooleanProperty(formItemElement, formItemConfiguration, "AllowEdit");
                            configurationBooleanProperty(formItemElement, formItemConfiguration, "Visible");
                        }
                    }

                }
            }
        }
        // This runs after the configuration step and whether or not a configuration exists, so it
        // overrides any configured Visible value on that submenu.
        if ("60000002".equals(entityElement.attributeValue("id")))
        {
            ClassLoader frameworkClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getFrameworkClassLoader();
            try {
                //如果能加载ApplicationManager类，则隐藏编号为17的子菜单
                frameworkClassLoader.loadClass("com.gongqilink.core.ApplicationManager");
                Element menuSubElement = (Element) entityElement.selectSingleNode(String.format(".//MenuSub[@id='%s']", "17"));
                if (menuSubElement != null) {
                    // Selects the Property element whose Name child equals Visible, via the parent
                    // step "/..".
                    Element property = (Element) menuSubElement.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..", "Visible"));
                    if (property != null) {
                        property.element("Value").setText("false");
                    }
                }
            } catch (ClassNotFoundException e) {
            }
        }

    }

    private Element loadGOTConfiguration() {
        File gotConfigurationFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "GOTConfiguration.xml");
        if (gotConfigurationFile.exists() && gotConfigurationFile.canRead()) {
            return FileUtils.readFileToDocument(gotConfigurationFile).getRootElement();
        }
        return null;
    }

    /**
     * Copies one named property from a configuration node onto the matching entity node, but only
     * when the configured value is true or false, ignoring case. The text is copied as written, so
     * "TRUE" stays "TRUE".
     */
    private void configurationBooleanProperty(Element element, Element elementConfiguration, String propertyName) {
        String xpath = String.format("./Properties/Property/Name[text()='%s']/..", propertyName);
        Element propertyConfiguration = (Element) elementConfiguration.selectSingleNode(xpath);
        // A configuration node without this property leaves the entity node untouched.
        if (propertyConfiguration == null) {
            return;
        }
        // A blank or empty Value means no override.
        if (StringUtils.isBlank(propertyConfiguration.elementTextTrim("Value"))) {
            return;
        }
        String name = propertyConfiguration.elementTextTrim("Name");
        String value = propertyConfiguration.elementTextTrim("Value");
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            Element property = (Element) element.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..", name));
            // If the entity node does not declare this property, nothing is added.
            if (property != null) {
                property.element("Value").setText(value);
            }
        } else {
            // For any other value, no change is made; the code finds the nearest element (the node
            // itself or an ancestor) named after one of the six listed entity types, only to name
            // it in a debug message.
            Element parentElement = element;
            while (parentElement != null) {
                if (EntityType.Enum.name().equals(parentElement.getName()) ||
                        EntityType.DataType.name().equals(parentElement.getName()) ||
                        EntityType.Table.name().equals(parentElement.getName()) ||
                        EntityType.Form.name().equals(parentElement.getName()) ||
                        EntityType.Menu.name().equals(parentElement.getName()) ||
                        EntityType.MenuItem.name().equals(parentElement.getName())) {
                    break;
                }
                parentElement = parentElement.getParent();
            }
            // One message is for an invalid value on the entity root itself, and the other names
            // both the entity and the inner node.
            if (parentElement == element) {
                log.debug(String.format("GOT %s[@id='%s']外部化配置%s属性值无效：%s", parentElement.getName(), parentElement.attributeValue("id"), name, value));
            } else {
                log.debug(String.format("GOT %s[@id='%s']实体内部节点%s[@id='%s']外部化配置%s属性值无效：%s", parentElement.getName(), parentElement.attributeValue("id"), element.getName(), element.attributeValue("id"), name, value));
            }
        }
    }

    /**
     * Returns the first parser, in constructor order, whose supports accepts the element. If none
     * does, it throws, and parser wraps that error again.
     */
    private Dom4jParser<?> getDom4jParser(Element element) {
        for (Dom4jParser<?> dom4jParser : dom4jParsers) {
            if (dom4jParser.supports(element)) {
                return dom4jParser;
            }
        }
        throw new ERPException(String.format("%s类型节点未配置解析器", element.getName()));
    }

}
