/*
 * Runs the plugin start-up in a plain JVM, then checks what it registered and a layer deployment
 * through the real SWT dialog. Before any test, startPlugin prepares a sample root and starts the
 * runtime, the plugin activator and the startup listener, in that order. The runtime is stopped
 * once after all tests. The tests share the static dravedorDir and the objects the plugin
 * registered in ObjectContainer. The deployment test changes the root's layers directory, so it
 * depends on what the earlier setup left there.
 */
package dravedor.gdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dravedor.designer.rmi.CodeOperation;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerResolverImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.layer.DeployLayerAction;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.core.StartupListener;

import info.dravedor.cfg.Configuration;

import java.io.File;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 插件的启动（README中的例子）：这里代替Eclipse做它的那一份——启动运行时（Eclipse安装目录为&lt;工启根目录&gt;/Eclipse）、
 * 以插件的Bundle-Activator启动插件（JavaPluginContextListener：读取conf/environment.cfg，GDTManager登记设计器与框架对象），
 * 工作台启动后调用org.eclipse.ui.startup的StartupListener，它在本机绑定RMI服务/code。
 * 插件运行时，设计器打出的层包经“层部署”对话框部署到没有该层的工启根目录：对话框从包中认出层名与GOT、Class、Source，
 * 部署后层链中有该层（版本为打包版本，各实体类型可读，样例表在其中），层的用户库带源码
 */
public class PluginStartTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File dravedorDir;

	@BeforeClass
	public static void startPlugin() throws Exception {
		// The temporary folder itself becomes the root. sampleDravedorDir fills it and returns it.
		dravedorDir = EclipseRuntime.sampleDravedorDir(folder.getRoot());
		// The activator needs the context returned by the started runtime, so the runtime must
		// start first.
		new Activator().start(EclipseRuntime.start(dravedorDir));
		// Called directly, because no workbench runs to call it after start-up.
		new StartupListener().earlyStartup();
	}

	@AfterClass
	public static void stopEclipse() throws Exception {
		EclipseRuntime.stop();
	}

	@Test
	public void pluginStartsOnTheDravedorDirAndBindsCodeOperation() throws Exception {
		// Canonical forms compare equal even when one path goes through a link or relative
		// segments.
		assertEquals(dravedorDir.getCanonicalFile(), ProjectConstants.getBasePath().getCanonicalFile());
		assertEquals("sys", ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer().getLayerName());
		// Each service type must resolve to an instance of itself. The simple name labels a
		// failing case.
		for (Class<?> type : new Class<?>[] { LayerService.class, LayerDefiner.class, IDEProjectManager.class }) {
			assertTrue(type.getSimpleName(), type.isInstance(ObjectContainer.getInstance(type)));
		}

		// Same formula as sampleDravedorDir: prefix 4321 gives port 43219.
		int port = Integer.parseInt(Configuration.getPortPrefix()) * 10 + 9;
		// Naming.lookup returns a stub, which must implement the CodeOperation interface.
		assertTrue(Naming.lookup(String.format("rmi://127.0.0.1:%d/code", port)) instanceof CodeOperation);
	}

	@Test
	public void packedLayerIsDeployedThroughTheDialog() throws Exception {
		File layers = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers");
		// Packs sys at version 1.1 into BakProject/layer_sys.lyr, which is checked next.
		ObjectContainer.getInstance(LayerService.class).packLayer("sys", "1.1", false);
		File lyr = new File(dravedorDir, "BakProject/layer_sys.lyr");
		assertTrue(lyr.isFile());
		// Removing the sys layer gives the deployment a root that lacks it.
		FileUtils.deleteDirectory(new File(layers, "sys"));

		Display display = Display.getDefault();
		List<String> messages = new ArrayList<String>();
		// 提示框有自己的事件循环：记下其文字并关闭
		display.timerExec(100, new Runnable() {
			// Re-arms itself every 100 ms, so it keeps polling while the dialog and any message
			// box run their own event loops.
			public void run() {
				for (Shell shell : display.getShells()) {
					// Only visible shells titled 提示 are taken. Their label texts are joined with
					// no separator.
					if ("提示".equals(shell.getText()) && shell.isVisible()) {
						messages.add(find(shell, Label.class).stream().map(Label::getText).collect(Collectors.joining()));
						shell.close();
					}
				}
				display.timerExec(100, this);
			}
		});
		new DeployLayerAction().run(null);
		// The newest shell after run returns is taken as the deployment dialog.
		Shell dialog = display.getShells()[display.getShells().length - 1];
		assertEquals("层部署", dialog.getText());
		// 如“浏览...”选定层文件
		find(dialog, Text.class).get(0).setText(lyr.getAbsolutePath());
		// The second text field shows the layer name the dialog read from the chosen file.
		assertEquals("sys", find(dialog, Text.class).get(1).getText());
		List<Button> checks = find(dialog, Button.class);
		// Keeps only check boxes. Push buttons lack the SWT.CHECK style bit.
		checks.removeIf(button -> (button.getStyle() & SWT.CHECK) == 0);
		// 依次为GOT、Class、Source、JavaDoc，前三者在包中
		for (int i = 0; i < 3; i++) {
			assertTrue(String.valueOf(i), checks.get(i).getSelection());
		}
		// Fires the OK button's selection listeners directly instead of a real click. The message
		// must already be collected when this returns.
		find(dialog, Button.class).stream().filter(button -> "确定".equals(button.getText())).findFirst().get()
				.notifyListeners(SWT.Selection, new Event());
		// Exactly one message: a list of one element prints as "[层部署成功]".
		assertEquals("[层部署成功]", messages.toString());

		assertTrue(new File(layers, "sys/model/layer_sys.got").isFile());
		// Resolves the layer chain again from the files on disk to find sys.
		LayerDefination sys = new LayerResolverImpl().resolveLayers(layers.getAbsolutePath()).stream()
				.filter(layer -> "sys".equals(layer.getLayerName())).findFirst().get();
		assertEquals("1.1", sys.getLayerVersion());
		// 模型包中有每个实体类型的目录，逐类读取不出错
		for (EntityType type : EntityType.values()) {
			sys.getEntityDocumentMap(type);
		}
		// 30000001 is the sample Customer table's entity number.
		assertTrue(sys.getEntityDocumentMap(EntityType.Table).containsKey("30000001"));
		// The user library named layer_sys. Its first entry is the layer jar.
		IClasspathEntry layerJar = JavaModelManager.getUserLibraryManager().getUserLibrary("layer_sys").getEntries()[0];
		assertTrue(layerJar.getPath().toFile().isFile());
		assertNotNull(layerJar.getSourceAttachmentPath());
	}

	/**
	 * Searches the control tree depth first, parent before children, so results follow widget
	 * order. The starting control is included when it matches.
	 */
	private static <T extends Control> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
