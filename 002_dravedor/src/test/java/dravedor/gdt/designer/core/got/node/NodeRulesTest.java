package dravedor.gdt.designer.core.got.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.gdt.designer.core.got.node.table.Table;
import dravedor.gdt.designer.core.got.node.table.TableIndex;

import info.dravedor.got.GotTestSupport;

import java.io.File;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * T9：GOT树节点的规则
 */
public class NodeRulesTest {

	private static File idsFile;

	@BeforeClass
	public static void loadGot() throws Exception {
		File dravedorDir = GotTestSupport.newDravedorDir("t9");
		GotTestSupport.startPlugin(dravedorDir);
		GotTestSupport.closeMessages();
		GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");
		idsFile = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/sys/model/got/Ids.xml");
	}

	/**
	 * 新建的表带系统字段RecId、RecVersion，系统索引RecIdIdx及AutoLookup组的RecId项，内部编号从系统保留号之后开始
	 */
	@Test
	public void newTableGetsSystemFields() throws Exception {
		String nextId = nextTableId();
		NodeGOT node = NodeGOT.createEntity("Table", null);
		Element table = node.xml;

		assertTrue(node instanceof Table);
		assertEquals(nextId, table.attributeValue("id"));
		assertEquals(Long.parseLong(nextId) + 1, Long.parseLong(nextTableId()));
		assertEquals("sys", table.attributeValue("createdLayer"));
		assertEquals("RecId", field(table, "1").attributeValue("name"));
		assertEquals("RecVersion", field(table, "2").attributeValue("name"));
		assertEquals("sys", field(table, "1").attributeValue("createdLayer"));
		Element index = (Element) table.selectSingleNode("TableIndexes/TableIndex[@name='RecIdIdx']");
		assertEquals("1", index.selectSingleNode("TableIndexItem/Properties/Property[Name='Field']/@innerid").getText());
		assertNotNull(table.selectSingleNode("TableFieldGroups/TableFieldGroup[@name='AutoLookup']/TableFieldGroupItem[@name='RecId']"));
		assertEquals("26", table.selectSingleNode("TableFieldGroups/TableFieldGroup[1]/@id").getText());
		assertEquals("29", table.attributeValue("nextInnerId"));
		assertEquals("0", table.attributeValue("saved"));
	}

	/**
	 * 索引名称为关键字时被拒绝，名称不变
	 */
	@Test
	public void keywordIndexNameIsRefused() {
		NodeGOT index = NodeFactory.getNode((Element) NodeGOT.createEntity("Table", null).xml.selectSingleNode("TableIndexes/TableIndex"));
		assertTrue(index instanceof TableIndex);
		try {
			index.rename("Primary");
			fail("关键字Primary不应能作为索引名称");
		} catch (NodeNameInvalidException e) {
			assertEquals("RecIdIdx", index.xml.attributeValue("name"));
		}
		index.rename("RecIdPrimaryIdx");
		assertEquals("RecIdPrimaryIdx", index.xml.attributeValue("name"));
	}

	/**
	 * 把字段拖到索引上新建的索引项按字段命名，Field属性指向该字段
	 */
	@Test
	public void fieldDraggedOntoIndexNamesTheItem() {
		Element table = NodeGOT.createEntity("Table", null).xml;
		NodeGOT index = NodeFactory.getNode((Element) table.selectSingleNode("TableIndexes/TableIndex"));
		NodeGOT item = index.getAccpDragNewNode(field(table, "2"));

		assertEquals("RecVersion", item.xml.attributeValue("name"));
		assertEquals("2", item.xml.selectSingleNode("Properties/Property[Name='Field']/@innerid").getText());
		assertEquals("29", item.xml.attributeValue("id"));
	}

	private static String nextTableId() throws Exception {
		return new SAXReader().read(idsFile).getRootElement().selectSingleNode("Id[@type='Table']/@next").getText();
	}

	private static Element field(Element table, String id) {
		return (Element) table.selectSingleNode(String.format("TableFields/TableField[@id='%s']", id));
	}
}
