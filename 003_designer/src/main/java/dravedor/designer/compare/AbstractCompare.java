/*
 * Compares a current entity definition with an original one and reports the differences as result
 * objects. Inputs can be file paths, XML text, files or dom4j root elements, and each form is
 * built into an IEntity by the EntityBuilder singleton, then passed to the compareEntity overload
 * that takes IEntity. Subclasses use the protected helpers. compareProperty and compareAttribute
 * match items by name or key and emit code 1 for items found only on the current side, 2 for items
 * found only on the original side and 3 for changed values. compareProperty also nests attribute
 * differences inside a property result, while getEntities and findEntityById load and search the
 * entity XML files under a GOT directory.
 */
package dravedor.designer.compare;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.EntityBuilder;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.compare.result.AttributeResult;
import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.compare.result.Grade;
import dravedor.designer.compare.result.PropertyResult;

import info.dravedor.got.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public abstract class AbstractCompare implements ICompare{
	
    @Override
    public Object compareEntity(int type,String nowEntity, String origEntity){
    	 // Type 1 treats both strings as file paths and type 2 treats them as XML text; any other
    	 // value throws. Both branches reach the IEntity overload through the File or Element
    	 // overloads below.
    	 if( type == 1 ){
    		 return compareEntity(new File(nowEntity),new File(origEntity));
    	 }
    	 else if( type == 2 ){
    		 try {
				// Each side is parsed separately, and a malformed text on either side turns the
				// DocumentException into a RuntimeException that carries a fixed message.
				return compareEntity(parseRootElement(nowEntity),parseRootElement(origEntity));
			} catch (DocumentException e) {
				throw new RuntimeException( "内容错误"); 
			}
    	 }
    	 else
    		 throw new RuntimeException("未知类型"); 
    }
    
    /**
     * 解析XML文本并返回根元素，不加载外部实体
     */
    private static Element parseRootElement(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // These three features switch off external general entities, external parameter
            // entities and external DTD loading, so parsing reads nothing beyond the given text.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // 解析器不支持该特性时按默认设置继续
        }
        return reader.read(new StringReader(text)).getRootElement();
    }
    
    @Override
    public EntityResult compareEntity(File nowEntity, File origEntity) {
        return compareEntity(EntityBuilder.getInstance().builder(nowEntity), EntityBuilder.getInstance().builder(origEntity));
    }

    @Override
    public EntityResult compareEntity(Element nowEntityRoot, Element origEntityRoot) {
        return compareEntity(EntityBuilder.getInstance().builder(nowEntityRoot), EntityBuilder.getInstance().builder(origEntityRoot));
    }

    /**
     * 比较属性集合
     * @param nowEntityAttributes 新属性集合
     * @param origEntityAttributes 原属性集合
     * @return 返回比较结果集合
     */
    protected List<AttributeResult> compareAttribute(List<Attribute> nowEntityAttributes, List<Attribute> origEntityAttributes) {
        // The codes are 2 for an original key absent from the current list, 3 for a shared key
        // whose values differ (equals on the original value) and 1 for a current key absent from
        // the original list. Example: original {a=1, b=2} and current {a=1, b=5, c=7} give (3, b,
        // 5, 2) and then (1, c, 7, null), and the unchanged a yields nothing. Removals and changes
        // come first in original order, and additions follow in current order.
        List<AttributeResult> attributeResults = new ArrayList<AttributeResult>();
        // 原属性在新属性中不存在或值已改变
        for (Attribute origAttribute : origEntityAttributes) {
            // Lookup returns the first match, so with duplicate keys every original duplicate is
            // compared against the same first current entry.
            Attribute nowAttribute = findAttributeByKey(origAttribute.getKey(), nowEntityAttributes);
            if (nowAttribute == null) {
                attributeResults.add(new AttributeResult(2, origAttribute.getKey(), null, origAttribute.getValue(), Grade.getAttributeGrade(origAttribute.getKey())));
            } else if (!origAttribute.getValue().equals(nowAttribute.getValue())) {
                attributeResults.add(new AttributeResult(3, origAttribute.getKey(), nowAttribute.getValue(), origAttribute.getValue(), Grade.getAttributeGrade(origAttribute.getKey())));
            }
        }

        // 如果新属性在原属性中不存在
        for (Attribute nowAttribute : nowEntityAttributes) {
            Attribute origAttribute = findAttributeByKey(nowAttribute.getKey(), origEntityAttributes);
            if (origAttribute == null) {
                attributeResults.add(new AttributeResult(1, nowAttribute.getKey(), nowAttribute.getValue(), null, Grade.getAttributeGrade(nowAttribute.getKey())));
            }
        }
        return attributeResults;
    }
    
    /**
     * 比较Property集合
     */
    protected List<PropertyResult> compareProperty(List<Property> nowPropertys, List<Property> origPropertys) {
        // A property matched by name yields at most one result, carrying code 3 and both values if
        // its value changed, plus any attribute differences. Example: a property whose value is
        // the same but whose attribute x went from 1 to 2 yields a name-only result holding (3, x,
        // 2, 1). Identical properties yield nothing.
        List<PropertyResult> propertyResults = new ArrayList<PropertyResult>();

        // 原属性在新属性中不存在或已改变
        for (Property origProperty : origPropertys) {
            Property nowProperty = findPropertyByName(origProperty.getName(), nowPropertys);
            if (nowProperty == null) {
                propertyResults.add(new PropertyResult(origProperty.getName(),2, null, origProperty.getValue(),Grade.getPropertyGrade(origProperty.getName())));
            } else {
                PropertyResult result = null;
                if(!origProperty.getValue().equals(nowProperty.getValue())){
                    result = new PropertyResult(origProperty.getName(),3, nowProperty.getValue(), origProperty.getValue(),Grade.getPropertyGrade(origProperty.getName()));
                }
                List<AttributeResult> attributeResults = compareAttribute(nowProperty.getAttributes(), origProperty.getAttributes());
                if(!attributeResults.isEmpty()){
                    if(result==null){
                        // This is the only path where a property is reported without a value
                        // change; it uses the name-only constructor instead of the code-carrying
                        // one.
                        result = new PropertyResult(nowProperty.getName());;
                    }
                    result.setAttributeResults(attributeResults);;
                }
                if(result!=null){
                    propertyResults.add(result);
                }
            }
        }
        // 如果新属性在原属性中不存在
        for (Property nowProperty : nowPropertys) {
            // Added properties are detected by name only, and their attributes are neither
            // compared nor attached.
            Property origProperty = findPropertyByName(nowProperty.getName(), origPropertys);
            if (origProperty == null) {
                propertyResults.add(new PropertyResult(nowProperty.getName(), 1, nowProperty.getValue(), null, Grade.getPropertyGrade(nowProperty.getName())));
            }
        }
        return propertyResults;
    }
     
    
    /**
     * 根据属性key值搜索属性
     *
     * @param key        属性key
     * @param attributes 属性列表
     * @return 找到的属性，不存在时返回null
     */
    protected Attribute findAttributeByKey(String key, List<Attribute> attributes) {
        for (Attribute attribute : attributes) {
            if (attribute.getKey().equals(key)) {
                return attribute;
            }
        }
        return null;
    }
    
    /**
     * 根据名称搜索Property
     *
     * @param name      Property名称
     * @param propertys Property列表
     * @return 找到的Property，不存在时返回null
     */
    protected Property findPropertyByName(String name, List<Property> propertys) {
        for (Property property : propertys) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
    
    /**
     * 根据GOT目录获取实体文件
     * @param got GOT目录
     * @return 获取实体文件
     * @throws IOException
     */
    protected List<IEntity> getEntities(File got) throws IOException{
    	List<IEntity> entitys = new ArrayList<IEntity>();
    	// Every xml file that FileUtils returns for the directory is built except GOT.xml and
    	// Ids.xml sitting directly in it. Canonical paths make different spellings of the same
    	// location match, and files with those names in subdirectories are still built.
    	Collection<File> xmlFiles = FileUtils.listFiles(got, new String[]{"xml"}, true);
		for(File file:xmlFiles){
			if(file.getCanonicalPath().equals(got.getCanonicalPath()+File.separator+"GOT.xml") || file.getCanonicalPath().equals(got.getCanonicalPath()+File.separator+"Ids.xml"))
				continue;
			// The builder throws a RuntimeException for a file it cannot parse, which ends the
			// whole listing.
			entitys.add(EntityBuilder.getInstance().builder(file));
		}
		return entitys;
    }
    
    protected IEntity findEntityById(String id,List<IEntity> entitys){
    	for(IEntity entity:entitys){
    		// equals is called on the argument, so entities without an id never match, and the
    		// first matching entity is returned.
    		if(id.equals(entity.getId()))
    			return entity;
    	}
    	return null;
    }
    
    /**
     * 文件过滤器
     */
    protected class XMLFileter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Case is ignored, so A.XML is accepted, and the directory argument plays no part.
            if (name.toLowerCase().endsWith(".xml"))
                return true;
            return false;
        }
    }
}
