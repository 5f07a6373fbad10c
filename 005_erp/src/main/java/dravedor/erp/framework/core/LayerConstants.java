/*
 * Holds the fixed layer codes, level numbers, directory and file names, and class-name patterns
 * shared by the layer loading code.
 */
package dravedor.erp.framework.core;

/**
 * 框架层级的常量
 */
public final class LayerConstants
{
	public static final String SYSTEM_LAYER = "sys";
	public static final String OBJECT_LAYER = "obj";
	public static final String INY_LAYER = "iny";
	public static final String ENT_LAYER = "ent";
	public static final String SOLUTION_LAYER = "app";
	public static final String SOLUTION_PLUGIN_LAYER = "plg";
	public static final String SOLUTION_EXTENSION_LAYER = "ext";

	// 四层级
	public static final int SOLUTION_LAYER_LEVEL = 4;
	// 五层级
	public static final int SOLUTION_PLUGIN_LAYER_LEVEL = 5;
	// 六层级
	public static final int SOLUTION_EXTENSION_LAYER_LEVEL = 6;
	// 最大的层级
	public static final int MAX_LAYER_LEVEL = 9;

	/**
	 * Every layer code above, such as "sys" or "app", is exactly three lowercase letters and so
	 * matches this pattern.
	 */
	public static final String LAYER_NAME_REGEX = "^[a-z]{3}$";

	public static final String LAYER_MODEL_DIR_NAME = "model";
	public static final String LAYER_BINARY_DIR_NAME = "binary";
	public static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	public static final String GOT_PACKAGE_SUFFIX = ".got";
	public static final String LAYER_PACKAGE_SUFFIX = ".lyr";
	public static final String LAYER_CONFIG_FILE = "Layer.xml";
	public static final String LAYER_JAVA_FILE = "Layer.java";
	/**
	 * The %s takes the layer name, so "app" gives dravedor.erp.layers.app.core.Layer. The debugger
	 * format below works the same way.
	 */
	public static final String LAYER_CLASS_FULLNAME_FORMAT = "dravedor.erp.layers.%s.core.Layer";
	public static final String Layer_DEBUGGER_CLASS_FULLNAME_FORMAT = "dravedor.erp.layers.%s.core.SysDebugHelper";
	public static final String DRAVEDOR_STANDARD_LAYER_JAVA_PACKAGE_PREFIX = "dravedor.erp.layers.";
	public static final String LAYER_DEFAULT_VERSION = "1.0";
	public static final String LAYER_DEFAULT_NAMESPACE = "";
}
