/*
 * Checks the layer-chain upgrade against a copied sample web application. Setup gives the ent
 * layer its own copy of the sys Customer table with an extra ent-created field, EntRegion, then
 * starts the plugin and loads sys. Each test builds an upgrade zip in which Customer gains a field
 * with inner id 11 and feeds it to LayerUpgradeService.initGOTModel. The per-entity analysis
 * results are merged into one GOT-shaped tree, and that tree is passed to modifys. A new field
 * named Email must be classed Must and appear in ent's copy. A new field named EntRegion must give
 * exactly one Cannot and make modifys throw.
 */
package dravedor.gdt.designer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.tools.io.FileIOXML;

import info.dravedor.got.GotTestSupport;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 层链升级。升级包中sys层的Customer表新增了字段：差异按Must/Cannot/Notify列出，没有Cannot时应用到各层的GOT XML；
 * 新字段与上层自建的字段重名时为Cannot，升级被拒绝
 */
public class LayerUpgradeServiceTest {
	/**
	 * Set once in startDesigner and read by every helper; it points at the layers of this class's
	 * private copy of the web app.
	 */
	private static File layersDir;

	@BeforeClass
	public static void startDesigner() throws Exception {
		// Each class run gets a fresh copied directory, so edits here never touch the sample or
		// another run.
		File dravedorDir = GotTestSupport.newDravedorDir("upgrade");
		layersDir = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers");
		// ent层定制了sys层的Customer表：自建字段EntRegion
		Document customer = FileIOXML.loadDocument(customerFile("sys").getAbsolutePath());
		// The table's modifiedLayer becomes ent, and a field with inner id 10001 is added. That id
		// differs from the 11 the upgrade adds, so the Cannot case in the second test arises from
		// the name alone.
		Element table = customer.getRootElement();
		table.addAttribute("modifiedLayer", "ent");
		table.element("TableFields").add(field("10001", "EntRegion", "ent"));
		// Saved under the ent layer's path; the sys copy of Customer.xml keeps its original
		// fields.
		FileIOXML.saveDocument(customerFile("ent").getAbsolutePath(), customer);

		// Message and error-list handlers are registered after the framework starts but before the
		// main view and GOT load, so dialogs raised while loading are caught and closed.
		GotTestSupport.startPlugin(dravedorDir);
		GotTestSupport.closeMessages();
		GotTestSupport.handle("错误列表", Shell::close);
		GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");
	}

	@Test
	public void newTableFieldIsListedAndAppliedToEachLayer() throws Exception {
		LayerUpgradeService service = new LayerUpgradeService();
		// The upgrade adds a String field named Email; the other three arguments are given as
		// empty lists.
		service.initGOTModel(upgradeZip("Email"), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		Element result = analysis(service);

		// Id 30000001 is the Customer table; the analysis tree files it under
		// DataDictionary/Tables.
		Element customer = (Element) result.selectSingleNode("DataDictionary/Tables/Table[@id='30000001']");
		assertNotNull(result.asXML(), customer);
		// innerId 11 is the id that upgradeZip gives the added field.
		Element added = (Element) customer.selectSingleNode("Item[@modifyType='InnerNode_Add' and @innerId='11']");
		assertNotNull(customer.asXML(), added);
		assertEquals("Must", added.attributeValue("modifyLevel"));
		// No Cannot anywhere is the condition under which modifys may apply the upgrade.
		assertTrue(result.selectNodes("//Item[@modifyLevel='Cannot']").isEmpty());

		Recorder recorder = new Recorder();
		// Failures while applying arrive through Recorder.done. They are rethrown with the cause
		// attached so the original stack trace shows in the test report.
		service.modifys(result, recorder);
		if (recorder.error != null) {
			throw new AssertionError("升级错误", recorder.error);
		}
		// sys层换成升级包中的层，ent层的定制保留并加入新字段
		assertTrue(new File(layersDir, "sys/model/sys.got").isFile());
		// Ent's copy must hold the new field, marked as created by sys, next to its own EntRegion
		// field.
		Document ent = FileIOXML.loadDocument(customerFile("ent").getAbsolutePath());
		assertEquals("sys", ((Element) ent.selectSingleNode("//TableField[@name='Email']")).attributeValue("createdLayer"));
		assertNotNull(ent.selectSingleNode("//TableField[@name='EntRegion']"));
	}

	@Test
	public void fieldNamedLikeUpperLayerFieldCannotBeUpgraded() throws Exception {
		LayerUpgradeService service = new LayerUpgradeService();
		// The new field has the same name as the field ent created in setup.
		service.initGOTModel(upgradeZip("EntRegion"), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		Element result = analysis(service);

		// Exactly one Cannot must appear, and it must sit under the Customer table.
		List<?> cannot = result.selectNodes("//Table[@id='30000001']/Item[@modifyLevel='Cannot']");
		assertEquals(result.asXML(), 1, cannot.size());
		try {
			// With a Cannot present, modifys is expected to throw a RuntimeException with the
			// message checked below instead of reporting through the recorder.
			service.modifys(result, new Recorder());
			fail("存在Cannot时不应升级");
		} catch (RuntimeException e) {
			assertEquals("存在不能升级的修改，无法升级", e.getMessage());
		}
		// After the refused upgrade, ent's Customer.xml must contain no EntRegion field marked as
		// created by sys.
		assertNull(FileIOXML.loadDocument(customerFile("ent").getAbsolutePath()).selectSingleNode("//TableField[@createdLayer='sys' and @name='EntRegion']"));
	}

	/**
	 * 按层链升级界面的方式汇总各实体的分析结果
	 */
	private static Element analysis(LayerUpgradeService service) throws Exception {
		// The empty skeleton has one group element per entity kind. A result named Class goes to
		// Classes, and any other name gets an s appended, so Table becomes Tables, which the .//
		// search finds under DataDictionary.
		Element got = DocumentHelper.parseText("<GOT><DataDictionary><Enums/><DataTypes/><Tables/></DataDictionary><Menus/><MenuItems/><Forms/><Reports/><Classes/></GOT>")
				.getRootElement();
		Recorder recorder = new Recorder() {
			// synchronized keeps additions to the shared tree from interleaving if results are
			// reported from several threads.
			@Override
			public synchronized void reportResult(Element entityResult) {
				String group = entityResult.getName().equals("Class") ? "Classes" : entityResult.getName() + "s";
				Element parent = (Element) got.selectSingleNode(".//" + group);
				// When an entity with this id was already reported, its items are appended to the
				// first copy, so the tree holds one element per entity.
				Element entity = (Element) parent.selectSingleNode(String.format("*[@id='%s']", entityResult.attributeValue("id")));
				if (entity == null) {
					// Cloned because a dom4j element that already has a parent cannot be added to
					// another one.
					parent.add((Element) entityResult.clone());
				} else {
					for (Object item : entityResult.elements()) {
						entity.add((Element) ((Element) item).clone());
					}
				}
			}
		};
		// Errors from the analysis are passed to done rather than thrown, so the recorder is
		// checked once analysis returns.
		service.analysis(recorder);
		if (recorder.error != null) {
			throw new AssertionError("分析错误", recorder.error);
		}
		return got;
	}

	/**
	 * @return 升级包：示例的sys层打成sys.lyr（Layer.xml、binary、model/sys.got：Layer.xml与got目录，Customer表新增字段），再打成zip
	 */
	private static File upgradeZip(String newField) throws Exception {
		// The work folder is created in the web app root, two levels above layers, and named with
		// nanoTime so each call gets its own folder.
		File work = new File(layersDir.getParentFile().getParentFile(), "upgrade-" + System.nanoTime());
		File model = new File(work, "model");
		// The model is copied from the untouched sample, not from this run's layers, so ent's
		// customisation never enters the package.
		FileUtils.copyDirectory(new File(GotTestSupport.sampleWebapp(), "WEB-INF/layers/sys/model"), model);
		File customer = new File(model, "got/datadictionary/tables/Customer.xml");
		Document document = FileIOXML.loadDocument(customer.getAbsolutePath());
		// The new field takes inner id 11, and nextInnerId is set one higher to 12.
		document.getRootElement().element("TableFields").add(field("11", newField, "sys"));
		document.getRootElement().addAttribute("nextInnerId", "12");
		FileIOXML.saveDocument(customer.getAbsolutePath(), document);
		File layerXml = new File(GotTestSupport.sampleWebapp(), "WEB-INF/layers/sys/Layer.xml");
		File sys = new File(work, "sys");
		// Creating binary/classes makes sys list a binary folder beside Layer.xml and model.
		new File(sys, "binary/classes").mkdirs();
		FileUtils.copyFileToDirectory(layerXml, sys);
		// sys.got is itself a zip of Layer.xml and the got folder. It must be written before
		// sys.listFiles() so it is packed into sys.lyr.
		ZipUtil.zipFiles(new File(sys, "model/sys.got"), "", layerXml, new File(model, "got"));
		File lyr = new File(work, "sys.lyr");
		ZipUtil.zipFiles(lyr, "", sys.listFiles());
		File zip = new File(work, "upgrade.zip");
		// The outer zip holds only sys.lyr.
		ZipUtil.zipFiles(zip, "", lyr);
		return zip;
	}

	/**
	 * Builds a String TableField whose createdLayer and modifiedLayer are both the given layer,
	 * with Label equal to the name, StringSize 60 and an empty Extends.
	 */
	private static Element field(String id, String name, String layer) throws Exception {
		return DocumentHelper.parseText(String.format("<TableField id=\"%s\" name=\"%s\" type=\"String\" createdLayer=\"%s\" modifiedLayer=\"%s\">"
				+ "<Properties><Property refentityid=\"\"><Name>Extends</Name><Value/></Property><Property><Name>Label</Name><Value>%s</Value></Property>"
				+ "<Property><Name>StringSize</Name><Value>60</Value></Property></Properties></TableField>", id, name, layer, layer, name)).getRootElement();
	}

	private static File customerFile(String layer) {
		return new File(layersDir, layer + "/model/got/datadictionary/tables/Customer.xml");
	}

	/**
	 * The progress callbacks are ignored; only the error passed to done is kept.
	 */
	private static class Recorder implements ProgressMonitor {
		Throwable error;

		public void beginTask(int totalWork) {
		}

		public void worked(int work, String entityName) {
		}

		public void reportResult(Element result) {
		}

		public void done(Throwable error) {
			// Stays null when done receives null, which the callers read as success.
			this.error = error;
		}
	}
}
