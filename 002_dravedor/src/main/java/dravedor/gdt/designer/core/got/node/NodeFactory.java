/*
 * Chooses the behaviour class for a GOT XML element. Four element names get dedicated subclasses.
 * Otherwise a version attribute marks an entity, an id attribute an inner node, and anything else
 * becomes a plain NodeGOT. The chosen node is then bound to the element and to its resolver node.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.gdt.designer.core.got.node.form.FormDataSourceField;
import dravedor.gdt.designer.core.got.node.table.Table;
import dravedor.gdt.designer.core.got.node.table.TableIndex;
import dravedor.gdt.designer.core.got.node.table.TableRelation;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;

import org.dom4j.Element;

/**
 * 按GOT节点的XML取节点行为：有专门规则的节点用其子类，其它实体用Entity，其它带id的内部节点用Inner，分组节点用NodeGOT
 */
public class NodeFactory {

	public static NodeGOT getNode(Element xml) {
		NodeGOT node;
		switch (xml.getName()) {
		case "Table":
			node = new Table();
			break;
		case "TableIndex":
			node = new TableIndex();
			break;
		case "TableRelation":
			node = new TableRelation();
			break;
		case "FormDataSourceField":
			node = new FormDataSourceField();
			break;
		default:
			// version is tested before id, so an element carrying both becomes an Entity.
			if (xml.attribute("version") != null) {
				node = new Entity();
			} else if (xml.attribute("id") != null) {
				node = new Inner();
			} else {
				node = new NodeGOT();
			}
		}
		node.xml = xml;
		node.rNode = ResolverNodeFactory.getRNodeByItem(xml);
		return node;
	}
}
