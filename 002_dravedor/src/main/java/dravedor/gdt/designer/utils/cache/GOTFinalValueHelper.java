/*
 * Resolves a property's effective value by following reference properties recursively. The first
 * non-blank Value found wins, and a visited set ends the search on a node already seen.
 */
package dravedor.gdt.designer.utils.cache;

import dravedor.gdt.designer.core.toolsgot.GOTHelper;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 节点属性的最终值：节点自身的值为空时，沿引用（Extends）逐级取被继承节点的值
 */
public class GOTFinalValueHelper {

	/**
	 * @return 属性的最终值，自身及继承链上都没有值时为空串
	 */
	public static String getFinalValue(Element node, String propertyName) {
		return getFinalValue(node, propertyName, new HashSet<Element>(), "Extends");
	}

	/**
	 * 报表节点除Extends外还经Field属性引用表字段
	 *
	 * @return 属性的最终值，自身及引用链上都没有值时为空串
	 */
	public static String getReprotFinalValue(Element node, String propertyName) {
		return getFinalValue(node, propertyName, new HashSet<Element>(), "Extends", "Field");
	}

	private static String getFinalValue(Element node, String propertyName, Set<Element> visited, String... refPropertyNames) {
		// A null node, or one already in visited, returns "". If A Extends B and B Extends A, the
		// second visit to A stops the recursion.
		if (node == null || !visited.add(node)) {
			return "";
		}
		Element property = GOTHelper.getProperty(node, propertyName);
		// A Property with a blank Value counts as unset, so lookup continues along the chain.
		if (property != null && StringUtils.isNotBlank(property.elementText("Value"))) {
			return property.elementText("Value");
		}
		// References are tried in the given order, with Extends before Field; visited is shared,
		// so a node already reached through Extends is not searched again through Field.
		for (String refPropertyName : refPropertyNames) {
			Element refNode = GOTHelper.getRefNode(node, refPropertyName);
			if (refNode != null) {
				String value = getFinalValue(refNode, propertyName, visited, refPropertyNames);
				if (StringUtils.isNotBlank(value)) {
					return value;
				}
			}
		}
		return "";
	}
}
