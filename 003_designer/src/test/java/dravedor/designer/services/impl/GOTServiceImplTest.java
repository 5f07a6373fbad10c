/*
 * Drives GOTService through the lifecycle of table entities in the sample directory: id
 * allocation, save, field rename, promotion to an upper layer, revert and delete. Each test first
 * sets the edit scope with editLayer, since the layer an entity is written to follows that scope.
 * Each test then checks the effects on disk (model XML, generated Java) and in the database. Every
 * test creates and deletes its own entities, so the table drops in setup and teardown only matter
 * after a run that failed midway.
 */
package dravedor.designer.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.SampleDravedorDir;
import dravedor.designer.core.TestEntities;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 通过GOTService保存、改名、删除、回退表实体
 */
public class GOTServiceImplTest {
	private static final String SAVED = "DsgSaved";
	private static final String RENAMED = "DsgRenamed";
	private static final String REVERTED = "DsgReverted";
	private static File dir;
	private static GOTService gotService;

	@BeforeClass
	public static void start() throws Exception {
		for (String table : new String[] { SAVED, RENAMED, REVERTED }) {
			SampleDravedorDir.dropTable(table);
		}
		dir = SampleDravedorDir.create();
		DesignerServer.start(dir);
		gotService = ObjectContainer.getInstance(GOTService.class);
	}

	@AfterClass
	public static void clean() throws Exception {
		for (String table : new String[] { SAVED, RENAMED, REVERTED }) {
			SampleDravedorDir.dropTable(table);
		}
		SampleDravedorDir.deleteQuietly(dir);
	}

	@Test
	public void savedTableIsWrittenCreatedAndGeneratedThenDeletedAndDropped() throws Exception {
		editLayer("sys");
		String id = gotService.getEntityId(EntityType.Table);
		// 编号取自sys层的Ids.xml，并在其中前移
		Element ids = DocumentHelper.parseText(SampleDravedorDir.read(new File(SampleDravedorDir.sysLayer(dir), "model/got/Ids.xml")))
				.getRootElement();
		// If getEntityId returned 30000100, Ids.xml must now read next=30000101.
		assertEquals(Long.toString(Long.parseLong(id) + 1), ((Element) ids.selectSingleNode("Id[@type='Table']")).attributeValue("next"));
		// 带默认值“当前日期时间”的字段：生成的代码调用框架的取值方法
		String stamp = TestEntities.field("7", "Stamp", "DateTime", "sys",
				"<Property><Name>Default</Name><Value>#dateTimeNow()</Value></Property>");
		// Adding Stamp as inner id 7 requires raising nextInnerId from 7 to 8. A successful save
		// returns entity XML, and assertSaved rejects a result starting with <Error>.
		assertSaved(gotService.saveEntity(TestEntities.table(id, SAVED, "sys").replace("nextInnerId=\"7\"", "nextInnerId=\"8\"")
				.replace("</TableFields>", stamp + "</TableFields>")));

		File xml = new File(SampleDravedorDir.sysLayer(dir), "model/got/datadictionary/tables/" + SAVED + ".xml");
		assertEquals(id, DocumentHelper.parseText(SampleDravedorDir.read(xml)).getRootElement().attributeValue("id"));
		// Stamp comes last because the appended field follows Amount in TableFields.
		assertEquals(Arrays.asList("RecId", "RecVersion", "Code", "Amount", "Stamp"), SampleDravedorDir.columns(SAVED));
		assertEquals(Arrays.asList("CodeIdx"), SampleDravedorDir.indexes(SAVED));
		File tables = new File(dir, "Project/Server/LayerProject/layer_sys/dravedor/erp/layers/sys/tables");
		File java = new File(tables, SAVED + ".java");
		File baseJava = new File(tables, "base/Base" + SAVED + ".java");
		// Both the layer class and its Base class are generated, so they are compiled together
		// against the test classpath; generated code that does not compile, such as the call made
		// for the #dateTimeNow() default, fails the test here.
		compile(java, baseJava);

		// Delete returns the string true and must remove the database table, the model XML, both
		// Java files and the entity itself.
		assertEquals("true", gotService.deleteEntity(gotService.getEntity(id)));
		assertFalse(SampleDravedorDir.tableExists(SAVED));
		assertFalse(xml.exists());
		assertFalse(java.exists());
		assertFalse(baseJava.exists());
		assertNull(gotService.getEntity(id));
	}

	@Test
	public void renamedFieldIsRenamedInTheFormThatRefersToIt() throws Exception {
		editLayer("sys");
		String tableId = gotService.getEntityId(EntityType.Table);
		assertSaved(gotService.saveEntity(TestEntities.table(tableId, RENAMED, "sys")));
		String formId = gotService.getEntityId(EntityType.Form);
		assertSaved(gotService.saveEntity(TestEntities.form(formId, "DsgForm", tableId, RENAMED)));

		Element table = DocumentHelper.parseText(gotService.getEntity(tableId)).getRootElement();
		((Element) table.selectSingleNode("TableFields/TableField[@id='3']")).addAttribute("name", "CodeNo");
		assertSaved(gotService.saveEntity(table.asXML()));

		Element form = DocumentHelper.parseText(gotService.getEntity(formId)).getRootElement();
		// The new name must reach the form both as loaded by the service and in its saved XML
		// file.
		assertEquals("CodeNo", form.selectSingleNode("//FormDataSourceField/Properties/Property[Name='Field']/Value").getText());
		assertEquals("CodeNo", form.selectSingleNode("//FormItem[@id='4']/Properties/Property[Name='Extends']/Value").getText());
		File formFile = new File(SampleDravedorDir.sysLayer(dir), "model/got/forms/DsgForm.xml");
		assertEquals("CodeNo", DocumentHelper.parseText(SampleDravedorDir.read(formFile)).getRootElement()
				.selectSingleNode("//FormDataSourceField/Properties/Property[Name='Field']/Value").getText());
		// The database column is renamed in place and keeps its position.
		assertEquals(Arrays.asList("RecId", "RecVersion", "CodeNo", "Amount"), SampleDravedorDir.columns(RENAMED));

		// The form is deleted before the table it references.
		assertEquals("true", gotService.deleteEntity(gotService.getEntity(formId)));
		assertEquals("true", gotService.deleteEntity(gotService.getEntity(tableId)));
		assertFalse(SampleDravedorDir.tableExists(RENAMED));
	}

	@Test
	public void revertedTableReturnsToItsLowerLayerVersion() throws Exception {
		editLayer("sys");
		String id = gotService.getEntityId(EntityType.Table);
		assertSaved(gotService.saveEntity(TestEntities.table(id, REVERTED, "sys")));

		// 提升到上层ent并新增字段Note
		editLayer("ent");
		Element table = DocumentHelper.parseText(gotService.getEntity(id)).getRootElement();
		// The ent-layer field uses inner id 10000, and nextInnerId is raised past it to 10001.
		table.element("TableFields").add(DocumentHelper.parseText(
				TestEntities.field("10000", "Note", "String", "ent", "<Property><Name>StringSize</Name><Value>30</Value></Property>"))
				.getRootElement());
		table.addAttribute("nextInnerId", "10001");
		// Promotion must write a copy into the ent layer's model directory, set modifiedLayer to
		// ent and add the Note column to the database table.
		assertSaved(gotService.promoteEntity(table.asXML()));
		File entXml = new File(dir, SampleDravedorDir.WEB_APP + "/WEB-INF/layers/ent/model/got/datadictionary/tables/" + REVERTED + ".xml");
		assertTrue(entXml.exists());
		assertEquals("ent", DocumentHelper.parseText(gotService.getEntity(id)).getRootElement().attributeValue("modifiedLayer"));
		assertTrue(SampleDravedorDir.columns(REVERTED).contains("Note"));

		// Revert returns entity XML and must restore the sys version, remove the ent copy and drop
		// the Note column.
		String result = gotService.revertEntity(gotService.getEntity(id));
		assertTrue(result, result.startsWith("<Table"));
		Element reverted = DocumentHelper.parseText(gotService.getEntity(id)).getRootElement();
		assertEquals("sys", reverted.attributeValue("modifiedLayer"));
		assertNull(reverted.selectSingleNode("TableFields/TableField[@name='Note']"));
		assertFalse(entXml.exists());
		assertEquals(Arrays.asList("RecId", "RecVersion", "Code", "Amount"), SampleDravedorDir.columns(REVERTED));

		// After the revert the entity is back in sys, and the edit scope returns there before it
		// is deleted.
		editLayer("sys");
		assertEquals("true", gotService.deleteEntity(gotService.getEntity(id)));
	}

	/**
	 * Switches the edit scope to the given layer for user admin.
	 */
	private static void editLayer(String layer) {
		ObjectContainer.getInstance(LayerService.class).switchEditScope(layer, null, null, "admin");
	}

	/**
	 * Accepts any result that starts like XML except an <Error> element.
	 */
	private static void assertSaved(String result) {
		assertTrue(result, result.startsWith("<"));
		assertFalse(result, result.startsWith("<Error>"));
	}

	/**
	 * Compiles into a throwaway directory with this JVM's own classpath. The arguments are -cp,
	 * the path, -d and the output directory, then each source, so the array is four longer than
	 * sources. JavaCompiler.run returns 0 only when compilation succeeds.
	 */
	private static void compile(File... sources) throws Exception {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		File out = Files.createTempDirectory("classes").toFile();
		String[] args = new String[sources.length + 4];
		args[0] = "-cp";
		args[1] = System.getProperty("java.class.path");
		args[2] = "-d";
		args[3] = out.getAbsolutePath();
		for (int i = 0; i < sources.length; i++) {
			args[i + 4] = sources[i].getAbsolutePath();
		}
		assertEquals("生成的Java源码编译失败", 0, compiler.run(null, null, null, args));
		SampleDravedorDir.deleteQuietly(out);
	}
}
