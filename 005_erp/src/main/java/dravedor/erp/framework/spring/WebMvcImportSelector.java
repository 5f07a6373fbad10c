/*
 * Collects the class names of web components to import into the MVC configuration. It walks the
 * layers from the root upward by each layer's upper-layer name. For the app, ext and plg layers it
 * scans "<name>.layers.<layer>.web" once per solution, extension or plugin, through that entry's
 * own class loader. Other layers get "dravedor.erp.layers.<layer>.web" through the layer loader.
 * Packages listed in META-INF/dravedor resource files are then scanned as well. One scanner is
 * reused, with its resource loader swapped before each scan, and a set merges duplicate class
 * names.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.env.Environment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.AnnotationMetadata;

public class WebMvcImportSelector implements ImportSelector, EnvironmentAware {

	private Environment environment;

	public String[] selectImports(AnnotationMetadata importingClassMetadata) {
		Set<String> beanClasses = new HashSet<>();
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		// With default filters on, classes with @Component or one of its stereotypes, such as
		// @Controller, are picked. The environment is used to evaluate @Conditional and @Profile
		// on candidates.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(true,
				environment);
		// The walk stops at the sentinel upper-layer name, or when getLayer returns null.
		while (layerDefination != null) {
			LayerClassLoader layerClassLoader = classLoaderManager.getLayerClassLoader(layerDefination.getLayerName());
			if ("app".equals(layerDefination.getLayerName())) {
				SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
						.getInstance(SolutionDefinitionManager.class);
				List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
				for (SolutionDefinition solutionDefinition : solutions) {
					// A solution named "crm" gives the package "crm.layers.app.web".
					String scanBasePackage = String.format("%s.layers.%s.web", solutionDefinition.getSolutionName(),
							"app");
					LayerAppClassLoader appClassLoader = layerClassLoader.getAppClassLoader(solutionDefinition.getSolutionName());
					DefaultResourceLoader resourceLoader = new DefaultResourceLoader(appClassLoader);
					// Each solution's classes are visible only through its own app class loader,
					// so the scanner must switch loaders before every scan.
					scanner.setResourceLoader(resourceLoader);
					Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
					for (BeanDefinition beanDefinition : candidateComponents) {
						beanClasses.add(beanDefinition.getBeanClassName());
					}
				}
			} else if ("ext".equals(layerDefination.getLayerName())) {
				SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class);
				List<SolutionExtensionDefinition> solutionExtensions = solutionExtensionDefinitionManager
						.getSolutionExtensions();
				for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
					// An extension is scanned under its owning solution's name, so "crm" gives
					// "crm.layers.ext.web", found through the ext layer loader's entry for that
					// solution.
					String scanBasePackage = String.format("%s.layers.%s.web",
							solutionExtensionDefinition.getSolutionDefinition().getSolutionName(), "ext");
					LayerAppClassLoader appClassLoader = layerClassLoader.getAppClassLoader(solutionExtensionDefinition.getSolutionDefinition().getSolutionName());
					DefaultResourceLoader resourceLoader = new DefaultResourceLoader(appClassLoader);
					scanner.setResourceLoader(resourceLoader);
					Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
					for (BeanDefinition beanDefinition : candidateComponents) {
						beanClasses.add(beanDefinition.getBeanClassName());
					}
				}
			} else if ("plg".equals(layerDefination.getLayerName())) {
				SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class);
				List<SolutionPluginDefinition> solutionPlugins = solutionPluginDefinitionManager.getSolutionPlugins();
				for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
					// A plugin uses its own name, unlike extensions, so plugin "p1" gives
					// "p1.layers.plg.web".
					String scanBasePackage = String.format("%s.layers.%s.web", solutionPluginDefinition.getName(),
							"plg");
					LayerAppClassLoader appPluginClassLoader = layerClassLoader
							.getAppClassLoader(solutionPluginDefinition.getName());
					DefaultResourceLoader resourceLoader = new DefaultResourceLoader(appPluginClassLoader);
					scanner.setResourceLoader(resourceLoader);
					Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
					for (BeanDefinition beanDefinition : candidateComponents) {
						beanClasses.add(beanDefinition.getBeanClassName());
					}
				}
			} else {
				// A layer named "core" gives "dravedor.erp.layers.core.web", scanned through the
				// layer's own class loader.
				String scanBasePackage = String.format("%s%s.web", "dravedor.erp.layers.", layerDefination.getLayerName());
				DefaultResourceLoader resourceLoader = new DefaultResourceLoader(layerClassLoader);
				scanner.setResourceLoader(resourceLoader);
				Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
				for (BeanDefinition beanDefinition : candidateComponents) {
					beanClasses.add(beanDefinition.getBeanClassName());
				}
			}
			String upperLayer = layerDefination.getUpperLayer();
			// This sentinel value marks the top layer, so the loop ends after scanning it.
			if (upperLayer.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}
			layerDefination = layerDefinationManager.getLayer(upperLayer);
		}
		try {
			LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
			// getResources returns every
			// "META-INF/dravedor/org.springframework.context.annotation.ComponentScan" file
			// visible to the current layer loader, and each one is read.
			Enumeration<URL> resources = classLoader
					.getResources(String.format("META-INF/%s/%s", "dravedor", ComponentScan.class.getName()));
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
					String line = null;
					while((line=reader.readLine())!=null) {
						// Each file lists one base package per line. Lines are trimmed, and blank
						// lines or lines starting with "#" are skipped.
						if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
							continue;
						}
						// Resets the loader, because the layer loop may have left a
						// solution-specific one on the scanner.
						DefaultResourceLoader resourceLoader = new DefaultResourceLoader(classLoader);
						scanner.setResourceLoader(resourceLoader);
						Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(line.trim());
						for (BeanDefinition beanDefinition : candidateComponents) {
							beanClasses.add(beanDefinition.getBeanClassName());
						}
					}
				}
			}
		} catch (IOException e) {
			// An IOException from any of these files aborts the whole import with a WARN-level
			// ERPException.
			throw new ERPException(ERPExceptionType.WARN, "解析外部ComponentScan配置异常", e);
		}
		// The array order is unspecified because the names come from a HashSet.
		return beanClasses.toArray(new String[beanClasses.size()]);
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

}
