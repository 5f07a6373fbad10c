/*
 * Builds an application's .gpk package and returns its final location. In a new temporary
 * directory it collects three pieces: the solution archive written by SolutionSerializer, a zip of
 * the app's web page files, and a small Application.xml holding the id and version. It zips these
 * three into appId.gpk and moves the result into BakProject, replacing any earlier package.
 * Finally it tells LayerDefinationManager to resolve layers. A failure at any step is rethrown as
 * an ERPException that names the app.
 */
package dravedor.gdt.core;

import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ApplicationSerializerImpl implements ApplicationSerializer {

	@Override
	public File packApplication(String appId, String appVersion) {
		// A random UUID directory keeps separate packing runs from writing into the same place.
		File dir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		dir.mkdirs();
		File gpkFile = new File(dir, appId+".gpk");
			
		File solutionFile = new File(dir, appId+".app");
		SolutionSerializer solutionSerializer =
				ObjectContainer.getInstance(SolutionSerializer.class);
		// packSolution must leave appId.app in dir. Checking that this file exists is the only
		// test of whether packing succeeded.
		solutionSerializer.packSolution(appId, appVersion, dir);
		if(!solutionFile.exists()){
			throw new ERPException(String.format("应用%s方案打包异常", appId));
		}
		
		File desktopFile = new File(dir, "webpage.zip");
		try {
			Map<String, Collection<File>> files = new HashMap<>();
			File pageFiles = new File(FrameworkEnvironment.getDravedorDir(), "Project/Client/DravedorERP/apps/"+appId);
			// listFiles returns null when the apps folder is missing or is not a directory. In
			// that case the map stays empty and webpage.zip is still created.
			if(pageFiles.listFiles() != null){
				files.put("page", Arrays.asList(pageFiles.listFiles()));
			}
			ZipUtils.zipFiles(desktopFile, files);
		} catch (Exception e) {
			throw new ERPException(String.format("应用%s前端资源打包错误", appId), e);
		}
		
		File descpFile = new File(dir, "Application.xml");
		try{
			Document document = DocumentHelper.createDocument();
			// For example, appId "crm" and version "1.0" give
			// <application><id>crm</id><version>1.0</version></application>.
			Element applicationElement = document.addElement("application");
			applicationElement.addElement("id").setText(appId);
			applicationElement.addElement("version").setText(appVersion);
			FileUtils.write(descpFile, document.asXML(), "UTF-8");
		}catch (IOException e) {
			throw new ERPException(String.format("生成应用%s描述文件异常", appId), e);
		}
		
		File file = new File(FrameworkEnvironment.getDravedorDir(), "BakProject/" + gpkFile.getName());
		try {
			ZipUtil.zipFiles(gpkFile, "", solutionFile, desktopFile, descpFile);
			// An earlier package of the same app is deleted before the new one is moved into its
			// place.
			if(file.exists()){
				file.delete();
			}
			FileUtils.moveFile(gpkFile, file);
		} catch (IOException e) {
			throw new ERPException(String.format("应用%s整体打包时出现异常", appId), e);
		}
		
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// Layers are resolved again after the package is in place, before the file is returned.
		layerDefinationManager.resolveLayers();
		return file;
	}

}
