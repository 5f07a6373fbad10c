/*
 * Resolves the server's directory layout from the single root passed to the constructor. The web
 * app container is under Project/Server/DravedorERP, WEB-INF and resource sit inside it, and
 * shared libraries are under Project/Server/lib. The configuration is read lazily from
 * WEB-INF/config/Config.xml on the first request.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

/**
 * 多数据区服务端运行环境：Web应用位于&lt;工启根目录&gt;/Project/Server/DravedorERP
 */
public class MultiDataAreaDravedorServerEnvironmentImpl implements DravedorEnvironment {
	private final File dravedorDir;

	private Configuration configuration;

	public MultiDataAreaDravedorServerEnvironmentImpl(File dravedorDir) {
		this.dravedorDir = dravedorDir;
	}

	@Override
	public File getDravedorDir() {
		return dravedorDir;
	}

	@Override
	public File getContainerDir() {
		return new File(dravedorDir, "Project/Server/DravedorERP");
	}

	@Override
	public File getBaseDir() {
		return new File(getContainerDir(), "WEB-INF");
	}

	@Override
	public File getResourceDir() {
		return new File(getContainerDir(), "resource");
	}

	@Override
	public File getTmpDir() {
		return FileUtils.getTempDirectory();
	}

	@Override
	public File getLibDir() {
		return new File(dravedorDir, "Project/Server/lib");
	}

	@Override
	public synchronized Configuration getConfiguration() {
		// Creation happens under the method's lock, so concurrent first callers share one
		// Configuration rather than each parsing the file.
		if (configuration == null) {
			configuration = new Configuration(new File(getBaseDir(), "config/Config.xml"));
		}
		return configuration;
	}
}
