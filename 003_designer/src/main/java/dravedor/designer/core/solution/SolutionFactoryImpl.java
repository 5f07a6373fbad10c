/*
 * Creates and removes solutions on disk. createSolution checks the name and permissions, then
 * builds a fixed directory tree under the model, binary and source roots, which it gets from the
 * container's SolutionLocator. It fills that tree from classpath templates and XSLT transforms,
 * writes the solution definition, and registers the new root with SolutionDefinitionManager.
 * recycleSolution first rolls back every table model through GOTEntityManager and only then
 * deletes the directories, because the rollback reads the table XML files that the deletion
 * removes. All collaborators are fetched from ObjectContainer on each use, and this class holds no
 * state apart from its logger.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 方案工厂
 *
 */
public class SolutionFactoryImpl implements SolutionFactory {

	private static Logger log = Logger
			.getLogger(SolutionFactoryImpl.class);

	/**
	 * 创建方案
	 *
	 * @param solutionName
	 *            方案名
	 * @param solutionLabel
	 *            方案标题
	 * @param bindOBJ
	 *            是否捆绑OBJ层
	 * @param bindINY
	 *            是否捆绑行業层
	 */
	@Override
	public void createSolution(String solutionName, String solutionLabel,
			boolean bindOBJ, boolean bindINY) {
		log.info(String.format("开始创建方案：%s", solutionName));

		// The limit is 25 characters, so a 25-character name passes and a 26-character one is
		// rejected. This check runs before the null and blank checks in checkSolutionForCreate.
		if (solutionName.length() > 25) {
			throw new ERPException("方案名称总长度不允许超过25位");
		}

		log.info("检查方案的合法性");
		// This must run before createModelDirs, which deletes any existing model directory first.
		// The existence check here is what keeps an existing solution's model from being wiped.
		checkSolutionForCreate(solutionName);

		log.info("在项目的solutions目录下创建新方案的目录及子目录");
		createModelDirs(solutionName);

		log.info("在新创建方案的got子目录下生成GOT.xml文件");
		// GOT.xml and Ids.xml below are written into the got directory that createModelDirs has
		// just made.
		createGOTDefination(solutionName);

		log.info("在新创建方案的got子目录下生成Ids.xml文件");
		createIdDefination(solutionName);

		log.info(String.format("在新创建方案的根目录下生成方案定义文件%s",
				"Application.xml"));
		// The definition is written only after the model tree exists, so its root directory is
		// already present.
		createSolutionDefination(solutionName, solutionLabel,
				bindOBJ, bindINY);

		log.info("在lib目录下创建方案的目录及子目录");
		createBinaryDirs(solutionName);

		log.info("在src目录下创建方案的目录及子目录");
		createSourceDirs(solutionName);

		log.info("在源代码目录下生成方案的实现类");
		// This writes core/Application.java, so it depends on createSourceDirs having made the
		// core folder.
		createSolutionClass(solutionName);

		// 登记新方案，使其立即可见
		ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolution(
				ObjectContainer.getInstance(SolutionLocator.class).getSolutionRootDir(solutionName));

		// This is reached only if every step above succeeded, since any failure throws an
		// ERPException and ends the method before it gets here.
		log.info(String.format("成功创建方案：%s", solutionName));
	}

	/**
	 * 销毁（回收）方案
	 *
	 * @param solutionName
	 *            方案名
	 */
	@Override
	public void recycleSolution(String solutionName) {
		log.info(String.format("开始销毁（回收）方案：%s", solutionName));

		log.info("检查待回收方案的合法性");
		// The name is validated and authorised before anything is changed on disk.
		checkSolutionForRecycle(solutionName);

		log.info("处理Table，对方案中的所有Table进行回滚操作");
		// Rollback must come before removeModelDirs, because it lists and reads the table XML
		// files under the model directory. If any table fails to roll back, the exception stops
		// recycling before any directory is deleted.
		rollbackTables(solutionName);

		log.info("删除lib下该方案依赖的第三方Jar包");
		removeBinaryDirs(solutionName);

		log.info("删除项目的solutions目录下的方案目录及子目录");
		removeModelDirs(solutionName);

		log.info("删除项目src目录下的方案目录及子目录");
		removeSourceDirs(solutionName);

		log.info("删除方案已编译出来的classes");
		// The classes directory is fetched from the locator as its own path, so it is deleted
		// separately from the binary root.
		removeClassDirs(solutionName);

		log.info(String.format("成功销毁（回收）方案：%s", solutionName));
	}

	/**
	 * 创建方案GOT模型目录
	 *
	 * @param solution
	 *            方案名称
	 */
	private void createModelDirs(String solution) {
		// 得到方案定位器
		SolutionLocator locator = ObjectContainer
				.getInstance(SolutionLocator.class);

		// 删除已存在的GOT模型定义根目录
		removeModelDirs(solution);

		// 创建GOT模型定义根目录
		File rootDir = locator.getSolutionModelDir(solution);
		// Any old tree was removed just above, so the layout below always starts empty.
		// rollbackTables later looks for table files under the got/datadictionary/tables path of
		// this model directory.
		rootDir.mkdirs();

		// 创建got目录
		File gotDir = locator.getSolutionGOTDir(solution);
		gotDir.mkdirs();

		// 创建datadictionary目录
		File datadictionaryDir = new File(gotDir, "datadictionary");
		datadictionaryDir.mkdirs();

		// 创建datatypes目录
		File datatypesDir = new File(datadictionaryDir, "datatypes");
		datatypesDir.mkdirs();

		// 创建enums目录
		File enumsDir = new File(datadictionaryDir, "enums");
		enumsDir.mkdirs();

		// 创建maps目录
		File mapsDir = new File(datadictionaryDir, "maps");
		mapsDir.mkdirs();

		// 创建tables目录
		File tablesDir = new File(datadictionaryDir, "tables");
		tablesDir.mkdirs();

		// 创建classes目录
		File classesDir = new File(gotDir, "classes");
		classesDir.mkdirs();

		// 创建forms目录
		File formsDir = new File(gotDir, "forms");
		formsDir.mkdirs();

		// 创建menuitems目录
		File menuitemsDir = new File(gotDir, "menuitems");
		menuitemsDir.mkdirs();

		// 创建menus目录
		File menusDir = new File(gotDir, "menus");
		menusDir.mkdirs();

		// 创建queries目录
		File queriesDir = new File(gotDir, "queries");
		queriesDir.mkdirs();

		// 创建reports目录
		File reportsDir = new File(gotDir, "reports");
		reportsDir.mkdirs();

		// 创建resource目录
		File resourceDir = locator.getSolutionResourceDir(solution);
		resourceDir.mkdirs();
	}

	/**
	 * 创建方案GOT.xml文件
	 *
	 * @param solution
	 *            方案名
	 */
	private void createGOTDefination(String solution) {
		// 模板文件
		URL templateUrl = SolutionFactory.class.getResource("/Template/GOT.xml");

		// 目标文件
		File gotDefinationFile = new File(ObjectContainer.getInstance(
				SolutionLocator.class).getSolutionGOTDir(solution),
				"GOT.xml");

		// The outer try turns IOException from opening, reading or writing into an ERPException.
		// The inner try-with-resources closes the template stream even when the write fails.
		try {
			try (InputStream input = templateUrl.openStream()) {
				// The whole template is read into memory and written out byte for byte, with no
				// substitution.
				byte[] array = IOUtils.toByteArray(input);
				FileUtils.writeByteArrayToFile(gotDefinationFile, array);
			}
		} catch (IOException e) {
			throw new ERPException("为方案创建GOT.xml文件时出现错误！", e);
		}
	}

	/**
	 * 创建方案Ids.xml文件
	 *
	 * @param solution
	 *            方案名
	 */
	private void createIdDefination(String solution) {
		File file = new File(ObjectContainer.getInstance(
				SolutionLocator.class).getSolutionGOTDir(solution),
				"Ids.xml");
		String filepath = file.getAbsolutePath();
		// These values are passed as XSLT parameters. The output is produced by applying Ids.xslt
		// to the EMPTY.xml template and writing the result to the absolute path of Ids.xml.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Layer", "app");
		params.put("LayerLevel", 4);

		XMLHelper.transform(
				SolutionFactory.class.getResource("/Xslt/Solution/Ids.xslt"),
				SolutionFactory.class.getResource("/Template/EMPTY.xml"),
				filepath, params);
	}

	/**
	 * 创建方案定义文件
	 *
	 * @param solution
	 *            方案名
	 * @param solutionLabel
	 *            方案标签
	 * @param obj
	 *            是否捆绑OBJ层
	 * @param iny
	 *            是否捆绑行業层
	 */
	private void createSolutionDefination(String solution,
			String solutionLabel, boolean obj, boolean iny) {
		File rootDir = ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionRootDir(solution);

		// This walks the layer chain from the root layer upward through getUpperLayer, adding one
		// dependency per layer with its name and version.
		List<SolutionLayerDependency> layers = new ArrayList<SolutionLayerDependency>();
		LayerDefinationManager layerMana = ObjectContainer
				.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerMana.getRootLayer();
		while (layer != null) {
			SolutionLayerDependency layerDep = new SolutionLayerDependency();
			layerDep.setLayerName(layer.getLayerName());
			// Only obj and iny can get a namespace, and only when their bind flag is true; every
			// other layer gets an empty one. For example, take a root layer R whose upper layer is
			// obj, whose upper layer is iny, whose upper layer is the sentinel, with bindOBJ true
			// and bindINY false. That gives three entries: R with "", obj with its namespace, and
			// iny with "".
			if ("obj".equals(layer.getLayerName()) && obj) {
				layerDep.setNamespace(layer.getLayerNamespace());
			} else if ("iny".equals(layer.getLayerName()) && iny) {
				layerDep.setNamespace(layer.getLayerNamespace());
			} else {
				layerDep.setNamespace("");
			}
			layerDep.setLayerVersion(layer.getLayerVersion());
			layers.add(layerDep);

			String upperLayername = layer.getUpperLayer();

			// The walk stops at a blank upper-layer name or the "Dravedor_ERP_No_More_Layer"
			// sentinel. If getLayer returns null for a name, the while condition ends the walk
			// instead.
			if (StringUtils.isBlank(upperLayername)
					|| "Dravedor_ERP_No_More_Layer".equals(upperLayername)) {
				break;
			}

			layer = layerMana.getLayer(upperLayername);
		}

		// 获取方案定义器
		SolutionDefiner definer = ObjectContainer
				.getInstance(SolutionDefiner.class);
		// Each creation gets a fresh random UUID as its id. The version is fixed at "1.0", the
		// management group is empty, and the last argument to defineSolution is an empty list.
		String solutionId = UUID.randomUUID().toString();
		String version = "1.0";
		String mngGroup = "";
		// 输出方案定义文件
		definer.defineSolution(rootDir, solutionId,
				solution, solutionLabel, version,
				mngGroup, layers, Collections.emptyList());
	}

	/**
	 * 创建方案Lib目录
	 *
	 * @param solution
	 *            方案名称
	 */
	private void createBinaryDirs(String solution) {
		// 删除已存在的Lib目录
		removeBinaryDirs(solution);

		// 创建Lib目录
		ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionBinaryDir(solution).mkdirs();
		// 创建classes目录
		ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionClassesDir(solution).mkdirs();
		// 创建binarylib目录
		ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionLibDir(solution).mkdirs();
	}

	/**
	 * 创建方案源代码目录
	 *
	 * @param solution
	 *            方案名称
	 */
	private void createSourceDirs(String solution) {
		// 删除已存在的源代码目录
		removeSourceDirs(solution);

		// 创建根目录
		File sourceDir = ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionSourceDir(solution);
		// Paths such as "classes/base" and "tables/base" use forward slashes, which java.io.File
		// accepts on every platform, and mkdirs creates any missing parents.
		sourceDir.mkdirs();

		// 创建classes目录
		File classesDir = new File(sourceDir, "classes");
		classesDir.mkdirs();

		// 创建classes/base目录
		File classesBaseDir = new File(sourceDir, "classes/base");
		classesBaseDir.mkdirs();

		// 创建core目录
		File coreDir = new File(sourceDir, "core");
		coreDir.mkdirs();

		// 创建datatypes目录
		File datatypesDir = new File(sourceDir, "datatypes");
		datatypesDir.mkdirs();

		// 创建enums目录
		File enumsDir = new File(sourceDir, "enums");
		enumsDir.mkdirs();

		// 创建forms目录
		File formsDir = new File(sourceDir, "forms");
		formsDir.mkdirs();

		// 创建jobs目录
		File jobsDir = new File(sourceDir, "jobs");
		jobsDir.mkdirs();

		// 创建reports目录
		File reportsDir = new File(sourceDir, "reports");
		reportsDir.mkdirs();

		// 创建services目录
		File servicesDir = new File(sourceDir, "services");
		servicesDir.mkdirs();

		// 创建tables目录
		File tablesDir = new File(sourceDir, "tables");
		tablesDir.mkdirs();

		// 创建tables/base目录
		File tablesBaseDir = new File(sourceDir, "tables/base");
		tablesBaseDir.mkdirs();

		// 创建utils目录
		File utilDir = new File(sourceDir, "utils");
		utilDir.mkdirs();

		// 创建imports目录
		File importsDir = new File(sourceDir, "imports");
		importsDir.mkdirs();

		// 创建menuitems目录
		File menuitemsDir = new File(sourceDir, "menuitems");
		menuitemsDir.mkdirs();

		// The client-side folders and front-end config files are created after the Java source
		// tree.
		createClientSourceDir(solution);
	}

	/**
	 * 创建客户端源码目录
	 *
	 * @param solution
	 *            方案名
	 */
	private void createClientSourceDir(String solution) {
		// The layer is hard-coded as "app" here, in the config path and in the sourcePath
		// replacement, which matches the "app" Layer parameter used by the XSLT transforms.
		log.info(String.format("创建%s层%s应用客户端源码目录", "app", solution));

		// 客户端源码根目录
		File rootClientSourceDir = ObjectContainer.getInstance(
				SolutionLocator.class).getSolutionClientSourceRootDir(solution);
		rootClientSourceDir.mkdirs();

		// 客户端源码目录
		File clientSourceDir = ObjectContainer.getInstance(
				SolutionLocator.class).getSolutionClientSourceDir(solution);
		clientSourceDir.mkdirs();

		// 客户端form目录
		new File(clientSourceDir, "forms").mkdirs();

		log.info(String.format("创建%s层%s应用客户端源代码配置文件", "app", solution));

		// The config directory sits two levels above the client source root, at
		// cfgs/app/<solution>.
		try {
			// 前端配置文件源码
			File solutionConfigJSDir = new File(rootClientSourceDir
					.getParentFile().getParentFile(), String.format("cfgs/%s",
					"app/" + solution));

			if (!solutionConfigJSDir.exists()) {
				solutionConfigJSDir.mkdirs();
			}

			File baseJSFile = new File(solutionConfigJSDir, "base.js");

			// Each of the three config files follows the same steps: copy the template from /Front
			// on the classpath, read it as UTF-8, replace the placeholders, and write it back over
			// itself.
			FileUtils.copyURLToFile(
					LayerFactory.class.getResource("/Front/base.js"),
					baseJSFile);

			String content = FileUtils.readFileToString(baseJSFile, "UTF-8");
			// For a solution named "foo.bar", this gives packageJsDirName "app/foo.bar",
			// packageJsFileName "foo.bar.js" and sourcePath "/foo/bar/layers/app". The placeholder
			// names are matched exactly as spelled in the templates.
			content = content
					.replace("${packageJsDirName}", "app/" + solution)
					.replace("${packageJsFileName}", solution + ".js")
					.replace("${relattivePath}", "/..")
					.replace(
							"${sourcePath}",
							String.format("/%s/layers/%s",
									solution.replace(".", "/"), "app"));

			FileUtils.write(baseJSFile, content, "utf-8");

			File defaultJSFile = new File(solutionConfigJSDir, "defaults.js");

			FileUtils.copyURLToFile(LayerFactory.class
					.getResource("/Front/defaults.js"), defaultJSFile);

			content = FileUtils.readFileToString(defaultJSFile, "UTF-8");
			// defaults.js and dist.js get the same two replacements: the last path segment of the
			// client source root, and "/..".
			content = content.replace("${relativeSourceDir}",
					rootClientSourceDir.getName()).replace("${relattivePath}",
					"/..");
			FileUtils.write(defaultJSFile, content, "UTF-8");

			File distJSFile = new File(solutionConfigJSDir, "dist.js");

			FileUtils.copyURLToFile(
					LayerFactory.class.getResource("/Front/dist.js"),
					distJSFile);

			content = FileUtils.readFileToString(distJSFile, "UTF-8");
			content = content.replace("${relativeSourceDir}",
					rootClientSourceDir.getName()).replace("${relattivePath}",
					"/..");
			FileUtils.write(distJSFile, content, "UTF-8");
			// 客户端入口文件源代码
			File indexJSFile = new File(rootClientSourceDir, "index.js");
			// index.js starts out as an empty entry file in the client source root.
			FileUtils.write(indexJSFile, "", "utf-8");
		} catch (IOException e) {
			throw new ERPException(String.format("创建%s层%s应用客户端源代码配置文件错误",
					"app", solution), e);
		}
	}

	/**
	 * 创建方案Solution类源代码
	 *
	 * @param solution
	 *            方案名称
	 */
	private void createSolutionClass(String solution) {
		// Application.java is generated by applying Solution.xslt to the EMPTY.xml template, with
		// the layer and solution name passed as parameters.
		File file = new File(ObjectContainer.getInstance(
				SolutionLocator.class).getSolutionSourceDir(solution),
				"core/Application.java");
		String filepath = file.getAbsolutePath();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Layer", "app");
		params.put("Solution", solution);

		XMLHelper.transform(
				SolutionFactory.class
						.getResource("/Xslt/Solution/Solution.xslt"),
				SolutionFactory.class.getResource("/Template/EMPTY.xml"),
				filepath, params);
	}

	/**
	 * 检查待创建的方案的合法性
	 *
	 * @param solution
	 *            待创建的方案名称
	 */
	private void checkSolutionForCreate(String solution) {
		SolutionAuthorizationManager authManager = ObjectContainer
				.getInstance(SolutionAuthorizationManager.class);
		// Authorisation is checked before the blank-name and duplicate checks. The error message
		// names the layer that is current at that moment.
		if (!authManager.canCreate(solution)) {
			throw new ERPException(String.format("当前层为%s，无法创建名为%s的方案！",
					ObjectContainer
							.getInstance(LayerDefinationManager.class)
							.getCurrentLayer().getLayerName(), solution));
		}

		if (solution == null || solution.trim().equals("")) {
			throw new ERPException(ERPExceptionType.WARN, "方案名不能为空字符串！");
		}

		SolutionDefinitionManager manager = ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		// A name that already exists is rejected, so creation never reuses another solution's
		// directories.
		if (manager.solutionExists(solution)) {
			throw new ERPException(String.format("方案名冲突，系统中已存在名为%s的方案！",
					solution));
		}
	}

	/**
	 * 检查待回收方案的合法性
	 *
	 * @param solution
	 *            待回收的方案名称
	 */
	private void checkSolutionForRecycle(String solution) {
		// For recycling, the blank check comes before the authorisation check, the reverse of the
		// order used for creation.
		if (solution == null || solution.trim().equals("")) {
			throw new ERPException(ERPExceptionType.WARN, "方案名不能为空字符串！");
		}

		SolutionAuthorizationManager authManager = ObjectContainer
				.getInstance(SolutionAuthorizationManager.class);
		if (!authManager.canRecycle(solution)) {
			throw new ERPException(String.format("不允许回收%s方案！", solution));
		}
	}

	/**
	 * 删除方案GOT模型目录
	 *
	 * @param solution
	 *            方案名称
	 */
	private void removeModelDirs(String solution) {
		// 得到方案定位器
		SolutionLocator locator = ObjectContainer
				.getInstance(SolutionLocator.class);

		// 得到并删除已存在的GOT模型定义根目录
		File rootDir = locator.getSolutionModelDir(solution);
		try {
			// A deletion error is rethrown as an ERPException that names the solution, and that
			// exception also aborts createModelDirs when it calls this method.
			FileUtils.deleteDirectory(rootDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案的GOT模型根目录！",
					solution), e);
		}
	}

	/**
	 * 删除方案Lib目录
	 *
	 * @param solution
	 *            方案名称
	 */
	private void removeBinaryDirs(String solution) {
		// 得到并删除已存在的Lib根目录
		File rootDir = ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionBinaryDir(solution);
		try {
			// createBinaryDirs also calls this, so an error here aborts creation before any
			// directories are made.
			FileUtils.deleteDirectory(rootDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案的Lib根目录！",
					solution), e);
		}
	}

	/**
	 * 删除方案源代码目录
	 *
	 * @param solution
	 *            方案名称
	 */
	private void removeSourceDirs(String solution) {
		// 得到并删除已存在的Java源代码根目录
		File rootDir = ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionSourceDir(solution);
		try {
			// createSourceDirs calls this first, so deleting an old source tree and building the
			// new one share this failure path.
			FileUtils.deleteDirectory(rootDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案的Java源代码根目录！",
					solution), e);
		}
	}

	/**
	 * 删除方案已编译的class文件
	 *
	 * @param solution
	 *            方案名称
	 */
	private void removeClassDirs(String solution) {
		File rootDir = ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionClassesDir(solution);
		try {
			// The classes directory is deleted on its own path, separately from the binary root.
			FileUtils.deleteDirectory(rootDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案的class根目录！",
					solution), e);
		}
	}

	/**
	 * 对方案中的所有Table类型的GOT进行回滚操作
	 *
	 * @param solution
	 *            方案名
	 */
	private void rollbackTables(String solution) {
		File solutionModelDir = ObjectContainer
				.getInstance(SolutionLocator.class)
				.getSolutionModelDir(solution);
		File tableDir = new File(solutionModelDir,
				"got/datadictionary/tables");
		// File.listFiles gives no guaranteed order, so tables are rolled back in an unspecified
		// order.
		File[] tableFiles = tableDir.listFiles();
		// The logged count includes every entry in the folder, not only the .xml files.
		log.info(String.format("方案中有%s张Table需要进行回滚操作",
				tableFiles.length));

		for (File file : tableFiles) {
			if (file.getName().endsWith(".xml")) {
				// The table name is cut at the first ".xml", so "Order.xml" becomes "Order" and
				// "a.xml.xml" becomes "a".
				String tableName = file.getName().substring(0,
						file.getName().indexOf(".xml"));
				// The table name is resolved to its GOT id, and that id is used to load the entity
				// for a Delete operation.
				String gotId = ObjectContainer.getInstance(
						GOTEntityManager.class).getEntityId(EntityType.Table,
						tableName);
				Entity table = ObjectContainer.getInstance(
						GOTEntityManager.class).getEntity(
						EntityOperation.Delete, EntityType.Table, gotId);

				log.info(String.format("对%s表进行回滚操作", tableName));

				String result = table.delete(true);

				try {
					// The result string is wrapped in a Result root so that plain text, Error
					// elements, or a mix of both can be parsed as XML.
					Element resultElmt = DocumentHelper.parseText(
							"<Result>" + result + "</Result>").getRootElement();
					// A trimmed text of "false..." or any Error child counts as failure. For
					// example, "false" fails on its text and "<Error>x</Error>" fails on the
					// element count. The ERPException thrown here is not a DocumentException, so
					// it passes through the catch below.
					if (resultElmt.getTextTrim().startsWith("false")
							|| resultElmt.elements("Error").size() > 0) {
						throw new ERPException(ERPExceptionType.ERROR, String
								.format("对%s表进行回滚操作时出现错误：%s", tableName, result));
					}
				} catch (DocumentException e) {
					// An unparseable result also aborts the loop, which stops recycling before any
					// directory is deleted.
					throw new ERPException(ERPExceptionType.ERROR, String.format(
							"对%s表进行回滚操作时出现错误：%s", tableName, e.getMessage()), e);
				}
			} else {
				// Files that are not .xml are logged and skipped without failing the rollback.
				log.warn(String.format("%s不是合法的Table文件，跳过处理", file.getName()));
			}
		}
	}
}
