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
 * The sample server in embedded Tomcat on a free port, one per test class; its temp dir is private to the test JVM
 */
public final class RunningServer {
	/** the sample data area (WEB-INF/config/DataArea.xml) */
	public static final String DATA_AREA = "dev";
	private static final String WEB_APP = "Project/Server/DravedorERP";

	private static Tomcat tomcat;

	/**
	 * A copy of the sample web app under dir, which becomes g3.dir (the server started next runs on the copy)
	 *
	 * @return the copy's web app dir
	 */
	public static File copyWebApp(File dir) throws IOException {
		File containerDir = new File(dir, WEB_APP);
		FileUtils.copyDirectory(new File(System.getProperty("g3.dir"), WEB_APP), containerDir);
		System.setProperty("g3.dir", dir.getAbsolutePath());
		return containerDir;
	}

	public static void start() throws Exception {
		File tmp = new File("target/test-tmp/" + ProcessHandle.current().pid()).getAbsoluteFile();
		tmp.mkdirs();
		System.setProperty("java.io.tmpdir", tmp.getPath());
		tomcat = TomcatLauncher.start(0);
		assertTrue("服务器未启动", ServerStat.getStat().isStarted());
	}

	/**
	 * For a class that needs nothing before the start but the sample tables: {@code @ClassRule public static final TestRule SERVER =
	 * RunningServer.forClass();} creates them if missing (the data area "dev" runs only on them), starts the server before the
	 * class's @BeforeClass methods and stops it after its @AfterClass methods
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
					stop();
				}
			}
		};
	}

	public static void stop() throws Exception {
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

	/** Answer of a request: status and body */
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
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream input = in) {
				input.transferTo(bytes);
			}
		}
		return new Answer(status, bytes.toString(StandardCharsets.UTF_8));
	}
}
