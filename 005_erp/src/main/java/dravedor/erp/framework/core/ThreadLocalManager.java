/*
 * Keeps a map of named values for each thread, created the first time the thread touches it.
 * Convenience methods read and write the framework session id and trace id under keys from
 * ThreadConstants. Values stay until they are removed or clear replaces the map; nothing here
 * removes the thread's entry itself.
 */
package dravedor.erp.framework.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThreadLocalManager {

    private static final ThreadLocal<Map<String, Object>> threadLocal = new ThreadLocal<>();

    /**
     * Creates and installs a synchronized map on first use, so the getters and setters never see
     * null.
     */
    private static Map<String, Object> getData () {
        Map<String, Object> map = threadLocal.get();
        if (map == null) {
            map = Collections.synchronizedMap(new HashMap<>());
            threadLocal.set(map);
        }

        return map;
    }

    public static Object getProperty (String key) {
        Map<String, Object> map = getData();
        return map.get(key);
    }

    public static void setProperty (String key, Object value) {
        Map<String, Object> map = getData();
        map.put(key, value);
    }

    public static void removeProperty (String key) {
        Map<String, Object> map = getData();
        map.remove(key);
    }

    /**
     * Installs a new empty map instead of removing the thread's entry, so getData returns that map
     * afterwards rather than creating one.
     */
    public static void clear(){
        threadLocal.set(new HashMap<>());
    }

    public static void setDravedorSessionId(String dravedorSessionId){
        setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, dravedorSessionId);
    }

    public static void removeDravedorSessionId(){
        removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
    }

    /**
     * Returns null when the id was never set, and throws ClassCastException if a non-String value
     * is stored under the key.
     */
    public static String getDravedorSessionId(){
        return (String) getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
    }

    public static void setTraceId(String traceId){
        setProperty(ThreadConstants.TRACE_ID,traceId);
    }

    public static String getTraceId(){
        return  (String)getProperty(ThreadConstants.TRACE_ID);
    }
}
