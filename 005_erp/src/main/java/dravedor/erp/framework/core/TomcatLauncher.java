package dravedor.erp.framework.core;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * 以嵌入的Tomcat 9运行DravedorERP Web应用：Web应用目录为&lt;g3.dir&gt;/Project/Server/DravedorERP，
 * 端口为第一个参数（默认8080），只监听本机
 */
public class TomcatLauncher {

	public static Tomcat start(int port) throws LifecycleException {
		File containerDir = new File(System.getProperty("g3.dir"), "Project/Server/DravedorERP");
		Tomcat tomcat = new Tomcat();
		// Uses a separate work directory per port under the temp dir, so launchers on different
		// ports do not share Tomcat's working files. Example: port 8080 uses
		// DravedorERP-tomcat.8080.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "DravedorERP-tomcat." + port).getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.setAddDefaultWebXmlToWebapp(false);
		Context context = tomcat.addWebapp("", containerDir.getAbsolutePath());
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		Tomcat.addDefaultMimeTypeMappings(context);
		// The static-content DefaultServlet is added by hand because the default web.xml was
		// turned off above.
		Tomcat.addServlet(context, "default", new DefaultServlet()).addMapping("/");
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws LifecycleException {
		// A non-numeric first argument makes parseInt throw before Tomcat starts.
		Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
				tomcat.destroy();
			} catch (LifecycleException e) {
				e.printStackTrace();
			}
		}));
		tomcat.getServer().await();
	}
}
