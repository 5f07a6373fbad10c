package dravedor.designer.reference;

import static org.junit.Assert.assertEquals;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.SampleDravedorDir;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 引用一致性检测报告窗体字段所引用的表字段名称不符
 */
public class RefEntityReferenceUniformityHelpTest {
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = SampleDravedorDir.create();
		// 样例窗体的数据源字段3引用表Customer的字段Name（内部节点4），其值却是表中没有的字段名
		File form = new File(SampleDravedorDir.sysLayer(dir), "model/got/forms/Customer.xml");
		FileUtils.writeStringToFile(form, SampleDravedorDir.read(form).replace(
				"refinnerid=\"4\"><Name>Field</Name><Value>Name</Value>", "refinnerid=\"4\"><Name>Field</Name><Value>NoSuchField</Value>"),
				"UTF-8");
		DesignerServer.start(dir);
	}

	@AfterClass
	public static void clean() {
		SampleDravedorDir.deleteQuietly(dir);
	}

	@Test
	public void reportsAFormFieldNamingAMissingTableField() {
		// 窗体40000001中：节点3的属性Field与表30000001的内部节点4的名称不符
		assertEquals("[40000001[PropertyValueMismatching[node=3, property=Field, ref=30000001/4]]]",
				RefEntityReferenceUniformityHelp.getInstance().referenceUniformityCheck().toString());
	}
}
