/*
 * Tracks references to one inner element, identified by id, inside the entity held by its
 * RefEntity. The refElement map keys referencing entity ids to XPath strings of the referring
 * properties, kept and resolved the same way as in RefEntity. The inner element itself is looked
 * up on demand, either in the DOM through the entity element or as a child node of the entity's
 * EntityNode.
 */
package dravedor.designer.got;

import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 记录引用某实体内部元素的属性位置
 */
public class RefInner {
	private static Logger log = Logger.getLogger(RefInner.class);
	/** 关联根元素 */
	private RefEntity refEntity;
	
	/** 指定操作内部元素 */
	private String refInnerId;
	
	/** 存储侦听的元素Map<entityid,List<xpath>> */
	private Map<String,List<String>> refElement; 
	
	public RefInner(RefEntity refEntity, String refInnerId) {
		this.refEntity = refEntity;
		this.refInnerId = refInnerId;
		refElement = new HashMap<>();
	}

	/**
	 * 根据Id获取Dom树中的Inner元素节点
	 * */
	public Element getElement()
	{
		return (Element)refEntity.getElement().selectSingleNode(String.format(".//*[@id='%s']",refInnerId));
	}

	/**
	 * 根据Id获取Document树中的Inner代理节点
	 * */
	public GOTNode getRefInnerNode()
	{
		return refEntity.getEntityNode().getChildNode(refInnerId);
	}
	/**
	 * 返回该引用侦听键
	 * */
	public String getRefInnerId() {
		return refInnerId;
	}
	/**
	 * 设置该引用侦听键
	 * */
	void setRefInnerId(String refInnerId) {
		this.refInnerId = refInnerId;
	}
	
	/**
	 * 增加引用侦听属性
	 * */
	void addRefElement(Element property)
	{
		// The owning node is the property's grandparent; its entity element's id is the key, so
		// references are grouped by referencing entity.
		Element node = property.getParent().getParent();
		Element entityElement = GOTHelper.getEntityElement(node);
		
		List<String> refPropertyPaths = refElement
				.get(entityElement.attributeValue("id"));
		if(refPropertyPaths == null){
			synchronized (refElement) {
				refPropertyPaths = refElement
						.get(entityElement.attributeValue("id"));
				if(refPropertyPaths == null){
					refPropertyPaths = new ArrayList<>();
					refElement.put(entityElement.attributeValue("id"), refPropertyPaths);
				}
			}
		}
		
		// No duplicate check: adding the same property twice stores two equal paths, and
		// removeRefElement drops one at a time.
		refPropertyPaths.add(GOTHelper.getPropertyPath(property));
	}
	/**
	 * 判断当前引用侦听属性是否存在
	 * */
	public boolean containsRefElement(Element property)
	{
		Element node = property.getParent().getParent();
		Element entityElement = GOTHelper.getEntityElement(node);
		
		if(refElement.containsKey(entityElement.attributeValue("id")))
		{
			String propertyPath  = GOTHelper.getPropertyPath(property);
			return refElement.get(entityElement.attributeValue("id")).contains(propertyPath);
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
		
		List<String> refPropertyPaths = refElement
				.get(entityElement.attributeValue("id"));

		refPropertyPaths.remove(propertyPath );

		// A key is removed once its last path is gone.
		if(refPropertyPaths.isEmpty())
			refElement.remove(entityElement.attributeValue("id"));
	}
	/**
	 * 返回所有引用侦听属性
	 * */
	public List<Element> getRefInnerPropertys()
	{
		List<Element> refPropertyList = new ArrayList<>();
		
		Iterator<Map.Entry<String, List<String>>> iterator = refElement.entrySet()
			.iterator();
		
		while(iterator.hasNext()){
		
			Map.Entry<String, List<String>> entry = iterator.next();
			
			GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
			
			Element entityrElement = manager.getEntity(entry.getKey());
		
			List<String> propertyPaths = entry.getValue();
			for (String propertyPath : propertyPaths) {
				// Paths that no longer resolve in the current entity element are left out of the
				// result.
				Element property = (Element)entityrElement.selectSingleNode(propertyPath);
				if(property != null)
					refPropertyList.add(property);
			}
		}
		
		return refPropertyList;
	}

}
