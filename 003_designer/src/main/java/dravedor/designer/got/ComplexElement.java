/*
 * Plain holder with package-private fields; propertyList holds Property elements of entity.
 */
package dravedor.designer.got;

import java.util.List;

import org.dom4j.Element;

/**
 * 引用方实体及其中引用了被保存实体的属性
 */
class ComplexElement {
	Element entity;
	List<Element> propertyList;
}
