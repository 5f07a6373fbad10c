/*
 * Starts the runtime without the plugin activator, registers the framework objects for the sample
 * root and imports the layer project. Then it calls CodeOperationImpl directly instead of over
 * RMI. Both tests share one operation instance and one workspace.
 */
package dravedor.gdt.code;

import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.core.FrameworkManager;
import dravedor.gdt.EclipseRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 设计器经RMI调用的CodeOperationImpl在JDT的Java模型与AST上列出实体类的方法。工启根目录为样例（层链sys、ent），
 * 工作空间中的层源码工程LayerProject里sys层与ent层各有Customer表类，ent层的Customer覆盖sys层的delete()
 */
public class CodeOperationImplTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static CodeOperationImpl operation;

	@BeforeClass
	public static void startEclipse() throws Exception {
		File dravedorDir = EclipseRuntime.sampleDravedorDir(folder.getRoot());
		EclipseRuntime.start(dravedorDir);
		// g3.dir is set before registerObjects, which takes the root from it here.
		System.setProperty("g3.dir", dravedorDir.getAbsolutePath());
		FrameworkManager.registerObjects();
		// Imported after registration, so the Java model holds the layer sources that the method
		// lookups read.
		EclipseRuntime.importLayerProject(dravedorDir);
		operation = new CodeOperationImpl();
	}

	@AfterClass
	public static void stopEclipse() throws Exception {
		EclipseRuntime.stop();
	}

	@Test
	public void listsImplementedMethodsFromTheHostingLayerDown() throws Exception {
		// Methods are listed by layer from ent down to sys. Modifier 1 is the flag value for
		// public.
		List<String> expected = Arrays.asList("ent:1:delete()", "sys:1:insert()", "sys:1:findByAccount(java.lang.String)");
		assertEquals(expected, describe(operation.getTypeImplementMethods("Customer", "dravedor.erp.layers.ent.tables.Customer", null)));
		// 以下层的类名查询时从实体所在的最上层（ent）列起
		assertEquals(expected, describe(operation.getTypeImplementMethods("Customer", "dravedor.erp.layers.sys.tables.Customer", null)));
	}

	@Test
	public void overridableTableMethodsLeaveOutTheImplemented() throws Exception {
		List<String> names = new ArrayList<String>();
		// Each map holds one overridable method; only its methodName is compared, in the returned
		// order.
		for (Map<String, Object> method : operation.getTypeUnImplementMethods("Customer", "dravedor.erp.layers.ent.tables.Customer", null)) {
			names.add((String) method.get("methodName"));
		}
		// The already implemented delete, insert and findByAccount are left out, so only init and
		// update remain.
		assertEquals(Arrays.asList("init", "update"), names);
	}

	/**
	 * @return 层:修饰符:方法名(参数类型)
	 */
	private static List<String> describe(List<Map<String, Object>> methods) {
		List<String> descriptions = new ArrayList<String>();
		for (Map<String, Object> method : methods) {
			// parameterTypes is a String array here, joined with commas. An empty array gives "",
			// so the result reads delete().
			descriptions.add(String.format("%s:%s:%s(%s)", method.get("layer"), method.get("modifier"), method.get("methodName"),
					String.join(",", (String[]) method.get("parameterTypes"))));
		}
		return descriptions;
	}
}
