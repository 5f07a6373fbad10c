/*
 * Reads and writes named settings in the JDT UI plugin's preference store, which is captured in a
 * static field when the class loads. The typed getters delegate straight to the store, setValue
 * dispatches on the runtime type of the value, and getMergeDatabaseConfig parses a stored XML
 * string.
 */
package dravedor.gdt.util;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceStoreUtil {

    /**
     * Taken once at class initialisation, so JavaPlugin.getDefault() must already be available
     * when this class is first used.
     */
    private static IPreferenceStore preferenceStore = JavaPlugin.getDefault().getPreferenceStore();

    public static boolean isRealTimeCheck() {
        return getBooleanValue("dynamic");
    }

    public static void setRealTimeCheck(boolean check) {
        setValue("dynamic", check);
    }

    /**
     * Returns an empty <MergeDatabase> element when the stored text is blank or fails to parse, so
     * callers never receive null.
     */
    public static Element getMergeDatabaseConfig() {
        try {
            String mergeDatabaseConfig = getStringValue("MergeDatabase");
            if (StringUtils.isBlank(mergeDatabaseConfig)) {
                return DocumentHelper.createElement("MergeDatabase");
            } else {
                return DocumentHelper.parseText(mergeDatabaseConfig).getRootElement();
            }
        } catch (Exception e) {
            return DocumentHelper.createElement("MergeDatabase");
        }
    }

    public static String getStringValue(String name) {
        return preferenceStore.getString(name);
    }

    public static boolean getBooleanValue(String name) {
        return preferenceStore.getBoolean(name);
    }

    public static int getIntValue(String name) {
        return preferenceStore.getInt(name);
    }

    public static void setValue(String name, Object value) {

        // Null is rejected with a NullPointerException; only String, Boolean and Integer are
        // stored, and any other type, such as Long, throws.
        Objects.requireNonNull(value, "值不允许为空");
        if (value instanceof String) {
            preferenceStore.setValue(name, (String) value);
        } else if (value instanceof Boolean) {
            preferenceStore.setValue(name, (Boolean) value);
        } else if (value instanceof Integer) {
            preferenceStore.setValue(name, (Integer) value);
        } else {
            throw new RuntimeException("不支持的数据类型：" + value.getClass());
        }

    }

}
