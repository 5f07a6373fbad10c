/*
 * Checks HQL error markers from end to end. Each check call writes a class into the imported layer
 * project, finds its one HQL node, runs HQLStatement.syntaxCheck and reads the markers back from
 * the file. Runtime start, object registration and project import run once for all tests. All
 * classes go into one shared package, so each check uses its own class name.
 */
package dravedor.gdt.hql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dravedor.gdt.EclipseRuntime;
import dravedor.gdt.core.GDTManager;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.Dravedor;

import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.ASTNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HQL检查（HqlCheckAction、DravedorBuilder的做法）——在Java源码中找出HQL字符串节点，以HQLStatement检查，
 * 错误作为标记Dravedor.HQL_MARKER_ID写在源文件上。工启根目录为样例（sys层的Customer表），源文件建在工作空间的层源码工程LayerProject中
 */
public class HQLStatementTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The package in the layer_ent source folder that every check writes into.
	 */
	private static IPackageFragment classes;

	@BeforeClass
	public static void startEclipse() throws Exception {
		// sampleDravedorDir returns folder.getRoot(), so the import below uses the same root.
		EclipseRuntime.start(EclipseRuntime.sampleDravedorDir(folder.getRoot()));
		GDTManager.registerObjects();
		IJavaProject project = EclipseRuntime.importLayerProject(folder.getRoot());
		// Created with force=true inside the layer_ent source folder of the imported project.
		classes = project.findPackageFragmentRoot(project.getPath().append("layer_ent")).createPackageFragment(
				"dravedor.erp.layers.ent.classes", true, null);
	}

	@AfterClass
	public static void stopEclipse() throws Exception {
		EclipseRuntime.stop();
	}

	@Test
	public void wrongTableAndWrongFieldAreMarkedWhereTheyStand() throws Exception {
		// 表不存在：标记落在拼接的第一个字面量中的表名及别名上
		IMarker[] markers = check("WrongTableQuery", "\"from WrongTable c \" + \"where c.RecId = 1\"");
		// Several markers may appear. The last one with the missing-table message is kept.
		IMarker table = null;
		for (IMarker marker : markers) {
			if (marker.getAttribute(IMarker.MESSAGE, "").contains("WrongTable表不存在")) {
				table = marker;
			}
		}
		assertNotNull(messages(markers), table);
		// The expected span "WrongTable c" lies inside the first literal. So marker offsets are
		// positions in the Java source, not in the joined HQL.
		assertEquals(messages(markers), "WrongTable c", markedText(table));

		// update中set的字段不存在（表与where的字段都对）：只有这一个标记，落在第二个字面量中的c.Wrong上
		markers = check("WrongFieldUpdate", "\"update Customer c \" + \"set c.Wrong = 'x' where c.RecId = 1\"");
		// Exactly one marker: the correct table and the correct where field add none.
		assertEquals(messages(markers), 1, markers.length);
		assertTrue(messages(markers), markers[0].getAttribute(IMarker.MESSAGE, "").contains("Wrong不存在"));
		assertEquals(messages(markers), "c.Wrong", markedText(markers[0]));
	}

	@Test
	public void correctUpdateLeavesNoMarker() throws Exception {
		IMarker[] markers = check("CorrectUpdate", "\"update Customer c set c.Name = 'x' where c.RecId = 1\"");
		assertEquals(messages(markers), 0, markers.length);
	}

	/**
	 * 在层源码工程中建一个以HQL调用DravedorSession.getQuery的类，像HqlCheckAction那样检查其中的HQL
	 * 
	 * @param hql
	 *            Java源码中的HQL表达式（字符串字面量或其拼接）
	 * @return 源文件上的HQL标记
	 */
	private static IMarker[] check(String className, String hql) throws Exception {
		String source = String.format("package dravedor.erp.layers.ent.classes;\n\nimport dravedor.erp.framework.data.DravedorSession;\n\n"
				+ "public class %s {\n\tpublic void run(DravedorSession session) {\n\t\tsession.getQuery(%s).executeUpdate();\n\t}\n}\n",
				className, hql);
		// force=true replaces an existing unit with the same name.
		ICompilationUnit unit = classes.createCompilationUnit(className + ".java", source, true, null);
		List<ASTNode> nodes = ASTHelper.findCheckHqlNode(unit);
		// Exactly one checked call site is expected: the getQuery call.
		assertEquals(1, nodes.size());
		// Resolves the call to its HQL expression node, which may be a concatenation of literals.
		ASTNode node = ASTHelper.findHqlNode(nodes.get(0));
		assertNotNull(node);
		new HQLStatement(unit, node).syntaxCheck();
		// DEPTH_ZERO takes markers on the file only. true includes marker subtypes.
		return unit.getResource().findMarkers(Dravedor.HQL_MARKER_ID, true, IResource.DEPTH_ZERO);
	}

	private static String markedText(IMarker marker) throws Exception {
		String source = ((ICompilationUnit) JavaCore.create(marker.getResource())).getSource();
		// CHAR_START and CHAR_END are offsets into the unit's source. Missing offsets default to 0
		// and give an empty string.
		return source.substring(marker.getAttribute(IMarker.CHAR_START, 0), marker.getAttribute(IMarker.CHAR_END, 0));
	}

	private static String messages(IMarker[] markers) throws Exception {
		StringBuilder messages = new StringBuilder();
		for (IMarker marker : markers) {
			// Formats each marker as message [start,end) for assertion messages. A missing offset
			// shows as -1.
			messages.append(marker.getAttribute(IMarker.MESSAGE, "")).append(" [").append(marker.getAttribute(IMarker.CHAR_START, -1))
					.append(",").append(marker.getAttribute(IMarker.CHAR_END, -1)).append(")；");
		}
		return messages.toString();
	}
}
