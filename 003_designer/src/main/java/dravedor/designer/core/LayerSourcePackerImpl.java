/*
 * Packages one layer into a target directory as a class jar, a source jar and a javadoc jar, and
 * copies the layer's library directory next to them. packLayerSource runs these steps in that
 * order. A failure in class packing or the library copy aborts with an ERPException, while source
 * and javadoc failures are only logged. Layer directories come from LayerLocator,
 * LayerDefinationManager and DravedorEnvironment, all fetched through ObjectContainer. isPack
 * filters the relative paths for all three jars.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class LayerSourcePackerImpl implements LayerSourcePacker  {

	/**
	 * Shared by all instances, and also used from the javadoc stream-reader threads.
	 */
	private static Logger log = Logger.getLogger(LayerSourcePackerImpl.class);
	
	/**
	 * 根据层打包
	 * @param layerName 层名
	 */
	@Override
	public void packLayerSource(String layerName, File targetPath) {
		// Anything thrown here that is not caught by the inner catches, that is class packing or
		// the library copy, is wrapped in a single ERPException.
		try {
			if (!targetPath.exists())
				targetPath.mkdirs();
			
			//1.打包class
			log.debug("pack class");
			// Runs first, so if the class jar fails, no source jar, javadoc jar or library copy is
			// attempted.
			packClass(layerName, targetPath);
			
			
			//2.打包源码
			log.debug("pack source");
			// Source and javadoc packing each have their own catch, so a failure in one is logged
			// as a warning and the next step still runs.
			try {
				packSource(layerName, targetPath);
			} catch(Exception ex) {
				log.warn(String.format("打包层源码时出现错误：%s", layerName), ex);
			}
			
			//3.打包JavaDoc
			log.debug("pack doc");
			try {
				packDoc(layerName, targetPath);
			} catch(Exception ex) {
				log.warn(String.format("打包层JavaDoc时出现错误：%s", layerName), ex);
			}
			
			//4.复制依赖库
			File libDir = ((LayerLocator)ObjectContainer.getInstance(LayerLocator.class)).getLayerLibDir(layerName);
			if(libDir.exists())
				FileUtils.copyDirectoryToDirectory(libDir, targetPath);
			
		} catch (Exception e) {
			throw new ERPException("打包层源码时出现错误：",e);
		}
	}

	/**
	 * 打包字节码文件
	 * @param layerName 层名称
	 * @param targetPath 输出路径
	 * @throws IOException
	 */
	private void packClass(String layerName, File targetPath) throws IOException {
		// For layerName "sales" this produces targetPath/layer_sales.jar.
		File file = new File(targetPath, String.format("layer_%s.jar",layerName));
		file.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes mainAtt = manifest.getMainAttributes();
		mainAtt.put(new Attributes.Name("Manifest-Version"), "1.0");
		mainAtt.put(new Attributes.Name("Sealed"), "true");
		// Records the framework version that built the jar in its manifest, alongside the sealing
		// flag above.
		mainAtt.put(new Attributes.Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());
		
		//取层定义管理器实例
		LayerDefinationManager lmgr = (LayerDefinationManager)ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination ld = lmgr.getLayer(layerName);
		
		try(JarOutputStream jos = new JarOutputStream(new FileOutputStream(file),manifest)) {
			
			File layerClassRoot = new File(ld.getLayerBinaryDir(), "classes");
			if (!layerClassRoot.exists()) {
				throw new ERPException(String.format("层%s字节码文件目录不存在：%s", layerName, layerClassRoot.getAbsolutePath()));
			}
			
			// listFilesAndDirs walks recursively and includes the root itself. The root is removed
			// next because its path has no trailing part, and substring(length + 1) on it would
			// throw StringIndexOutOfBoundsException.
			Collection<File> files = FileUtils.listFilesAndDirs(layerClassRoot, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			files.remove(layerClassRoot);
			for (File f : files) {
				// Strips the root plus one separator, for example /x/classes/a/B.class gives
				// a/B.class.
				String path = f.getAbsolutePath().substring(layerClassRoot.getAbsolutePath().length() + 1);
				if (isPack(path,layerName)) {
					if (f.isFile()) {
						// Jar entry names always use '/', whatever the platform separator is.
						JarEntry je = new JarEntry(path.replace(File.separatorChar, '/'));
						je.setMethod(JarEntry.DEFLATED);
						je.setTime(f.lastModified());
						jos.putNextEntry(je);
						byte[] buffer = new byte[4096];
						try (InputStream in = new FileInputStream(f)) {
							for (int length; (length = in.read(buffer, 0, buffer.length)) != -1;) {
								jos.write(buffer, 0, length);
							}
						}
					} else {
						// Directory entries end in '/' and are STORED. STORED entries need their
						// size and CRC set before putNextEntry, hence the zero values here.
						JarEntry je = new JarEntry(path.replace(File.separatorChar, '/') + "/");
						je.setMethod(JarEntry.STORED);
						je.setTime(f.lastModified());
						je.setSize(0);
						je.setCrc(0);
						jos.putNextEntry(je);
					}
				}
			}			
		}
	}
	
	/**
	 * 打包源码文件
	 * @param layerName 层名称
	 * @param targetPath 输出路径
	 * @throws IOException
	 */
	private void packSource(String layerName, File targetPath) throws IOException {

		File file = new File(targetPath, "layer_" + layerName + "-source.jar");
		file.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes mainAtt = manifest.getMainAttributes();
		mainAtt.put(new Attributes.Name("Manifest-Version"), "1.0");
		mainAtt.put(new Attributes.Name("Sealed"), "true");
		
		// 取层存取器实例
		LayerLocator pl = (LayerLocator) ObjectContainer.getInstance(LayerLocator.class);

		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(file), manifest)) {
			File source = pl.getLayerSourceRootDir(layerName);
			// listFiles returns regular files only, so every entry here goes through the file
			// branch.
			Collection<File> files = FileUtils.listFiles(source, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			for (File f : files) {
				String path = f.getAbsolutePath().substring(source.getAbsolutePath().length() + 1);
				if (isPack(path, layerName)) {
					JarEntry je = new JarEntry(path.replace(File.separatorChar, '/'));
					if (f.isFile()) {
						je.setMethod(JarEntry.DEFLATED);
						je.setTime(f.lastModified());
						jos.putNextEntry(je);
						byte[] buffer = new byte[4096];
						try (InputStream in = new FileInputStream(f);) {
							for (int length; (length = in.read(buffer, 0, buffer.length)) != -1;) {
								jos.write(buffer, 0, length);
							}
						}
					} else {
						je.setMethod(JarEntry.STORED);
						je.setSize(0);
						je.setCrc(0);
						je.setTime(f.lastModified());
						jos.putNextEntry(je);
					}
				}
			}
		}
	}
	
	/**
	 * 打包帮助文档
	 * @param layerName 层名称
	 * @param targetPath 输出路径
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void packDoc(String layerName, File targetPath) throws Exception {
		// 准备结果文件
		File file = new File(targetPath, "layer_" + layerName + "-javadoc.jar");
		file.getParentFile().mkdirs();
		
		// 生成临时输出目录
		File output = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		output.mkdirs();
		File argFile = File.createTempFile("javadoc-arguments", ".tmp");
		

		
		// Options are collected here and later written to an argument file passed to javadoc with
		// '@', instead of on the command line.
		ArrayList<String> command = new ArrayList<>();
		command.add("-d");
		command.add(output.getAbsolutePath());

		command.add("-sourcepath");
		
		// 添加源码路径
		File sourceDir = ((LayerLocator)ObjectContainer.getInstance(LayerLocator.class)).getLayerSourceRootDir(layerName);
		command.add(sourceDir.getAbsolutePath());

		command.add("-classpath");
		// The classpath starts with every jar found recursively under the base directory's lib
		// folder.
		Collection<File> files = FileUtils.listFiles(new File(((DravedorEnvironment)ObjectContainer.getInstance(DravedorEnvironment.class)).getBaseDir(), "lib"), new String[]{"jar"}, true);
		
		//添加当前层本身。
		files.add(((LayerLocator)ObjectContainer.getInstance(LayerLocator.class)).getLayerClassesDir(layerName));
		
		//添加基础框架
		files.addAll(FileUtils.listFiles(new File(((DravedorEnvironment)ObjectContainer.getInstance(DravedorEnvironment.class)).getLibDir(), "framework"), new String[]{"jar"}, false));
		//添加编译要用到的库
		files.addAll(FileUtils.listFiles(new File(((DravedorEnvironment)ObjectContainer.getInstance(DravedorEnvironment.class)).getLibDir(), "tomcat"), new String[]{"jar"}, false));
		
		//通遍所有下层
		LayerDefinationManager mgr = (LayerDefinationManager)ObjectContainer.getInstance(LayerDefinationManager.class);
		// Walks down the layer chain, adding each layer's library jars. It stops when a lower
		// layer is not found or when the lower layer name is the sentinel checked below.
		LayerDefination currentLayer = mgr.getLayer(layerName);
		while(currentLayer != null) {
			files.addAll(FileUtils.listFiles(((LayerLocator)ObjectContainer.getInstance(LayerLocator.class)).getLayerLibDir(currentLayer.getLayerName()), new String[] {"jar"},true));
			String lowerLayer = currentLayer.getLowerLayer();
			if("Dravedor_ERP_No_More_Layer".equals(lowerLayer))
				break;
			currentLayer = mgr.getLayer(lowerLayer);
		}
		// Each path is prefixed with the path separator, and the first one is dropped at 235. For
		// a.jar and b.jar on Windows, ";a.jar;b.jar" becomes "a.jar;b.jar".
		StringBuffer bufClasspath = new StringBuffer();
		for(File f : files) {
			bufClasspath.append(File.pathSeparatorChar).append(f.getAbsolutePath());
		}

		// Quoted so that the whole classpath stays one argument inside the argument file.
		command.add("\"" + (bufClasspath.length() > 0 ? bufClasspath.substring(1):"") + "\"");
		command.add("-protected");
		// Option and value share one element, because the file writer separates elements with
		// spaces anyway.
		command.add("-source 1.8");
		command.add("-encoding UTF-8");
		command.add("-docencoding UTF-8");
		command.add("-doctitle '" + layerName + " API'");
		command.add("-windowtitle '" + layerName +" API'");
		command.add("-use");
		command.add("-version");
		command.add("-author");
		command.add("-splitindex");
		
		File layerRoot = ((LayerLocator)ObjectContainer.getInstance(LayerLocator.class)).getLayerSourceDir(layerName);
		// FalseFileFilter for files makes this return only directories, root included.
		Collection<File> packages = FileUtils.listFilesAndDirs(layerRoot, FalseFileFilter.FALSE, TrueFileFilter.TRUE);
		for (File packageDir : packages) {
			// Only directories that directly hold .java files count as packages.
			Collection<File> srcs = FileUtils.listFiles(packageDir, new String[] { "java" }, false);
			if (srcs.isEmpty())
				continue;
			// The path is taken relative to the source root, not layerRoot, so layerRoot must lie
			// inside sourceDir. For example, sourceDir/com/acme becomes package com.acme.
			String path = packageDir.getAbsolutePath().substring(sourceDir.getAbsolutePath().length() + 1);
			if (isPack(path, layerName)) {
				command.add(path.replace(File.separatorChar, '.')); //包名
			}
		}
		
		// Each argument is followed by one space and written as UTF-8.
		try(BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(argFile),"UTF-8"))) {
			for(int i = 0; i < command.size(); i++) {
				String s = command.get(i);
				writer.write(s);
				writer.write(' ');
			}
		}
		// Runs the JDK's javadoc.exe from the Dravedor directory, reading all options from the
		// argument file.
		Process process = Runtime.getRuntime().exec(new File(((DravedorEnvironment)ObjectContainer.getInstance(DravedorEnvironment.class)).getDravedorDir(), "Java/jdk/bin/javadoc.exe").getAbsolutePath() + " @" + argFile.getAbsolutePath());
		
		// Standard output is read on its own thread, decoded as GBK and logged at info once the
		// stream ends, so the process is not blocked by a full pipe.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				InputStream in = null;
				
				StringBuffer bufErrors = new StringBuffer();
				try {
					in = process.getInputStream();
					byte[] buf = new byte[2048];
					int count = -1;
					while((count = in.read(buf)) != -1) {
						bufErrors.append(new String(buf,0, count,"GBK"));
					}
					log.info(bufErrors.toString());
				} catch (IOException e) {
					//不太可能
				} finally {
					try {
						if(in != null) {
							in.close();
						}
					} catch(IOException ex) {
						
					}
				}
			}
		}).start();
		// Standard error is drained separately in the platform charset and logged at debug only
		// when it is non-empty.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				InputStream in = null;
				try {
					StringBuffer bufErrors = new StringBuffer();
					in = process.getErrorStream();
					byte[] buf = new byte[2048];
					int count = -1;
					while((count = in.read(buf)) != -1) {
						bufErrors.append(new String(buf,0, count));
					}
					
					if(bufErrors.length() > 0) {
						log.debug(String.format("打包层的JavaDoc时出现错误：%s",bufErrors.toString()));
					}
				} catch (IOException e) {
				} finally {
					try {
						if(in != null)
						in.close();
					} catch(IOException ex) {
						
					}
				}
			}
		}).start();
		// Blocks until javadoc exits so the output directory is complete before it is jarred.
		process.waitFor();
		argFile.delete();
		
		Manifest manifest = new Manifest();
		Attributes mainAtt = manifest.getMainAttributes();
		mainAtt.put(new Attributes.Name("Manifest-Version"), "1.0");
		
		// listFiles with null extensions returns every file under the output directory
		// recursively, and entry names are relative to that directory.
		try(JarOutputStream jos = new JarOutputStream(new FileOutputStream(file), manifest)) {
			files = FileUtils.listFiles(output, null, true);
			for(File f : files) {
				JarEntry je = new JarEntry(f.getAbsolutePath().substring(output.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
				je.setMethod(JarEntry.DEFLATED);
				je.setTime(f.lastModified());
				jos.putNextEntry(je);
				byte[] buffer = new byte[4096];
				try(InputStream in = new FileInputStream(f)) {
					for (int length; (length = in.read(buffer, 0, buffer.length)) != -1;) {
						jos.write(buffer, 0, length);
					}
				}
			}
		}
		try {
			// Cleanup errors are ignored so the finished javadoc jar is still returned.
			FileUtils.deleteDirectory(output);
		} catch(Exception e) {
			
		}
		try {
			argFile.delete();
		} catch(Exception e) {
			
		}
	}
	

	/**
	 * Rejects only blank relative paths, so every non-empty path found is packed.
	 */
	private boolean isPack(String path, String layerName) {
		if (StringHelper.isBlank(path))
			return false;
		return true;
	}

}
