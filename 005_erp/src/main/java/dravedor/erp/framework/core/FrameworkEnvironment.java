/*
 * Gives process-wide static access to framework settings, most of them read from the
 * general-configuration section of the DravedorEnvironment held by ObjectContainer. Each getter
 * reads its property on the first call and keeps the result in a static field, so later changes to
 * the configuration are not seen. The exception is the maintenance flag, which setMaintenance
 * writes to the cache, the in-memory configuration and Config.xml together. Missing or blank
 * properties fall back to fixed defaults.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.SessionManagerType;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 框架环境相关的操作类
 */
public class FrameworkEnvironment
{
	private static Logger log = Logger.getLogger(FrameworkEnvironment.class);

	private static File _DravedorDir = null;
	private static File _BaseDir = null;
	private static Boolean _IsDebug = null;
	private static SessionManagerType sessionType = null;
	private static Integer jsoncompressLength = null;
	private static String queryWildcardCharacter;
	private static String objectsSolutionName;

	public static int getJsoncompressLength() {
		// Returns 102400 (100*1024) when the property is absent. A non-numeric value makes
		// Integer.valueOf throw and leaves the cache null, so the next call reads the property
		// again.
		if(jsoncompressLength == null) {
			String propertyValue = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("general-configuration").getProperty("dravedor.framework.web.jsoncompress_length");
			if(propertyValue == null) {
				jsoncompressLength = 100*1024;
			}
			else {
				jsoncompressLength = Integer.valueOf(propertyValue);
			}
		}
		return jsoncompressLength;
	}

	public static String getQueryWildcardCharacter() {
		if (queryWildcardCharacter == null) {
			String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("general-configuration")
					.getProperty("dravedor.framework.query.wildcard_character");
			// A blank or missing value gives "*". Otherwise surrounding spaces are trimmed, so " %
			// " becomes "%".
			if (StringUtils.isNotBlank(value))
				queryWildcardCharacter = value.trim();
			else
				queryWildcardCharacter = "*";
		}
		return queryWildcardCharacter;
	}

	/**
	 * 获取资源目录
	 * 
	 * @return 资源目录
	 */
	public static synchronized File getResourceDir()
	{
		// Not cached: every call asks the environment again, unlike getDravedorDir and getBaseDir.
		return ObjectContainer.getInstance(DravedorEnvironment.class).getResourceDir();
	}

	/**
	 * 获取临时目录
	 * 
	 * @return 临时目录
	 */
	public static synchronized File getTmpDir()
	{
		return ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir();
	}

	/**
	 * 获取工启根目录
	 * 
	 * @return 根目录
	 */
	public static synchronized File getDravedorDir()
	{
		if (_DravedorDir == null)
		{
			// Kept after the first non-null answer. A null from the environment is fetched again
			// on the next call.
			_DravedorDir = ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir();
		}
		return _DravedorDir;
	}

	/**
	 * 获取工启BASE目录
	 * 
	 * @return Base目录
	 */
	public static synchronized File getBaseDir()
	{
		if (_BaseDir == null)
		{
			_BaseDir = ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir();
		}
		return _BaseDir;
	}

	/**
	 * 获取是否处于调试状态
	 * 
	 * @return 是否处于调试状态
	 */
	public static synchronized boolean isDebug()
	{
		if (_IsDebug == null)
		{
			// Boolean.valueOf yields true only for "true" in any letter case, so a missing
			// property means false.
			_IsDebug = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("general-configuration")
					.getProperty("dravedor.framework.core.debug"));
		}
		return _IsDebug.booleanValue();
	}
	
    private static Boolean maintenanceFlag = null;
    
    public static synchronized boolean isMaintenance()
	{
		if (maintenanceFlag == null)
		{
			// Same rule as isDebug: anything other than "true" (any case) means not in
			// maintenance.
			maintenanceFlag = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("general-configuration")
					.getProperty("dravedor.framework.core.maintenance"));
		}
		return maintenanceFlag.booleanValue();
	}
    
    public static synchronized void setMaintenance(boolean maintenance)
    {
    	// The cache is set before the file is written, so the new value takes effect in this
    	// process even if writing fails.
    	maintenanceFlag = maintenance;

    	Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
    	configuration.getSection("general-configuration").setProperty("dravedor.framework.core.maintenance", Boolean.toString(maintenance));
		// Saves the whole in-memory configuration to config/Config.xml under the base directory,
		// so the flag survives a restart.
		ObjectContainer.getInstance(ConfigurationWriter.class).writeConfiguration(configuration, new File(getBaseDir(), "config/Config.xml"));
    }

    public static synchronized SessionManagerType getSessionType() {
    	if (sessionType == null) {
			ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration");
			// A missing session-configuration section, a missing property and a name matching no
			// enum constant all fall back to Local.
			if(section == null) {
				sessionType = SessionManagerType.Local;
				return sessionType;
			}
			String value = section.getProperty("dravedor.framework.security.session.type");
			if (value != null) {
				try {
					// valueOf needs the exact constant name, letter case included. A bad value is
					// logged together with its exception.
					sessionType = SessionManagerType.valueOf(value);
				}
				catch (Exception e) {
					log.warn(String.format("%s无效的属性值%s", "dravedor.framework.security.sessiontype", value), e);
					sessionType = SessionManagerType.Local;
				}
			}
			else {
				sessionType = SessionManagerType.Local;
			}
    	}
    	return sessionType;
    }
    
    public static synchronized String getObjectsSolutionName() {
    	if (objectsSolutionName == null) {
			objectsSolutionName = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("general-configuration")
					.getProperty("dravedor.framework.objects.solutionname");
    	}
    	// When the property is absent the field stays null, so the configuration is read again on
    	// every call and the default name is returned.
    	if(objectsSolutionName == null) {
    		return "dravedor.df.basedata";
    	}
    	return objectsSolutionName;
    }
    
    @Deprecated
    public static synchronized boolean useHttpSession() {
    	// Always true, whatever the configuration says.
    	return true;
    }

	private static String web_anonymous_UserId = null;
	
	public static String getWebAnonymousUserId() {
		// The "admin" fallback is not blank, so after the first call the cached value is returned
		// without reading the configuration.
		if (StringUtils.isBlank(web_anonymous_UserId)) {
			web_anonymous_UserId = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("general-configuration")
					.getProperty("dravedor.framework.web.anonymous.userId");
			if (StringUtils.isBlank(web_anonymous_UserId)) {
				web_anonymous_UserId = "admin";
			}
		}
		return web_anonymous_UserId;
	}
	
}
