/*
 * File suffixes, directory and file names, and a default version string that describe the layout
 * of a solution extension package.
 */
package dravedor.erp.framework.core.extension;

public final class SolutionExtensionConstants {

	/** GOT包后缀 */
	public static final String GOT_PACKAGE_SUFFIX = ".got";

	/** 方案扩展包后缀 */
	public static final String SOLUTION_EXTENSION_PACKAGE_SUFFIX = ".app.ext";

	/** 方案扩展jar包后缀 */
	public static final String SOLUTION_EXTENSION_JAR_PACKAGE_SUFFIX = ".ext.jar";

	/** 方案扩展模型目录名 */
	public static final String	EXTENSION_MODEL_DIR_NAME				= "model";

	/** 方案扩展二进制文件目录名 */
	public static final String	EXTENSION_BINARY_DIR_NAME			= "binary";

	/** 方案扩展配置文件 */
	public static final String SOLUTION_EXTENSION_CONFIG_FILE	= "Extension.xml";

	/**
	 * The base name of this file, Extension, is the simple class name that
	 * SolutionExtensionDefinition builds and loads.
	 */
	public static final String	SOLUTION_EXTENSION_JAVA_FILE			= "Extension.java";

	public static final String SOLUTION_EXTENSION_DEFAULT_VERSION = "1.0";

}
