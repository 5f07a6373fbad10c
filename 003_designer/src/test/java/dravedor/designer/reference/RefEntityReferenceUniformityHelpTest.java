/*
 * Checks the reference uniformity report against a sample directory whose Customer form is edited
 * before the designer server starts. Two references keep valid inner ids but get wrong field
 * names, and a third points at an inner id the table lacks. The single test expects only the two
 * name mismatches, compared as the exact toString of the result.
 */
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
 * 引用一致性检测报告窗体字段所引用的表字段名称不符；引用了表中不存在的内部节点的窗体项不影响其余结果
 */
public class RefEntityReferenceUniformityHelpTest {
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = SampleDravedorDir.create();
		// 样例窗体的数据源字段3引用表Customer的字段Name（内部节点4），其值却是表中没有的字段名；
		// 表格项12引用字段CreditLimit（内部节点6），其值同样不符；表格项13引用的内部节点99在表中不存在
		File form = new File(SampleDravedorDir.sysLayer(dir), "model/got/forms/Customer.xml");
		// The edits must be written before DesignerServer.start so that the loaded GOT model
		// already contains them. Each replace matches the exact serialized text, so if the sample
		// form's formatting differs, that edit has no effect.
		FileUtils.writeStringToFile(form, SampleDravedorDir.read(form)
				.replace("refinnerid=\"4\"><Name>Field</Name><Value>Name</Value>", "refinnerid=\"4\"><Name>Field</Name><Value>NoSuchField</Value>")
				.replace("refinnerid=\"6\"><Name>Extends</Name><Value>CreditLimit</Value>", "refinnerid=\"6\"><Name>Extends</Name><Value>NoSuchLimit</Value>")
				.replace("refinnerid=\"7\"><Name>Extends</Name>", "refinnerid=\"99\"><Name>Extends</Name>"), "UTF-8");
		DesignerServer.start(dir);
	}

	@AfterClass
	public static void clean() {
		SampleDravedorDir.deleteQuietly(dir);
	}

	@Test
	public void reportsFormFieldsNamingMissingTableFieldsPastADanglingInnerReference() {
		// 窗体40000001中：节点3的属性Field与表30000001的内部节点4的名称不符，节点12的属性Extends与内部节点6不符；
		// 悬空引用（表格项13）不在结果中，它由GOT加载的错误列表报告
		assertEquals("[40000001[PropertyValueMismatching[node=3, property=Field, ref=30000001/4], "
				+ "PropertyValueMismatching[node=12, property=Extends, ref=30000001/6]]]",
				RefEntityReferenceUniformityHelp.getInstance().referenceUniformityCheck().toString());
	}
}
