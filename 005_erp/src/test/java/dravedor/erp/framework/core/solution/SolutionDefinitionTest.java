/*
 * Checks that merging a plugin's Form into a solution Form places each element found only in the
 * plugin right after its preceding sibling from the plugin. This is tested both for data sources
 * and for form items nested inside a group.
 */
package dravedor.erp.framework.core.solution;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * 方案插件的增量合并：插件新增的Form数据源、窗体项插在方案Form中它在插件里的前一个兄弟之后
 */
public class SolutionDefinitionTest {
	private static Element form(String... dataSources) throws Exception {
		StringBuilder xml = new StringBuilder("<Form><FormDataSources>");
		for (String dataSource : dataSources) {
			// Names starting with P get the plg layer and the others get app, marking which
			// elements only the plugin has.
			String layer = dataSource.startsWith("P") ? "plg" : "app";
			xml.append(String.format("<FormDataSource id=\"%s\" name=\"%s\" createdLayer=\"%s\" modifiedLayer=\"%s\"/>", dataSource,
					dataSource, layer, layer));
		}
		return DocumentHelper.parseText(xml.append("</FormDataSources><FormDesign/></Form>").toString()).getRootElement();
	}

	@Test
	public void pluginDataSourceGoesRightAfterItsPredecessor() throws Exception {
		Element solution = form("A", "B");

		// The merge changes solution in place; P1 must follow A and P2 must follow B, as they do
		// in the plugin.
		new SolutionDefinition().mergeIncrementFormEntity(null, solution, form("A", "P1", "B", "P2"));

		List<String> names = new ArrayList<>();
		for (Object dataSource : solution.selectNodes("./FormDataSources/FormDataSource")) {
			names.add(((Element) dataSource).attributeValue("name"));
		}
		assertEquals(List.of("A", "P1", "B", "P2"), names);
	}

	private static String item(String name, String children) {
		String layer = name.startsWith("P") ? "plg" : "app";
		return String.format("<FormItem id=\"%s\" name=\"%s\" createdLayer=\"%s\" modifiedLayer=\"%s\">%s</FormItem>", name, name,
				layer, layer, children);
	}

	@Test
	public void pluginFormItemGoesRightAfterItsPredecessor() throws Exception {
		String group = "<Properties/>" + item("X", "");
		Element solution = DocumentHelper.parseText("<Form><FormDataSources/><FormDesign>" + item("A", "") + item("G", group)
				+ "</FormDesign></Form>").getRootElement();
		// The plugin repeats A and G, adds P1 and P2 at the top level, and adds P3 inside G after
		// its existing child X.
		Element plugin = DocumentHelper.parseText("<Form><FormDataSources/><FormDesign>" + item("A", "") + item("P1", "")
				+ item("G", group + item("P3", "")) + item("P2", "") + "</FormDesign></Form>").getRootElement();

		new SolutionDefinition().mergeIncrementFormEntity(null, solution, plugin);

		List<String> names = new ArrayList<>();
		for (Object formItem : solution.selectNodes("./FormDesign//FormItem")) {
			names.add(((Element) formItem).attributeValue("name"));
		}
		assertEquals(List.of("A", "P1", "G", "X", "P3", "P2"), names);
		// Inserting into G must keep G's non-item Properties element as its first child.
		assertEquals("Properties", solution.selectSingleNode("./FormDesign/FormItem[@name='G']/*[1]").getName());
	}
}
