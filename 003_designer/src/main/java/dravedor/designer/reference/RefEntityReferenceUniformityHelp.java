/*
 * Checks the referenced entities known to the GOTManager. For each property that points at an
 * entity or at one of its inner nodes, it checks that the referencing node agrees with the
 * referenced node, and it collects the mismatches grouped by entity id. The work runs as a
 * fork/join task that halves the entity list until pieces of at most 50 remain. Each leaf parses
 * DOM elements into Node and Property objects, asks hasReferenceCorrect for a code, and
 * nodeReferenceUniformityCheck turns that code into a NodeReferenceResult. Leaves keep their own
 * result lists, and parent tasks only concatenate them after both halves join.
 */
package dravedor.designer.reference;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefEntity;
import dravedor.designer.got.RefInner;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ReferenceUniformityResult;
import dravedor.designer.reference.result.ResultType;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.StringUtils;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ExecutorServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 实体的基础属性统一性检测 1、实体属性类string与其他属性类string 2、数字属性类与其他数字属性类
 * 
 */
public class RefEntityReferenceUniformityHelp extends
		AbstractReferenceUniformityHelp {

	private static Logger log = Logger
			.getLogger(RefEntityReferenceUniformityHelp.class);

	/**
	 * Private so that instances come only from the holder below.
	 */
	private RefEntityReferenceUniformityHelp() {
	}

	private static class RefEntityReferenceUniformityHelpHolder {
		/**
		 * The JVM initializes this only when the holder class is first loaded, which happens on
		 * the first getInstance call, so creation is lazy and class initialization guarantees a
		 * single instance without explicit locking.
		 */
		static RefEntityReferenceUniformityHelp help = new RefEntityReferenceUniformityHelp();
	}

	public static RefEntityReferenceUniformityHelp getInstance() {
		return RefEntityReferenceUniformityHelpHolder.help;
	}

	@Override
	public List<ReferenceUniformityResult> referenceUniformityCheck() {
		class RefEntityRefCheckTask extends
				RecursiveTask<List<ReferenceUniformityResult>> {
			List<RefEntity> refEnttiys = new ArrayList<RefEntity>();

			RefEntityRefCheckTask(List<RefEntity> refEnttiys) {
				this.refEnttiys = refEnttiys;
			}

			@Override
			protected List<ReferenceUniformityResult> compute() {
				// Leaf case: up to 50 entities are checked in sequence and larger lists are split.
				// For example, 120 entities split into 60 and 60, and each of those splits again
				// into leaves of 30 and 30.
				if (refEnttiys.size() <= 50) {
					List<ReferenceUniformityResult> referenceUniformityResults = new ArrayList<ReferenceUniformityResult>();
					for (RefEntity refEntity : refEnttiys) {
						Element entityElement = refEntity.getElement();
						// Entities without a backing element are skipped, since there is nothing
						// to parse or compare against.
						if (entityElement == null) {
							continue;
						}
						// parser the RefEntity
						Node refEntityNode = parser(entityElement);
						refEntityNode.setElement(refEntity.getElement());
						// get all the property element that reference the
						// RefEntity ,but exclude RefInner
						List<Element> refElements = refEntity
								.getRefEntityPropertys();
						if (refElements != null) {
							// Each property element sits under a Properties element inside its
							// owning node, so its grandparent is the referencing node being
							// compared.
							for (Element refElement : refElements) {
								// get the node that property reference the
								// entity
								Element refNodeElement = refElement.getParent()
										.getParent();
								// parser the node
								Node refElementNode = parser(refNodeElement);
								refElementNode.setElement(refNodeElement);
								// parser the property
								Property property = new Property(
										refElement.elementTextTrim("Name"),
										refElement.elementTextTrim("Value"),
										parserAttribute(refElement
												.attributes()));
								NodeReferenceResult referenceResult = nodeReferenceUniformityCheck(
										refElementNode, property, refEntityNode);
								if (referenceResult != null) {
									// Results are grouped by the id attribute of the element
									// GOTHelper.getEntityElement returns for the property, and the
									// group is created on first use in this leaf's own list.
									getReferenceUniformityResult(
											GOTHelper.getEntityElement(
													refElement).attributeValue(
													"id"),
											referenceUniformityResults)
											.addNodeResult(referenceResult);
								}
							}
						}
						// get all the refinner of the refentity
						for (RefInner refInner : refEntity.getRefInners()
								.values()) {
							// Inner nodes without an element are skipped. For the rest, the
							// comparison target is the inner node rather than the entity itself.
							if (refInner.getElement() == null) {
								continue;
							}
							// parser the refinner element
							Node refInnerNode = parser(refInner.getElement());
							refInnerNode.setElement(refInner.getElement());
							// get all the property that reference the refinner
							List<Element> innerRefElements = refInner
									.getRefInnerPropertys();
							for (Element refElement : innerRefElements) {
								// get the node that reference the refinner
								Element refNodeElement = refElement.getParent()
										.getParent();
								// parser the node
								Node refElementNode = parser(refNodeElement);
								refElementNode.setElement(refNodeElement);
								// parser the property
								Property property = new Property(
										refElement.elementTextTrim("Name"),
										refElement.elementTextTrim("Value"),
										parserAttribute(refElement
												.attributes()));
								NodeReferenceResult referenceResult = nodeReferenceUniformityCheck(
										refElementNode, property, refInnerNode);
								if (referenceResult != null) {
									getReferenceUniformityResult(
											GOTHelper.getEntityElement(
													refElement).attributeValue(
													"id"),
											referenceUniformityResults)
											.addNodeResult(referenceResult);
								}

							}
						}
					}
					return referenceUniformityResults;
				}

				// Both halves are subList views over the list copied at the root, so splitting
				// copies no elements, and the entity list is only read.
				RefEntityRefCheckTask leftTask = new RefEntityRefCheckTask(
						refEnttiys.subList(0, refEnttiys.size() / 2));
				leftTask.fork();
				RefEntityRefCheckTask rightTask = new RefEntityRefCheckTask(
						refEnttiys.subList((refEnttiys.size() / 2),
								refEnttiys.size()));
				rightTask.fork();
				// The left list is a fresh ArrayList from its own leaf or merge, so the right
				// half's results can be appended to it. The merge concatenates and does not
				// combine groups that share an entity id.
				List<ReferenceUniformityResult> result = leftTask.join();
				result.addAll(rightTask.join());
				return result;
			}
		}
		// The entities are copied into a new ArrayList so the task splits a list of its own rather
		// than the manager's collection. The root task is handed to ExecutorServiceUtils.invoke
		// and its merged list is returned.
		return ExecutorServiceUtils
				.invoke(new RefEntityRefCheckTask(
						new ArrayList<RefEntity>(((GOTManager) ObjectContainer
								.getInstance(GOTManager.class))
								.getRefEntities())));
	}

	/**
	 * 基础类型统一检测
	 * 
	 * @param node
	 *            引用方节点
	 * @param property
	 *            引用属性
	 * @param referenceNode
	 *            被引用节点
	 * @return 基础类型一致即为null
	 */
	private NodeReferenceResult nodeReferenceUniformityCheck(Node node,
			Property property, Node referenceNode) {
		NodeReferenceResult result = null;
		// 对比node和referenceNode，返回1表示类型不一致，返回2表示属性值不一致，返回3表示字符串长度不一致，返回4表示小数位数不一致
		Attribute refEntityId = property.getAttribute("refentityid");
		Attribute refEntityInnerId = property.getAttribute("refinnerid");
		// Only a reference carrying refentityid without refinnerid counts as a plain entity
		// reference, and it may report all four codes. Any other attribute combination takes the
		// inner-node branch. A code with no matching branch leaves the result null.
		if (refEntityId != null && refEntityInnerId == null) {
			int type = hasReferenceCorrect(node, property, referenceNode);
			if (type == 1) {
				result = new NodeReferenceResult(node.getId(),
						property.getName(),
						ResultType.ReferenceEntityTypeMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			} else if (type == 2) {
				result = new NodeReferenceResult(node.getId(),
						property.getName(), ResultType.PropertyValueMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			}else if (type == 3){
				result = new NodeReferenceResult(node.getId(),
						property.getName(), ResultType.StringSizeMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			}
			else if (type == 4){
				result = new NodeReferenceResult(node.getId(),
						property.getName(), ResultType.NumOfDecimalsMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			}
		} else {
			// In this branch only codes 1 and 2 produce a result. For instance, a property with
			// both refentityid and refinnerid that gets code 3 returns null.
			int type = hasReferenceCorrect(node, property, referenceNode);
			// type为 1 表示的是refinner的类型不匹配
			if (type == 1) {
				result = new NodeReferenceResult(node.getId(),
						property.getName(),
						ResultType.ReferenceEntityInnerNodeTypeMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
				result.setReferenceEntityInnerId(refEntityInnerId.getValue());
			}
			// type为2 表示的refinner属性不匹配
			else if (type == 2) {
				result = new NodeReferenceResult(node.getId(),
						property.getName(), ResultType.PropertyValueMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
				result.setReferenceEntityInnerId(refEntityInnerId.getValue());
			}
		}
		return result;
	}

	private ReferenceUniformityResult getReferenceUniformityResult(
			String entityId, List<ReferenceUniformityResult> results) {
		ReferenceUniformityResult result = null;
		for (ReferenceUniformityResult referenceUniformityResult : results) {
			// There is no break, so when several groups share the id the last one wins. entityId
			// must be non-null because equals is called on it.
			if (entityId.equals(referenceUniformityResult.getEntityId()))
				result = referenceUniformityResult;
		}
		// The first sighting of an id appends a new group, so this call can change the caller's
		// list.
		if (result == null) {
			result = new ReferenceUniformityResult(entityId);
			results.add(result);
		}
		return result;
	}

	/**
	 * 分析节点元素
	 */
	private Node parser(Element element) {
		Node node = new Node();
		node.setNodeType(element.getName());
		node.setIdentifier(computeIdentifier(element));
		node.setAttributes(parserAttribute(element.attributes()));
		// Only a direct Properties child is read. Without one, setPropertys is never called and
		// the node keeps whatever Node starts with.
		Element properties_element = element.element("Properties");
		if (properties_element != null)
			node.setPropertys(parserPropertys(properties_element));
		return node;
	}

	/**
	 * 分析标签的属性
	 */
	private List<Attribute> parserAttribute(List<?> attributes) {
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for (int i = 0; i < attributes.size(); i++) {
			Object obj = attributes.get(i);
			// dom4j returns an untyped list here. Anything that is not a dom4j Attribute is
			// dropped, and document order is kept.
			if (obj instanceof org.dom4j.Attribute) {
				org.dom4j.Attribute attribute_element = (org.dom4j.Attribute) obj;
				attributeList.add(new Attribute(attribute_element.getName(),
						attribute_element.getValue()));
			}
		}
		return attributeList;
	}

	/**
	 * 分析标签的属性包含的属性元素数据块
	 * 
	 * @param properties
	 *            Properties元素
	 */
	private List<Property> parserPropertys(Element properties) {
		List<Property> propertys = new ArrayList<Property>();
		// Only direct Property children count, and elementTextTrim yields null for a missing Name
		// or Value child.
		List<Element> propertyElements = properties.elements("Property");
		for (Element property_element : propertyElements) {
			propertys.add(new Property(
					property_element.elementTextTrim("Name"),
					property_element.elementTextTrim("Value"),
					parserAttribute(property_element.attributes())));
		}
		return propertys;
	}

	/**
	 * 计算 节点的 标识符（标识符＝元素名称＋可能出现的属性） 判断当前节点唯一的 所使用的标识
	 */
	private String computeIdentifier(Element element) {
		String identifier = element.getName();
		// Example: an element Entity with id E1 and type T gives Entity_E1_T. Without an id it
		// gives Entity_T, and with neither attribute it gives just Entity.
		if (!StringUtils.isEmpty(element.attributeValue("id")))
			identifier += "_" + element.attributeValue("id");

		if (!StringUtils.isEmpty(element.attributeValue("type")))
			identifier += "_" + element.attributeValue("type");
		return identifier;
	}

	public static void checkAll() {
	}
}
