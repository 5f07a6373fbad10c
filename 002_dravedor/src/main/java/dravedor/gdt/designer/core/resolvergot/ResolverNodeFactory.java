package dravedor.gdt.designer.core.resolvergot;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * Caches ResolverNode instances in a static map keyed by element name and type attribute, so every
 * request for the same pair returns the same shared object.
 */
public class ResolverNodeFactory {
	private static Map<String, ResolverNode> rNodeList = new HashMap(); //合同Schema元素节点集合
	
	public static ResolverNode getRNodeByItem(Element rNode) {
		// 当前节点名
		String name = rNode.getName();
		// 节点type属性
		String type = rNode.attributeValue("type");
		
		return getResolverNode(name, type);
	}
	
	/**
	 * 
	 * @param name 节点名
	 * @param type 节点type属性
	 * @return
	 */
	public static ResolverNode getResolverNode(String name, String type) {
		// A missing type becomes empty, so a null type and an empty type share the key "name_".
		if(type == null) {
			type = "";
		}
		//元素不存在,则创建
		if (rNodeList.get(name + "_" + type) == null ) {
			rNodeList.put(name + "_" + type, new ResolverNode(name, type));
		}
		return rNodeList.get(name + "_" + type);
	}
}
