/*
 * Renames a solution across the workspace. It gathers pairs of old and new directories, renames
 * the database tables defined under the old directories, and moves each directory that exists. It
 * then rewrites the old namespace in text files and renames files named after it. A source
 * solution also moves its app directories; otherwise only plugin and extension directories move,
 * and the new name must be a deployed .app file. IOExceptions become ERROR ERPExceptions, and the
 * database is closed in a finally block.
 */
package dravedor.gdt.services;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 调整方案名称：
 * <ul>
 * <li>原方案为源码时，把它重命名为新方案：方案、方案插件、方案扩展的目录与源码，文件中的命名空间，以及数据表</li>
 * <li>原方案不存在时，新方案须为已部署的二进制方案：把基于原方案设计的方案插件、方案扩展连同数据表调整到新方案</li>
 * </ul>
 */
public class AdjustNameService {
	private static Logger log = Logger.getLogger(AdjustNameService.class);

	/** 内容中可能出现方案命名空间的文本文件 */
	private static final String[] TEXT_EXTENSIONS = { "java", "xml", "js", "json", "html", "properties", "classpath", "project" };

	/**
	 * @param dravedorDir
	 *            工启根目录
	 * @param database
	 *            开发数据区的数据库，调整完成后关闭
	 * @return 是否完成调整
	 */
	public boolean adjustSolutionName(String dravedorDir, String oldName, String newName, Database database) {
		File serverDir = new File(dravedorDir, "Project/Server");
		File clientDir = new File(dravedorDir, "Project/Client");
		File layersRoot = new File(serverDir, "DravedorERP/WEB-INF/layers");
		// A solution is treated as source when app/<old>/model is a directory; for example, old
		// name "a.b" checks layers/app/a.b/model.
		boolean sourceSolution = new File(layersRoot, "app/" + oldName + "/model").isDirectory();
		if (sourceSolution && new File(layersRoot, "app/" + newName).exists()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("新方案%s已存在", newName));
		}
		if (!sourceSolution && !new File(layersRoot, "app/" + newName + ".app").isFile()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("原方案%s不是源码方案时，新方案%s必须是已部署的二进制方案", oldName, newName));
		}

		// 待移动的目录<原目录, 新目录>
		Map<File, File> dirs = new LinkedHashMap<>();
		// The LinkedHashMap keeps insertion order, so app directories are moved before plugin and
		// extension directories.
		if (sourceSolution) {
			dirs.put(new File(layersRoot, "app/" + oldName), new File(layersRoot, "app/" + newName));
			dirs.put(new File(serverDir, "LayerProject/app_" + oldName), new File(serverDir, "LayerProject/app_" + newName));
			dirs.put(new File(clientDir, "LayerProject/src/app_" + oldName), new File(clientDir, "LayerProject/src/app_" + newName));
			dirs.put(new File(clientDir, "DravedorERP/apps/" + oldName), new File(clientDir, "DravedorERP/apps/" + newName));
		}
		dirs.put(new File(layersRoot, "plg/" + oldName), new File(layersRoot, "plg/" + newName));
		dirs.put(new File(layersRoot, "ext/" + oldName), new File(layersRoot, "ext/" + newName));
		dirs.put(new File(serverDir, "LayerProject/ext_" + oldName), new File(serverDir, "LayerProject/ext_" + newName));
		dirs.put(new File(clientDir, "LayerProject/src/ext_" + oldName), new File(clientDir, "LayerProject/src/ext_" + newName));

		try {
			// Tables are renamed first because their definitions are read from the old
			// directories, which no longer hold them once the moves are done.
			renameTables(dirs.keySet(), oldName, newName, database);

			List<File> rewriteRoots = new ArrayList<>();
			for (Map.Entry<File, File> dir : dirs.entrySet()) {
				// Missing directories are skipped, so an absent plugin or extension tree is not an
				// error.
				if (!dir.getKey().isDirectory()) {
					continue;
				}
				log.info(String.format("移动目录%s到%s", dir.getKey(), dir.getValue()));
				FileUtils.moveDirectory(dir.getKey(), dir.getValue());
				// The namespace package directories inside the moved root are relocated too, and
				// only roots that were actually moved are rewritten.
				movePackageDir(dir.getValue(), oldName, newName);
				rewriteRoots.add(dir.getValue());
			}
			// 方案插件的源码引用方案的类型
			File[] plugins = new File(layersRoot, "plg/" + newName).listFiles(File::isDirectory);
			for (File plugin : plugins == null ? new File[0] : plugins) {
				rewriteRoots.add(new File(serverDir, "LayerProject/plg_" + plugin.getName()));
				rewriteRoots.add(new File(clientDir, "LayerProject/src/plg_" + plugin.getName()));
			}
			rewriteRoots.add(new File(serverDir, "LayerProject/.classpath"));
			rewriteRoots.add(new File(serverDir, "LayerProject/.project"));
			for (File root : rewriteRoots) {
				rewrite(root, oldName, newName);
			}
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("调整方案%s为%s错误", oldName, newName), e);
		} finally {
			database.close();
		}
		log.info(String.format("原方案%s已调整为%s", oldName, newName));
		return true;
	}

	/**
	 * 以原方案命名空间开头的表（原方案与其扩展中定义）改为新方案的表名
	 */
	private void renameTables(Iterable<File> dirs, String oldName, String newName, Database database) {
		for (File dir : dirs) {
			File tablesDir = new File(dir, "model/got/datadictionary/tables");
			File[] tableFiles = tablesDir.listFiles((file, name) -> name.endsWith(".xml"));
			for (File tableFile : tableFiles == null ? new File[0] : tableFiles) {
				Element table = FileUtils.readFileToDocument(tableFile).getRootElement();
				String name = table.attributeValue("name", "");
				// Only tables named with the old namespace plus a dot are renamed. For example,
				// old "a.b", new "c.d" and table "a.b.Order" give "c.d.Order", and both names then
				// pass through Table.toDBName.
				if (!name.startsWith(oldName + ".")) {
					continue;
				}
				String dbName = Table.toDBName(name);
				String newDbName = Table.toDBName(newName + name.substring(oldName.length()));
				// A table is renamed only when the old table exists and the new name is free, so
				// an already renamed table is left as it is.
				if (database.exitTable(dbName) && !database.exitTable(newDbName)) {
					log.info(String.format("数据表%s改名为%s", dbName, newDbName));
					database.renameTable(dbName, newDbName);
				}
			}
		}
	}

	/**
	 * 源码根目录下的包目录&lt;原命名空间路径&gt;/layers移到&lt;新命名空间路径&gt;/layers
	 */
	private void movePackageDir(File root, String oldName, String newName) throws IOException {
		File oldLayersDir = new File(root, oldName.replace('.', '/') + "/layers");
		if (!oldLayersDir.isDirectory()) {
			return;
		}
		FileUtils.moveDirectory(oldLayersDir, new File(root, newName.replace('.', '/') + "/layers"));
		// 删除空下来的原命名空间目录
		for (File dir = oldLayersDir.getParentFile(); !dir.equals(root) && dir.list().length == 0; dir = dir.getParentFile()) {
			dir.delete();
		}
	}

	/**
	 * 把文件（目录下的全部文本文件）中的原方案命名空间（点号、路径、数据表名三种写法）替换为新的，以原命名空间开头的文件改名
	 */
	private void rewrite(File root, String oldName, String newName) throws IOException {
		if (!root.exists()) {
			return;
		}
		// A directory is expanded through FileUtils.listFiles with TEXT_EXTENSIONS; a single file
		// path is processed on its own, whatever its extension.
		Iterable<File> files = root.isDirectory() ? FileUtils.listFiles(root, TEXT_EXTENSIONS, true) : List.of(root);
		for (File file : files) {
			String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			String adjusted = content;
			for (char separator : new char[] { '.', '/', '_' }) {
				String oldForm = oldName.replace('.', separator);
				// The look-behind accepts a match with no word character or dot before it, or one
				// right after "app_" or "ext_". The look-ahead forbids a following word character.
				// So "a.b.x" and "app_a_b" match, while "xa.b" and "a.bc" do not.
				Pattern pattern = Pattern.compile("(?:(?<![\\w.])|(?<=app_|ext_))" + Pattern.quote(oldForm) + "(?!\\w)");
				adjusted = pattern.matcher(adjusted).replaceAll(Matcher.quoteReplacement(newName.replace('.', separator)));
			}
			if (!adjusted.equals(content)) {
				FileUtils.writeStringToFile(file, adjusted, StandardCharsets.UTF_8);
			}
			// 实体文件以实体名命名（<命名空间>.<名称>.xml）
			if (file.getName().startsWith(oldName + ".")) {
				// The rename happens after the content is written. For example, "a.b.Order.xml"
				// becomes "c.d.Order.xml".
				FileUtils.moveFile(file, new File(file.getParentFile(), newName + file.getName().substring(oldName.length())));
			}
		}
	}
}
