/*
 * Static holder for one embedded Tomcat per test class. A caller may first call copyWebApp to run
 * the server on a copy, then start, which also sets a private temporary directory for this JVM.
 * port, context and post all read the tomcat field, so they need start to have run. forClass wraps
 * a whole test class in table creation, start and stop.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
 * 样例服务器：在嵌入的Tomcat中运行于空闲端口，每个测试类一个；临时目录为本测试JVM私有
 */
public final class RunningServer {
	/** 样例数据区（WEB-INF/config/DataArea.xml） */
	public static final String DATA_AREA = "dev";
	/**
	 * Path of the web app relative to g3.dir.
	 */
	private static final String WEB_APP = "Project/Server/DravedorERP";

	private static Tomcat tomcat;

	/**
	 * 在dir下复制样例Web应用，dir成为g3.dir（随后启动的服务器运行在副本上）
	 *
	 * @return 副本的Web应用目录
	 */
	public static File copyWebApp(File dir) throws IOException {
		File containerDir = new File(dir, WEB_APP);
		// The copy is taken from the current g3.dir before the property is changed; a second call
		// would therefore copy from the first copy.
		FileUtils.copyDirectory(new File(System.getProperty("g3.dir"), WEB_APP), containerDir);
		System.setProperty("g3.dir", dir.getAbsolutePath());
		return containerDir;
	}

	public static void start() throws Exception {
		// Keying the folder by process id keeps test JVMs that run at the same time from sharing
		// temporary files.
		File tmp = new File("target/test-tmp/" + ProcessHandle.current().pid()).getAbsoluteFile();
		tmp.mkdirs();
		System.setProperty("java.io.tmpdir", tmp.getPath());
		// Port 0 lets the server pick a free port; port() reports the port it actually bound.
		tomcat = TomcatLauncher.start(0);
		assertTrue("服务器未启动", ServerStat.getStat().isStarted());
	}

	/**
	 * 供启动前只需要样例表的测试类使用：{@code @ClassRule public static final TestRule SERVER = RunningServer.forClass();}
	 * 样例表不存在时建立（数据区dev只在有样例表时运行），在该类的@BeforeClass方法之前启动服务器，在其@AfterClass方法之后停止
	 */
	public static TestRule forClass() {
		return (base, description) -> new Statement() {
			@Override
			public void evaluate() throws Throwable {
				try {
					SampleDatabase.createSampleTables();
					start();
					base.evaluate();
				} finally {
					// stop runs even if table creation, start or a test fails.
					stop();
				}
			}
		};
	}

	public static void stop() throws Exception {
		// The null check lets stop run when start never succeeded; the field is not cleared
		// afterwards.
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	public static int port() {
		return tomcat.getConnector().getLocalPort();
	}

	public static Context context() {
		return (Context) tomcat.getHost().findChild("");
	}

	/** 请求的应答：状态码与正文 */
	public static final class Answer {
		public final int status;
		public final String body;

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	public static Answer post(String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		int status = connection.getResponseCode();
		// For statuses of 400 and above, HttpURLConnection's getInputStream throws, so the error
		// stream is read instead.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// getErrorStream can return null when there is no body, and the result is then an empty
		// string.
		if (in != null) {
			try (InputStream input = in) {
				input.transferTo(bytes);
			}
		}
		return new Answer(status, bytes.toString(StandardCharsets.UTF_8));
	}
}
