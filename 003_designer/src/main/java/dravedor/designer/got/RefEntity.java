/*
 * Indexes who refers to one entity: for each referencing entity id it keeps a list of XPath
 * strings to the referring property elements, and for each inner element id a RefInner that tracks
 * references to that inner element. Paths are stored instead of elements and are resolved on read
 * against the element GOTManager currently returns for that id. Mutators are package-private, so
 * only classes in this package maintain the index.
 */
package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 记录引用某实体及其内部元素的属性位置
 */
public class RefEntity {
	/** 被引用的实体Id */
	private String entityId;
	/** 引用该实体的属性;Key:=引用方entityId; Value:=属性xpath列表 */
	private Map<String, List<String>> refEntityPropertys;
	/** 引用该实体内部元素的跟进对象;Key:=innerId; Value:=refInner */
	private Map<String, RefInner> refInnerPropertys;
	
	public RefEntity(String entityId) {
		this.entityId = entityId;
		refEntityPropertys = new HashMap<>();
		refInnerPropertys = new HashMap<>();
	}

	/**
	 * 返回该引用侦听主体
	 * */
	public EntityNode getEntityNode()
	{
		GOTManager mgrc = ObjectContainer.getInstance(GOTManager.class);
		return mgrc.getEntityNode(entityId);
	}
	/** 返回该引用侦听主体的根元素 */
	@Deprecated
	public Element getElement()
	{
		GOTManager mgrc = ObjectContainer.getInstance(GOTManager.class);
		Element entityElement = mgrc.getEntity(entityId);
		return entityElement;
	}
	/**
	 * 返回该引用侦听键
	 * */
	public String getEntityId() {
		return entityId;
	}
	/**
	 * 设置该引用侦听键
	 * */
	void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	
	/**
	 * 增加引用侦听属性
	 * */
	void addRefElement(Element property)
	{
		// A property's grandparent is the node that owns it; the entity element reached from there
		// supplies the referencing entity id used as the map key.
		Element node = property.getParent().getParent();
		Element entityElement = GOTHelper.getEntityElement(node);
		
		List<String> refPropertyPaths = refEntityPropertys
				.get(entityElement.attributeValue("id"));
		if(refPropertyPaths == null){
			// The list is fetched again inside the lock, so two callers racing on the same key
			// create only one list.
			synchronized (refEntityPropertys) {
				refPropertyPaths = refEntityPropertys
						.get(entityElement.attributeValue("id"));
				if(refPropertyPaths == null){
					refPropertyPaths = new ArrayList<>();
					refEntityPropertys.put(entityElement.attributeValue("id"), refPropertyPaths);
				}
			}
		}
		
		// Paths are appended without a duplicate check, so adding the same property twice stores
		// its path twice.
		refPropertyPaths.add(GOTHelper.getPropertyPath(property));
	}
	/**
	 * 判断当前引用侦听属性是否存在
	 * */
	public boolean containsRefElement(Element property)
	{
		Element node = property.getParent().getParent();
		Element entityElement = GOTHelper.getEntityElement(node);

		if(refEntityPropertys.containsKey(entityElement.attributeValue("id")))
		{
			String propertyPath  = GOTHelper.getPropertyPath(property);
			return refEntityPropertys.get(entityElement.attributeValue("id")).contains(propertyPath);
		}
		
		return false;
	}
	/**
	 * 删除当前引用侦听属性
	 * */
	void removeRefElement(Element property)
	{
		
		//如果不存在则跳过
		if(!containsRefElement(property))
			return;
		
		Element node = property.getParent().getParent();
		Element entityElement = GOTHelper.getEntityElement(node);
		String propertyPath  = GOTHelper.getPropertyPath(property);
		
		List<String> refPropertyPaths = refEntityPropertys
				.get(entityElement.attributeValue("id"));

		// List.remove drops only the first matching path, so a path added twice needs two
		// removals.
		refPropertyPaths.remove(propertyPath );

		// Keeps map keys limited to entities that still hold at least one referring path.
		if(refPropertyPaths.isEmpty())
			refEntityPropertys.remove(entityElement.attributeValue("id"));
	}
	/**
	 * 返回所有引用侦听属性
	 * */
	public List<Element> getRefEntityPropertys()
	{
		List<Element> refPropertyList = new ArrayList<>();
		
		Iterator<Map.Entry<String, List<String>>> iterator = refEntityPropertys.entrySet()
			.iterator();
		
		while(iterator.hasNext()){
		
			Map.Entry<String, List<String>> entry = iterator.next();
			
			GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
			
			Element entityrElement = manager.getEntity(entry.getKey());
		
			List<String> propertyPaths = entry.getValue();
			for (String propertyPath : propertyPaths) {
				Element property = (Element)entityrElement.selectSingleNode(propertyPath);
				// Paths that no longer match a node in the current entity element are skipped
				// silently.
				if(property != null)
					refPropertyList.add(property);
			}
		}
		
		return refPropertyList;
	}
	
	void putRefInner(String refInnerId,RefInner refInner){ 
		refInnerPropertys.put(refInnerId,refInner);
	}
	
	RefInner removeRefInner(String refInnerId){ 
		return refInnerPropertys.remove(refInnerId);
	}
	/** 返回引用内容跟进对象 */
	public RefInner getRefInner(String refinnerid)
	{
		return this.refInnerPropertys.get(refinnerid);
	}
	/** 返回所有引用内容跟进对象 */
	public Map<String,RefInner> getRefInners()
	{
		// Returns the internal map itself, so changes made by the caller alter this index.
		return this.refInnerPropertys;
	}	
	/** 清除全部引用内容跟进对象 */
	public void clearRefInners()
	{
		this.refInnerPropertys.clear();
	}
}
