package dravedor.gdt.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.designer.core.solution.SolutionSerializerImpl;
import dravedor.designer.core.solution.SolutionSourcePacker;
import dravedor.designer.core.solution.SolutionSourcePackerImpl;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 方案打成GPK包（PackSolutionGPKAction确定时的工作）：ApplicationSerializerImpl经设计器的方案序列化打出.app包，
 * 连同前端页面和应用描述打成&lt;工启根目录&gt;/BakProject/&lt;方案名&gt;.gpk。
 * 工启根目录为样例Web应用（005）的副本加上src/test/resources/gdtsample中的样例方案gdtsol；
 * 对象登记同GDTManager（其工启根目录取自Eclipse安装目录，这里由g3.dir给出）
 */
public class ApplicationSerializerImplTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File dravedorDir;

	@BeforeClass
	public static void registerObjects() throws Exception {
		dravedorDir = folder.getRoot();
		FileUtils.copyDirectory(new File("../005_erp/src/main/webapp"), new File(dravedorDir, "Project/Server/DravedorERP"));
		FileUtils.copyDirectory(new File(ApplicationSerializerImplTest.class.getResource("/gdtsample").toURI()), dravedorDir);
		File tempDir = new File(dravedorDir, "Eclipse/temp/JDT");
		tempDir.mkdirs();
		FileUtils.setTempDirectory(tempDir);
		System.setProperty("g3.dir", dravedorDir.getAbsolutePath());
		FrameworkManager.registerObjects();
		ObjectContainer.registerInstance(SolutionSerializer.class, new SolutionSerializerImpl());
		ObjectContainer.registerInstance(SolutionSourcePacker.class, new SolutionSourcePackerImpl());
	}

	@Test
	public void packsSolutionAsGpk() throws Exception {
		File gpk = new ApplicationSerializerImpl().packApplication("gdtsol", "1.0.1");

		assertEquals(new File(dravedorDir, "BakProject/gdtsol.gpk"), gpk);
		try (ZipFile zip = new ZipFile(gpk)) {
			Element application = FileUtils.parseStringToDocument(read(zip, "Application.xml")).getRootElement();
			assertEquals("gdtsol", application.elementText("id"));
			assertEquals("1.0.1", application.elementText("version"));

			byte[] solutionPackage = zip.getInputStream(zip.getEntry("gdtsol.app")).readAllBytes();
			assertEquals("1.0.1", FileUtils.parseStringToDocument(read(solutionPackage, "Application.xml")).getRootElement().elementText("version"));
			assertNotNull(read(solutionPackage, "model/got/datadictionary/enums/gdtsol.Level.xml"));

			assertEquals("打包样例方案", read(zip.getInputStream(zip.getEntry("webpage.zip")).readAllBytes(), "page/index.html")
					.replaceAll("(?s).*<body>(.*)</body>.*", "$1"));
		}
	}

	@Test
	public void repackingReplacesThePackage() throws Exception {
		ApplicationSerializerImpl serializer = new ApplicationSerializerImpl();
		serializer.packApplication("gdtsol", "1.0.2");
		File gpk = serializer.packApplication("gdtsol", "1.0.3");

		try (ZipFile zip = new ZipFile(gpk)) {
			assertEquals("1.0.3", FileUtils.parseStringToDocument(read(zip, "Application.xml")).getRootElement().elementText("version"));
		}
	}

	private static String read(ZipFile zip, String name) throws IOException {
		return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * @return 包中条目的文本，没有该条目时返回null
	 */
	private static String read(byte[] zip, String name) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (entry.getName().equals(name)) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}
}
