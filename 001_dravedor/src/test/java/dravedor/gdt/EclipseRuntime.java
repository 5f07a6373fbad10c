/*
 * Boots enough of an Eclipse runtime inside a plain test JVM for the plugin code to run with no
 * workbench. sampleDravedorDir fills a root directory and picks an RMI port prefix whose port is
 * free. start launches Equinox and builds an extension registry from the plugin.xml files on the
 * classpath. It then starts the core activators against the system bundle's context.
 * importLayerProject needs the workspace that start brings up, and stop shuts down what start
 * started. Shared state lives in static fields set by start, so stop only works after a start in
 * the same JVM.
 */
package dravedor.gdt;

import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.jar.Manifest;

import org.eclipse.core.internal.content.ContentTypeManager;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * 测试中代替Eclipse：在类路径上启动Equinox（安装目录&lt;工启根目录&gt;/Eclipse，工作空间&lt;工启根目录&gt;/workspace），
 * 以类路径中各Eclipse包的plugin.xml建立扩展注册表，再依次启动运行时、首选项、作业、内容类型、资源（工作空间）与JDT。
 * 工作台（UI）不启动。一个JVM只能启动一次
 */
public final class EclipseRuntime {
	/** 提供扩展点与扩展的包 */
	private static final Set<String> CONTRIBUTORS = Set.of("org.eclipse.equinox.registry", "org.eclipse.core.runtime",
			"org.eclipse.equinox.preferences", "org.eclipse.core.jobs", "org.eclipse.core.contenttype", "org.eclipse.core.expressions",
			"org.eclipse.core.filesystem", "org.eclipse.core.resources", "org.eclipse.jdt.core");

	/**
	 * Set by start and read by stop. A stop without a prior start fails on the null framework.
	 */
	private static Framework framework;
	/**
	 * Kept so that stop shuts down the same plugin instance that start started.
	 */
	private static ResourcesPlugin resourcesPlugin;
	private static JavaCore javaCore;

	/**
	 * 样例工启根目录：conf/environment.cfg（端口前缀从随机处找起，使PortPrefix*10+9是本机的空闲端口；RMI主机127.0.0.1），
	 * 样例Web应用（005）复制为Project/Server/DravedorERP，层源码工程LayerProject取自src/test/resources/gdtlayers，
	 * 其sys层的BaseCustomer.java取自005的源码
	 */
	public static File sampleDravedorDir(File dir) throws Exception {
		FileUtils.copyDirectory(new File("../005_erp/src/main/webapp"), new File(dir, "Project/Server/DravedorERP"));
		// Copied after the web application, so the layer project and config from the test
		// resources land beside it in dir.
		FileUtils.copyDirectory(new File(EclipseRuntime.class.getResource("/gdtlayers").toURI()), dir);
		String baseCustomer = "dravedor/erp/layers/sys/tables/base/BaseCustomer.java";
		// Puts the sys layer's BaseCustomer.java into the sys source folder of the layer project,
		// under the same package path.
		FileUtils.copyFile(new File("../005_erp/src/main/java", baseCustomer), new File(dir, "Project/Server/LayerProject/layer_sys/" + baseCustomer));
		// The random start lies in 3000 to 5999, and the loop raises it until prefix*10+9 can be
		// bound. For example, 4321 probes port 43219, then 43229 if that one is busy.
		int portPrefix = 3000 + new Random().nextInt(3000);
		while (!isFree(portPrefix * 10 + 9)) {
			portPrefix++;
		}
		// Written as UTF-8 so the bytes match the encoding the XML header declares.
		FileUtils.writeStringToFile(new File(dir, "conf/environment.cfg"), String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Environment>\n\t<Property name=\"PortPrefix\">%d</Property>\n\t<Property name=\"RMIHost\">127.0.0.1</Property>\n</Environment>\n",
				portPrefix), StandardCharsets.UTF_8);
		return dir;
	}

	/**
	 * 启动Eclipse运行时
	 * 
	 * @return 系统包的BundleContext
	 */
	public static BundleContext start(File dravedorDir) throws Exception {
		Map<String, String> configuration = new HashMap<String, String>();
		// Equinox takes the install, instance (workspace) and configuration areas as URI strings,
		// hence toURI().
		configuration.put("osgi.install.area", new File(dravedorDir, "Eclipse").toURI().toString());
		configuration.put("osgi.instance.area", new File(dravedorDir, "workspace").toURI().toString());
		configuration.put("osgi.configuration.area", new File(dravedorDir, "Eclipse/configuration").toURI().toString());
		framework = new EquinoxFactory().newFramework(configuration);
		// init must come before start. The framework's BundleContext is read only after both.
		framework.init();
		framework.start();
		// From here on, FrameworkUtil.getBundle resolves any classpath class to this framework's
		// system bundle, through SystemBundleUtilHelper.
		SystemBundleUtilHelper.systemBundle = framework;
		BundleContext context = framework.getBundleContext();

		// The same token is passed to createRegistry and to every addContribution. It is the key
		// that allows changes to the registry.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		// Finds every plugin.xml on the classpath, one per jar or directory root. The manifest
		// beside each one names its bundle.
		Enumeration<URL> pluginXmls = EclipseRuntime.class.getClassLoader().getResources("plugin.xml");
		while (pluginXmls.hasMoreElements()) {
			URL pluginXml = pluginXmls.nextElement();
			Manifest manifest;
			// Resolves META-INF/MANIFEST.MF relative to the plugin.xml URL, so it is read from the
			// same root.
			try (InputStream in = new URL(pluginXml, "META-INF/MANIFEST.MF").openStream()) {
				manifest = new Manifest(in);
			} catch (IOException e) {
				// A plugin.xml without a readable manifest is skipped.
				continue;
			}
			// A missing header becomes "null", which is not in CONTRIBUTORS. The split drops
			// directives, so "org.eclipse.core.runtime;singleton:=true" gives
			// "org.eclipse.core.runtime".
			String name = String.valueOf(manifest.getMainAttributes().getValue("Bundle-SymbolicName")).split(";")[0].trim();
			if (CONTRIBUTORS.contains(name)) {
				try (InputStream in = pluginXml.openStream()) {
					// false marks the contribution as not persisted.
					registry.addContribution(in, ContributorFactorySimple.createContributor(name), false, name, null, token);
				}
			}
		}
		// Later RegistryFactory.getRegistry() calls return this registry. It is also registered as
		// a service for lookups through the context.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		context.registerService(IExtensionRegistry.class, registry, null);

		// Each activator is started directly with the system bundle's context instead of
		// installing its bundle.
		new org.eclipse.core.internal.runtime.Activator().start(context);
		InternalPlatform.getDefault().start(context);
		new org.eclipse.core.internal.preferences.Activator().start(context);
		new org.eclipse.core.internal.jobs.JobActivator().start(context);
		// Registers the content type manager as a service before the resources plugin starts.
		context.registerService(IContentTypeManager.class, ContentTypeManager.getInstance(), null);
		resourcesPlugin = new ResourcesPlugin();
		resourcesPlugin.start(context);
		javaCore = new JavaCore();
		javaCore.start(context);
		return context;
	}

	/**
	 * 关闭JDT与工作空间（保存其状态），停止框架
	 */
	public static void stop() throws Exception {
		// JDT stops before the workspace, the reverse of start. waitForStop(0) waits with no
		// timeout.
		BundleContext context = framework.getBundleContext();
		javaCore.stop(context);
		resourcesPlugin.stop(context);
		framework.stop();
		framework.waitForStop(0);
	}

	/**
	 * 把&lt;工启根目录&gt;/Project/Server/LayerProject导入工作空间（如菜单“导入项目”），作为Java项目：
	 * 源码目录为其下的各layer_*目录，引用JDK与ERP框架的类
	 */
	public static IJavaProject importLayerProject(File dravedorDir) throws Exception {
		// The project keeps its files where they are: setLocation points at the existing directory
		// instead of a folder under the workspace.
		File projectDir = new File(dravedorDir, "Project/Server/LayerProject");
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject("LayerProject");
		IProjectDescription description = workspace.newProjectDescription("LayerProject");
		description.setLocation(Path.fromOSString(projectDir.getAbsolutePath()));
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		// The project must not yet exist in the workspace, since IProject.create fails for an
		// existing resource. So this runs once per workspace.
		project.create(description, null);
		project.open(null);

		List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
		// Each layer_* subdirectory becomes a source folder, such as layer_sys and layer_ent.
		// Their order follows what listFiles returns.
		for (File sourceDir : projectDir.listFiles((dir, name) -> name.startsWith("layer_"))) {
			entries.add(JavaCore.newSourceEntry(project.getFullPath().append(sourceDir.getName())));
		}
		// jrt-fs.jar under java.home gives JDT the classes of the running modular JDK.
		entries.add(JavaCore.newLibraryEntry(Path.fromOSString(System.getProperty("java.home") + "/lib/jrt-fs.jar"), null, null));
		// Adds the jar or class directory that holds DravedorRecord, which carries the ERP
		// framework classes.
		entries.add(JavaCore.newLibraryEntry(
				Path.fromOSString(new File(DravedorRecord.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath()),
				null, null));
		IJavaProject javaProject = JavaCore.create(project);
		// Compiled output goes to the bin folder inside the project.
		javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), project.getFullPath().append("bin"), null);
		return javaProject;
	}

	/**
	 * A port counts as free when a ServerSocket can bind it. The socket is closed again at once by
	 * try-with-resources.
	 */
	private static boolean isFree(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
