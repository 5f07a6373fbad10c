/*
 * 应用市场的替身（stub）：真正的应用市场无法访问，这个小程序在本机代替它，接收GDT（001 AppMarketServiceImpl）上传的方案包和插件包。
 * 它只实现客户端用到的两个接口，与客户端约定的地址前缀为 http://<主机>:55008/web：
 *   POST /web/account/login          表单 userAccount、password；成功时应答 {"errcode":0,...} 并以 Set-Cookie 下发会话
 *   POST /web/developer/add/version  带会话 Cookie 的 multipart 表单：file（包文件）、type（0正式版/1测试版）、
 *                                    appType（0方案/1方案插件）、versionlines（版本说明）；成功时应答 {"errcode":0,...}
 * 收到的包保存在存放目录中（同名文件覆盖），旁边的 <包文件名>.json 记录账号与表单字段。
 *
 * 运行（JDK 17 及以上，无需编译）：java stubs/appmarket/AppMarketStub.java 端口 存放目录 账号 密码
 *   替身自己没有账号：上传所用的账号和密码由命令行给出，缺少时不启动；只在 127.0.0.1 上监听，
 *   启动后输出一行 "AppMarketStub listening on http://127.0.0.1:<端口>/web"。
 * 客户端代码中的市场主机名是 www.appmarket.example：让它指向本机的设置见同目录的 hosts 文件
 * （JVM 参数 -Djdk.net.hosts.file=stubs/appmarket/hosts）。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppMarketStub {
	private static final String SESSION_COOKIE = "MARKETSESSION";

	record Part(String filename, byte[] content) {
		String text() {
			return new String(content, StandardCharsets.UTF_8);
		}
	}

	private final File storeDir;
	private final String account;
	private final String password;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	AppMarketStub(File storeDir, String account, String password) {
		this.storeDir = storeDir;
		this.account = account;
		this.password = password;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("用法：java stubs/appmarket/AppMarketStub.java 端口 存放目录 账号 密码");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		File storeDir = new File(args[1]);
		AppMarketStub market = new AppMarketStub(storeDir, args[2], args[3]);
		storeDir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/web/account/login", market::login);
		server.createContext("/web/developer/add/version", market::addVersion);
		server.start();
		System.out.println("AppMarketStub listening on http://127.0.0.1:" + server.getAddress().getPort() + "/web");
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				form.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
			}
		}
		if (!account.equals(form.get("userAccount")) || !password.equals(form.get("password"))) {
			answer(exchange, 1, "账号或密码错误");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/web; HttpOnly");
		answer(exchange, 0, "登录成功");
	}

	private void addVersion(HttpExchange exchange) throws IOException {
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		if (Arrays.stream(cookie.split(";")).map(String::trim).noneMatch(item -> sessions.contains(item.replaceFirst("^" + SESSION_COOKIE + "=", "")))) {
			answer(exchange, 401, "未登录");
			return;
		}
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		if (!boundary.find()) {
			answer(exchange, 400, "不是multipart表单");
			return;
		}
		Map<String, Part> parts = parseMultipart(exchange.getRequestBody().readAllBytes(), boundary.group(1));
		Part file = parts.get("file");
		if (file == null || file.filename() == null || file.filename().isBlank()) {
			answer(exchange, 400, "缺少上传文件");
			return;
		}
		for (String field : new String[] { "type", "appType" }) {
			if (parts.get(field) == null || !parts.get(field).text().matches("[01]")) {
				answer(exchange, 400, "无效的" + field);
				return;
			}
		}
		String name = new File(file.filename()).getName();
		Files.write(new File(storeDir, name).toPath(), file.content());
		String meta = String.format("{\"account\":\"%s\",\"type\":%s,\"appType\":%s,\"versionlines\":\"%s\",\"size\":%d}", account,
				parts.get("type").text(), parts.get("appType").text(),
				parts.get("versionlines") == null ? "" : parts.get("versionlines").text().replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n").replace("\r", "\\r"),
				file.content().length);
		Files.write(new File(storeDir, name + ".json").toPath(), meta.getBytes(StandardCharsets.UTF_8));
		System.out.println("AppMarketStub received " + name + " " + meta);
		answer(exchange, 0, "上传成功");
	}

	/**
	 * 按分隔符拆分multipart请求体，键为表单字段名
	 */
	static Map<String, Part> parseMultipart(byte[] body, String boundary) {
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new HashMap<>();
		int position = indexOf(data, delimiter, 0);
		while (position >= 0 && position + delimiter.length + 2 <= data.length && data[position + delimiter.length] != '-') {
			int start = position + delimiter.length + 2;
			int next = indexOf(data, delimiter, start);
			int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null, Arrays.copyOfRange(data, headerEnd + 4, next)));
			}
			position = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
				return i;
			}
		}
		return -1;
	}

	private static void answer(HttpExchange exchange, int errcode, String errmsg) throws IOException {
		byte[] json = String.format("{\"errcode\":%d,\"errmsg\":\"%s\"}", errcode, errmsg).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}
}
