/*
 * Checks how a plugin Form is merged into a solution Form. Data sources the plugin adds must be
 * inserted directly after the data source that comes before them in the plugin, not appended at
 * the end.
 */
package dravedor.erp.framework.core.solution;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * 方案插件的增量合并：插件新增的Form数据源插在方案Form中它在插件里的前一个数据源之后
 */
public class SolutionDefinitionTest {
	/**
	 * Builds a Form element with one FormDataSource per argument, using the argument as both id
	 * and name. Names starting with "P" are given the plg layer and all others the app layer, so
	 * "P1" and "P2" count as plugin additions. An empty FormDesign element follows the data
	 * sources.
	 */
	private static Element form(String... dataSources) throws Exception {
		StringBuilder xml = new StringBuilder("<Form><FormDataSources>");
		for (String dataSource : dataSources) {
			String layer = dataSource.startsWith("P") ? "plg" : "app";
			xml.append(String.format("<FormDataSource id=\"%s\" name=\"%s\" createdLayer=\"%s\" modifiedLayer=\"%s\"/>", dataSource,
					dataSource, layer, layer));
		}
		return DocumentHelper.parseText(xml.append("</FormDataSources><FormDesign/></Form>").toString()).getRootElement();
	}

	@Test
	public void pluginDataSourceGoesRightAfterItsPredecessor() throws Exception {
		Element solution = form("A", "B");

		// The plugin Form holds A, P1, B, P2. P1 follows A and P2 follows B, so the solution's A,
		// B must become A, P1, B, P2 rather than A, B, P1, P2.
		new SolutionDefinition().mergeIncrementFormEntity(null, solution, form("A", "P1", "B", "P2"));

		List<String> names = new ArrayList<>();
		// Reads the merged order back from the solution element itself, because the merge changes
		// it in place.
		for (Object dataSource : solution.selectNodes("./FormDataSources/FormDataSource")) {
			names.add(((Element) dataSource).attributeValue("name"));
		}
		assertEquals(List.of("A", "P1", "B", "P2"), names);
	}
}
