/*
 * Runs the plugin and the designer in one JVM, so the designer's CodeService reaches the plugin
 * through the RMI binding. Setup order is the runtime and activator, then the layer project
 * import, then the startup listener that binds /code, then the designer server on the same root.
 * The test asks by entity number only and compares the formatted method lists.
 */
package dravedor.gdt.code;

import static org.junit.Assert.assertEquals;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.CodeService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.Activator;
import dravedor.gdt.EclipseRuntime;
import dravedor.gdt.core.StartupListener;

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
 * 设计器一侧的代码操作：插件启动并绑定RMI服务/code后，设计器的CodeServiceImpl按实体编号（样例表Customer，30000001）
 * 经rmi://127.0.0.1:&lt;PortPrefix*10+9&gt;/code向CodeOperationImpl取得实体类的方法
 */
public class CodeServiceOverRmiTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startPluginAndDesigner() throws Exception {
		File dravedorDir = EclipseRuntime.sampleDravedorDir(folder.getRoot());
		new Activator().start(EclipseRuntime.start(dravedorDir));
		EclipseRuntime.importLayerProject(dravedorDir);
		// Binds the RMI service only after the layer project is in the workspace.
		new StartupListener().earlyStartup();
		// The designer starts last, on the same root, so it reads the same environment.cfg port
		// prefix.
		DesignerServer.start(dravedorDir);
	}

	@AfterClass
	public static void stopEclipse() throws Exception {
		EclipseRuntime.stop();
	}

	@Test
	public void designerGetsTheEntityClassMethods() {
		CodeService codeService = ObjectContainer.getInstance(CodeService.class);
		assertEquals(Arrays.asList("ent:public:delete()", "sys:public:insert()", "sys:public:findByAccount(java.lang.String)"),
				describe(codeService.getMethodsImplemented("30000001", null)));
		// Override candidates carry no layer key, so describe prints them without a layer prefix.
		assertEquals(Arrays.asList("public:init()", "public:update()"), describe(codeService.getMethodsCanbeOverride("30000001", null)));
	}

	/**
	 * @return [层:]修饰符:方法名(参数类型)
	 */
	@SuppressWarnings("unchecked")
	private static List<String> describe(Object methods) {
		List<String> descriptions = new ArrayList<String>();
		for (Map<String, Object> method : (List<Map<String, Object>>) methods) {
			// parameterTypes arrives already as a string and the modifier as a word, unlike the
			// array and number in CodeOperationImplTest.
			descriptions.add(String.format("%s%s:%s(%s)", method.containsKey("layer") ? method.get("layer") + ":" : "", method.get("modifier"),
					method.get("methodName"), method.get("parameterTypes")));
		}
		return descriptions;
	}
}
