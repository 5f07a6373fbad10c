/*
 * Resolves job names to job classes by naming convention, describes a job's `execute` signature,
 * lists the visible jobs of every layer, and runs a job by reflection. A name with two segments,
 * `layer.Job`, maps to `dravedor.erp.layers.<layer>.jobs.<Job>`. A longer name maps to
 * `<solution>.layers.<layer>.jobs.<Job>`. `jobs()` gets its search packages from
 * `getJobBasePackage` and builds names that `jobDeclaration` and `execute` parse back into class
 * names. Only the logger is held as state, and every call makes new job instances.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.job.DravedorJob;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.util.ClassUtils;

public class JobServiceImpl implements JobService {
	
	private Logger log = Logger.getLogger(JobServiceImpl.class);
	
	@Override
	public Map<String, Object> jobDeclaration(String jobName) {
		// Example: `com.acme.app.Daily` has four segments. The inner `lastIndexOf` finds the dot
		// before `app`, so the solution is `com.acme` and the class is
		// `com.acme.layers.app.jobs.Daily`. The name needs at least one dot for this `substring`
		// to work.
		String[] segments = jobName.split("\\.");
		String jobClassName = null;
		// 两段为 层.Job，否则为 方案.层.Job
		if(segments.length == 2) {
			jobClassName = String.format("%s%s.jobs.%s", "dravedor.erp.layers.",
					segments[0], segments[1]);
		} else {
			String solutionName = (jobName.substring(0, jobName.lastIndexOf(".", (jobName
					.lastIndexOf(".") - 1))));
			jobClassName = String.format("%s.layers.%s.jobs.%s", solutionName, segments[segments.length - 2],
					segments[segments.length - 1]);
		}
		try {
			Class<?> cls = Thread.currentThread().getContextClassLoader().loadClass(jobClassName);
			// A class that is not a `DravedorJob` is reported as not found, so it takes the same
			// warn-and-return-empty path as a missing class.
			if (!DravedorJob.class.isAssignableFrom(cls)) {
				throw new ClassNotFoundException(jobClassName);
			}
			// `getMethods` lists public methods, inherited ones included, in no set order. The
			// first method named `execute` alone decides the result.
			for (Method method : cls.getMethods()) {
				if (!Modifier.isPublic(method.getModifiers()))
					continue;
				if (!method.getName().equals("execute"))
					continue;
				Map<String, Object> map = new HashMap<>();
				fetchDescription(cls, map);
				Class[] clsParams = method.getParameterTypes();
				// No parameters gives a null `paramType`. One `String` parameter gives `String`.
				// One parameter of any other type gives `clipboard` only if a new instance's
				// `paramClipboard()` returns true. Two or more parameters give `unsupported`.
				if(clsParams != null && clsParams.length != 0) {
					// 判断是否单参数
					if(clsParams.length == 1) {
						Class<?> clsParam = clsParams[0];
						// 是否字符串参数
						if(clsParam.equals(String.class)) {
							map.put("paramType", "String");
						} else {
							// If the instance cannot be created, `clipboard` stays false and the
							// type is reported as `unsupported`.
							boolean clipboard = false;
							try {
								DravedorJob jobInstance = (DravedorJob)cls.newInstance();
								clipboard = jobInstance.paramClipboard();
							} catch (InstantiationException | IllegalAccessException e) {
							}
							if (clipboard) {
								map.put("paramType", "clipboard");
							} else {
								map.put("paramType", "unsupported");
							}
						}
					} else {	// 参数多于1个，不支持
						map.put("paramType", "unsupported");
					}
				} else {
					map.put("paramType", null);
				}
				// A void method reports `void`; otherwise the simple class name is used, such as
				// `Map` for `java.util.Map`.
				Class<?> returnType = method.getReturnType();
				if (returnType.equals(void.class)) {
					map.put("returnType", "void");
				} else {
					map.put("returnType", returnType.getSimpleName());
				}
				return map;
			}
		} catch (ClassNotFoundException e) {
			log.warn("获取Job信息异常:" + jobName, e);
		}
		// Reached when the class is missing, is not a job, or has no `execute` method; the caller
		// gets an immutable empty map.
		return Collections.EMPTY_MAP;
	}
	
	/**
	 * Makes its own instance and calls four no-argument methods by name, storing each result under
	 * the method's name. Any exception ends the filling silently, so keys stored before the
	 * failure stay and later ones are absent.
	 */
	private void fetchDescription(Class<?> cls, Map<String, Object> map) {
		try {
			Object obj = cls.newInstance();
			String methodName = "jobDescription";
			Method method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));
			methodName = "paramDescription";
			method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));
			methodName = "returnDescription";
			method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));
			methodName = "paramClipboard";
			method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));
		} catch (Exception e) {
		}
	}
	
	/** 读取所有可用的Job */
	@Override
	public List<Map<String, String>> jobs() {
		try {
			// Each base package is scanned for class files. Readable classes that implement
			// `DravedorJob` and report themselves visible become entries with `jobName` and
			// `jobDescription`.
			Set<String> basePackages = getJobBasePackage();
			if(basePackages.isEmpty()) {
				return Collections.EMPTY_LIST;
			}
			List<Map<String, String>> jobs = new ArrayList<Map<String, String>>();
			for(String basePackage : basePackages) {
				String packageSearchPath = "classpath*:" + ClassUtils.convertClassNameToResourcePath(basePackage) + "/*.class";
			
				PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(
						Thread.currentThread().getContextClassLoader());
				Resource[] resources = patternResolver.getResources(packageSearchPath);
				SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);
			
				for (Resource resource : resources) {
					if (!resource.isReadable()) {
						continue;
					}
					// The class name is read from the bytecode before any loading. The class is
					// then loaded through the current layer's class loader, not the context loader
					// that `execute` uses.
					MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
					String className = metadataReader.getClassMetadata().getClassName();
				
					Class<?> clazz = null;
					try {
						clazz = dravedor.erp.framework.util.ClassUtils.getCurrentLayerClassLoader().loadClass(className);
					} catch (Exception e) {
						log.warn(String.format("加载Job【%s】异常", className), e);
						continue;
					}
					if (clazz == null || !DravedorJob.class.isAssignableFrom(clazz))
						continue;
					try {
						Object obj = null;
						try {
							// A job without a public no-argument constructor is logged and
							// skipped. Other reflective failures, such as a constructor throwing
							// or a missing `visible` method, are not caught here and end the whole
							// listing in an `ERPException`.
							Constructor<?> constructor = clazz.getConstructor();
							obj = constructor.newInstance();
						} catch (NoSuchMethodException e) {
							log.warn(String.format("Job【%s】缺少无参构造函数，实例构造失败", clazz.getName()), e);
						}
						if (obj != null) {
							// The cast requires `visible()` to return a `Boolean`; jobs returning
							// false are left out of the list.
							boolean visible = (Boolean) clazz.getMethod("visible").invoke(obj);
							if (visible) {
								Map<String, String> jobInfo = new HashMap<>();
								String jobClassFullName = clazz.getName();	// 完整的类名
								// Example: `com.acme.layers.app.jobs.Daily` gives prefix
								// `com.acme`. The offset 8 is the length of `.layers.`, so the
								// layer is `app` and the name is `com.acme.app.Daily`. Core
								// classes such as `dravedor.erp.layers.ent.jobs.X` become `ent.X`,
								// matching the two-segment form that the parsers expect.
								String packagePrefix = jobClassFullName.substring(0, jobClassFullName.indexOf(".layers."));
								//获取层名
								String layerName = jobClassFullName.substring(packagePrefix.length() + 8, 
										jobClassFullName.indexOf(".", packagePrefix.length() + 8));
								String jobName;
								if(jobClassFullName.startsWith("dravedor.erp.layers.")) {
									jobName = layerName + "." + clazz.getSimpleName();
								} else {
									jobName = packagePrefix + "." + layerName + "." + clazz.getSimpleName();
								}
								jobInfo.put("jobName", jobName);
								jobInfo.put("jobDescription",
										(String) clazz.getMethod("jobDescription").invoke(obj));
								jobs.add(jobInfo);
							}
						}
					} catch (InstantiationException | IllegalAccessException e) {
						log.warn(String.format("获取Job信息错误：%s", clazz.getSimpleName()), e);
					}
				}
			}
			
			// Names with fewer segments sort first, so core `layer.Job` entries come before
			// solution entries; names with equal counts sort alphabetically. Example: `ent.B`
			// precedes `com.acme.app.A`.
			Collections.sort(jobs, new Comparator<Map<String, String>>() {
				@Override
				public int compare(Map<String, String> o1, Map<String, String> o2) {
					String jobName1 = o1.get("jobName");
					String jobName2 = o2.get("jobName");
					if(jobName1.split("\\.").length != jobName2.split("\\.").length) {
						return jobName1.split("\\.").length - jobName2.split("\\.").length;
					} else {
						return jobName1.compareTo(jobName2);
					}
				}
			});
			
			return jobs;
		} catch (IOException e) {
			// Scan and reflection failures both become an `ERPException` with the same message.
			throw new ERPException(ERPExceptionType.ERROR, "获取Job列表失败", e);
		} catch(Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, "获取Job列表失败", e);
		}
	}
	
	@Override
	public Object execute(String jobName, String argType, Object argValue) {
		String[] segments = jobName.split("\\.");
		String jobClassName = null;
		// 两段为 层.Job，否则为 方案.层.Job
		if(segments.length == 2) {
			jobClassName = String.format("%s%s.jobs.%s", "dravedor.erp.layers.", 
					segments[0], segments[1]);
		} else {
			String solutionName = (jobName.substring(0, jobName.lastIndexOf(".", (jobName
					.lastIndexOf(".") - 1))));
			jobClassName = String.format("%s.layers.%s.jobs.%s", solutionName, segments[segments.length - 2],
					segments[segments.length - 1]);
		}
		try {
			Class<?> jobClasss = Thread.currentThread().getContextClassLoader().loadClass(jobClassName);
			if (!DravedorJob.class.isAssignableFrom(jobClasss)) {
				throw new ClassNotFoundException(jobClassName);
			}
			Class<?> clsArgType = null;
			// A null `argType` calls the no-argument `execute`. `String`, `Map` and `List` select
			// the matching one-parameter overload, and `argValue` is passed unchanged. Each call
			// runs on a new instance.
			if(argType == null) {
				Method method = jobClasss.getMethod("execute");
				return method.invoke(jobClasss.newInstance());
			} else {
				if("String".equals(argType)) {
					clsArgType = String.class;
				} else if("Map".equals(argType)) {
					clsArgType = Map.class;
				} else if("List".equals(argType)) {
					clsArgType = List.class;
				}
				Method method = jobClasss.getMethod("execute", clsArgType);
				return method.invoke(jobClasss.newInstance(), argValue);
			}
		} catch (Exception e) {
			// An `ERPException` thrown by the job itself arrives wrapped in
			// `InvocationTargetException` and is unwrapped, so callers see the job's own error.
			// Other failures are wrapped in a generic `ERPException`.
			if(e instanceof ERPException) {
				throw (ERPException)e;
			
			} else if(e instanceof InvocationTargetException) {
				if(((InvocationTargetException) e).getTargetException() instanceof ERPException) {
					throw (ERPException)((InvocationTargetException) e).getTargetException();
				} else {
					throw new ERPException(ERPExceptionType.ERROR, e);
				}
			}
			throw new ERPException(ERPExceptionType.ERROR, "调用远程方法出错: " + e.getMessage(), e);
		}
	}
	
	//获取Job类的根包(包括层和方案)
	private Set<String> getJobBasePackage(){
		Set<String> basePackages = new HashSet<String>();
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getCurrentLayer();	// 先取得最后一层，即当前层
		while(true) {
			// In the app layer, each solution deployed as source contributes
			// `<solution>.layers.app.jobs`.
			if("app".equals(layer.getLayerName())) {
				List<SolutionDefinition> solutions = ObjectContainer
						.getInstance(SolutionDefinitionManager.class).getSolutions();
				for (SolutionDefinition solutionDefinition : solutions) {
					if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
						String solutionName = solutionDefinition.getSolutionName();
						String basePackage = String.format("%s.layers.%s.jobs", solutionName, "app");
						basePackages.add(basePackage);
					}
				}
			} else if("ext".equals(layer.getLayerName())) {
				List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
				for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
					// When the current layer itself is `ext`, every solution extension is scanned
					// whatever its deployment mode. When `ext` is a lower layer, only
					// source-deployed extensions are scanned.
					if("ext".equals(layerDefinationManager.getCurrentLayer().getLayerName()) 
							|| solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
						String solutionName = solutionExtensionDefinition.getSolutionDefinition()
								.getSolutionName();
						String basePackage = String.format("%s.layers.%s.jobs", solutionName, "ext");
						basePackages.add(basePackage);
					}
				}
			} else if("plg".equals(layer.getLayerName())) {
				List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
				for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
					if(solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
						// Plugins use their own name as the package prefix, not a solution name.
						String solutionPluginName = solutionPluginDefinition.getName();
						String basePackage = String.format("%s.layers.%s.jobs", solutionPluginName, "plg");
						basePackages.add(basePackage);
					}
				}
			} else if("ent".equals(layer.getLayerName()) 
					|| layer.getDeploymentMode() == LayerDeploymentMode.Source) {
				String basePackage = "dravedor.erp.layers." + layer.getLayerName() + ".jobs";
				basePackages.add(basePackage);
			}
			
			// This string marks the bottom layer and ends the loop. `getLowerLayer` must not
			// return null, since `equals` is called on it.
			if (layer.getLowerLayer().equals("Dravedor_ERP_No_More_Layer")) {
				break;
			} else {
				layer = layerDefinationManager.getLayer(layer.getLowerLayer());		// 再取下一次的层
			}
		}
		return basePackages;
	}
}
