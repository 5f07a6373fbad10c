/*
 * Provides static helpers that lay out and package layer-style projects. The create methods build
 * directories with mkdirs and fill files from classpath resources under /Template, /Xslt and
 * /Front; getResource throws if a resource is absent. zip is the single archive writer:
 * packApplication and zipModel stage content in temporary directories, call zip, and delete those
 * directories in finally. I/O failures are rethrown as ERPException of type ERROR.
 */
package dravedor.designer.core;

import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 层、方案插件、方案扩展的目录结构：模型目录、GOT定义文件、服务端与客户端源码目录，以及打包
 */
public final class LayerProjectHelper {

	/**
	 * Paths relative to got. mkdirs also creates any missing parents, such as datadictionary.
	 */
	private static final String[] GOT_DIRS = { "datadictionary/enums", "datadictionary/datatypes", "datadictionary/maps",
			"datadictionary/tables", "classes", "forms", "menuitems", "menus", "queries", "reports" };

	/**
	 * Server source packages; classes/base and tables/base create their parents too.
	 */
	private static final String[] SOURCE_DIRS = { "classes/base", "core", "datatypes", "enums", "forms", "jobs", "reports",
			"services", "tables/base", "utils", "imports", "menuitems" };

	/**
	 * 创建模型目录：got下的各实体目录、GOT.xml、Ids.xml（内部编号自层级*10000起）以及resource目录
	 *
	 * @param layerName 所在层（app、plg、ext或框架层名）
	 * @param layerLevel 层级
	 */
	public static void createModelDirs(File modelDir, String layerName, int layerLevel) {
		File gotDir = new File(modelDir, "got");
		for (String dir : GOT_DIRS) {
			// The mkdirs result is ignored, so an existing directory is fine, and a failure
			// surfaces only when files are later written.
			new File(gotDir, dir).mkdirs();
		}
		new File(modelDir, "resource").mkdirs();
		try {
			FileUtils.copyURLToFile(getResource("/Template/GOT.xml"), new File(gotDir, "GOT.xml"));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("创建%s的GOT.xml文件错误", gotDir), e);
		}
		// The stylesheet reads Layer and LayerLevel as parameters; with inner ids starting at
		// level times 10000, level 3 starts at 30000.
		Map<String, Object> params = new HashMap<>();
		params.put("Layer", layerName);
		params.put("LayerLevel", layerLevel);
		// transform takes the stylesheet, an empty source document and the output path, and
		// reports failure by returning false.
		if (!XMLHelper.transform(getResource("/Xslt/Solution/Ids.xslt"), getResource("/Template/EMPTY.xml"),
				new File(gotDir, "Ids.xml").getAbsolutePath(), params)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("创建%s的Ids.xml文件错误", gotDir));
		}
	}

	/**
	 * 创建二进制目录binary/classes、binary/lib
	 */
	public static void createBinaryDirs(File binaryDir) {
		new File(binaryDir, "classes").mkdirs();
		new File(binaryDir, "lib").mkdirs();
	}

	/**
	 * 创建服务端源码目录，并在core下生成实现类
	 *
	 * @param javaPackage 源码目录对应的包，如dravedor.erp.layers.ent
	 * @param className core包下的实现类名
	 * @param superType 实现类的父类（extends）或接口（implements）
	 */
	public static void createSourceDirs(File sourceDir, String javaPackage, String className, String superType, boolean superClass) {
		for (String dir : SOURCE_DIRS) {
			new File(sourceDir, dir).mkdirs();
		}
		// For example, package dravedor.erp.layers.ent, className Layer and superClass true give
		// "public class Layer extends <superType>" with empty registerObjects, initialize and
		// destroy methods. Each of these is marked @Override, so superType must declare all three.
		String source = String.format("package %s.core;%n%npublic class %s %s %s {%n%n"
				+ "\t@Override%n\tpublic void registerObjects() {%n\t}%n%n"
				+ "\t@Override%n\tpublic void initialize() {%n\t}%n%n"
				+ "\t@Override%n\tpublic void destroy() {%n\t}%n}%n",
				javaPackage, className, superClass ? "extends" : "implements", superType);
		writeString(new File(sourceDir, String.format("core/%s.java", className)), source);
	}

	/**
	 * 创建客户端源码目录、入口文件index.js以及&lt;客户端工程&gt;/cfgs/&lt;configDirName&gt;下的前端配置
	 *
	 * @param configDirName 前端配置目录名，如app/方案名
	 * @param sourcePath 客户端源码目录相对客户端源码根目录的路径，如/dravedor/erp/layers/ent
	 */
	public static void createClientSourceDirs(File clientSourceRootDir, File clientSourceDir, String configDirName, String sourcePath) {
		new File(clientSourceDir, "forms").mkdirs();
		// index.js is created empty at the client source root, not inside clientSourceDir.
		writeString(new File(clientSourceRootDir, "index.js"), "");
		// cfgs lies two levels above the client source root, the same location that recycleLayer
		// deletes from.
		File configDir = new File(clientSourceRootDir.getParentFile().getParentFile(), "cfgs/" + configDirName);
		// The package file name is the last path segment; for example, layer/ent gives ent.js, and
		// a name without a slash is used whole.
		String packageFileName = configDirName.substring(configDirName.lastIndexOf('/') + 1) + ".js";
		// Placeholders are replaced as plain text, so their names must match the template files
		// character for character.
		writeString(new File(configDir, "base.js"), loadTemplate("/Front/base.js").replace("${packageJsDirName}", configDirName)
				.replace("${packageJsFileName}", packageFileName).replace("${relattivePath}", "/..").replace("${sourcePath}", sourcePath));
		// defaults.js and dist.js get only the source directory name and the relative path filled
		// in.
		for (String name : new String[] { "defaults.js", "dist.js" }) {
			writeString(new File(configDir, name), loadTemplate("/Front/" + name)
					.replace("${relativeSourceDir}", clientSourceRootDir.getName()).replace("${relattivePath}", "/.."));
		}
	}

	/**
	 * 打包：条目名为""时目录内容放在包的根下，否则目录（或文件）放在条目名下
	 */
	public static void zip(File zipFile, Map<String, File> entries) {
		// getAbsoluteFile ensures getParentFile is non-null even for a bare file name, so the
		// output directory can be created first.
		zipFile.getAbsoluteFile().getParentFile().mkdirs();
		// try-with-resources closes the stream, which finishes the archive, and closes it on
		// failure too.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Map.Entry<String, File> entry : entries.entrySet()) {
				File file = entry.getValue();
				if (file.isDirectory()) {
					for (File child : FileUtils.listFilesAndDirs(file, org.apache.commons.io.filefilter.TrueFileFilter.TRUE,
							org.apache.commons.io.filefilter.TrueFileFilter.TRUE)) {
						String relativePath = file.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/');
						// For example, key binary with child classes/a.class gives
						// binary/classes/a.class, and key "" gives classes/a.class. An empty
						// relative path means the directory itself, which takes the key's name or,
						// under an empty key, an empty name.
						String name = entry.getKey().isEmpty() ? relativePath
								: relativePath.isEmpty() ? entry.getKey() : entry.getKey() + "/" + relativePath;
						putEntry(out, name, child);
					}
				} else if (file.isFile()) {
					// A plain file is stored under its key as is. A path that is neither a file
					// nor a directory is skipped silently.
					putEntry(out, entry.getKey(), file);
				}
			}
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("生成包文件%s错误", zipFile.getAbsolutePath()), e);
		}
	}

	/**
	 * 方案、方案插件、方案扩展的包：model下为&lt;name&gt;.got模型包，binary下为二进制目录的内容与其classes打成的类包&lt;name&gt;&lt;jarSuffix&gt;
	 */
	public static void packApplication(File packageFile, File configFile, File modelDir, File binaryDir, String name, String jarSuffix) {
		// workDir holds the .got model package and the class jar only until the package is
		// written.
		File workDir = FileUtils.mkTempDir();
		try {
			Map<String, File> entries = new LinkedHashMap<>();
			// LinkedHashMap keeps the archive order: model first, then the binary directory, then
			// the jar.
			entries.put("model/" + name + ".got", zipModel(configFile, modelDir, new File(workDir, name + ".got")));
			entries.put("binary", binaryDir);
			File jar = new File(workDir, name + jarSuffix);
			// The jar holds the classes directory's contents at its root, such as com/x/A.class.
			// It is built in workDir before being added under binary.
			zip(jar, Collections.singletonMap("", new File(binaryDir, "classes")));
			entries.put("binary/" + jar.getName(), jar);
			zip(packageFile, entries);
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}

	/**
	 * 打出.got模型包：包内为定义文件与模型目录的内容，got下各实体类型的目录为空时也在包中
	 *
	 * @return gotPackage
	 */
	public static File zipModel(File configFile, File modelDir, File gotPackage) {
		File contentDir = FileUtils.mkTempDir();
		try {
			// Model content and the config file are copied into a temporary directory, so empty
			// type directories can be added without touching modelDir.
			FileUtils.copyDirectory(modelDir, contentDir);
			FileUtils.copyFileToDirectory(configFile, contentDir);
			for (EntityType type : EntityType.values()) {
				// Creates got/<type path> for every EntityType.
				new File(contentDir, "got/" + GOTDom4jUtils.getEntityTypeRelativePath(type)).mkdirs();
			}
			zip(gotPackage, Collections.singletonMap("", contentDir));
			return gotPackage;
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("生成模型包%s错误", gotPackage.getName()), e);
		} finally {
			FileUtils.deleteQuietly(contentDir);
		}
	}

	/**
	 * 在包的配置文件（dir下的fileName，没有时取模型目录modelDir下的）中写入打包版本version
	 * 
	 * @param errorMessage 保存失败时的出错信息
	 * @return 配置文件
	 */
	public static File writePackVersion(File dir, String modelDir, String fileName, String version, String errorMessage) {
		File configFile = new File(dir, fileName);
		if (!configFile.isFile()) {
			// Falls back to modelDir only when dir has no such file.
			configFile = new File(modelDir, fileName);
		}
		Document document = FileIOXML.loadDocument(configFile.getAbsolutePath());
		Element versionElement = document.getRootElement().element("version");
		if (versionElement == null) {
			// A missing version element is appended as the last child of the root.
			versionElement = document.getRootElement().addElement("version");
		}
		// The version is trimmed, so " 1.2 " becomes 1.2; a null version throws
		// NullPointerException.
		versionElement.setText(version.trim());
		if (!FileIOXML.saveDocument(configFile.getAbsolutePath(), document)) {
			throw new ERPException(ERPExceptionType.ERROR, errorMessage);
		}
		return configFile;
	}

	private static void putEntry(ZipOutputStream out, String name, File file) throws IOException {
		// An empty name comes from a directory's own root under an empty key; skipping it avoids a
		// bare "/" entry.
		if (name.isEmpty()) {
			return;
		}
		// A trailing slash is how zip entries mark directories.
		ZipEntry zipEntry = new ZipEntry(file.isDirectory() ? name + "/" : name);
		// Keeps each file's last-modified time in the archive.
		zipEntry.setTime(file.lastModified());
		out.putNextEntry(zipEntry);
		if (file.isFile()) {
			// Only files have bodies to copy; directory entries carry no data.
			FileUtils.copyFile(file, out);
		}
		out.closeEntry();
	}

	private static URL getResource(String path) {
		// The leading slash makes the path absolute on the classpath rather than relative to this
		// class's package.
		URL url = LayerProjectHelper.class.getResource(path);
		if (url == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("设计器资源不存在：%s", path));
		}
		return url;
	}

	private static String loadTemplate(String path) {
		try (InputStream in = getResource(path).openStream()) {
			// Reads the whole template and decodes it as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取设计器资源%s错误", path), e);
		}
	}

	private static void writeString(File file, String content) {
		try {
			FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("写入文件%s错误", file.getAbsolutePath()), e);
		}
	}
}
