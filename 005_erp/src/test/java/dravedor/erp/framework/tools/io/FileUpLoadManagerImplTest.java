/*
 * Tests the upload endpoint against a server that a JUnit class rule starts once for the class.
 * Each test builds a multipart body by hand and posts it to /erp/upload, adding the storage path
 * as an optional URL-encoded query parameter. It then checks either the file written on disk or
 * the JSON error body. All files go under a folder name that is unique per run, so deleteFolder
 * can remove the resource-dir copy afterwards.
 */
package dravedor.erp.framework.tools.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.RunningServer.Answer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * 以multipart POST到/erp/upload上传的文件按path参数存放：@tmp/开头的在临时目录，其他的在资源目录，{suffix}取原文件的扩展名
 */
public class FileUpLoadManagerImplTest {
	/**
	 * The random UUID keeps this run's folder apart from folders left by earlier runs, so read
	 * cannot pass on a stale file, and deleteFolder removes only what this class wrote.
	 */
	private static final String FOLDER = "upload-" + UUID.randomUUID();

	@ClassRule
	public static final TestRule SERVER = RunningServer.forClass();

	@AfterClass
	public static void deleteFolder() throws Exception {
		// Only the resource-directory copy is removed here; the file uploaded with the @tmp/
		// prefix stays under the tmp directory.
		FileUtils.deleteDirectory(new File(FrameworkEnvironment.getResourceDir(), FOLDER));
	}

	private static Answer upload(String path, String fileName, String content) throws Exception {
		// A random boundary cannot occur inside the short test contents, so the server splits the
		// body only at the intended delimiters.
		String boundary = "----upload" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The part is named "file" and carries the original file name, whose extension the server
		// substitutes for {suffix}; the blank CRLF line ends the part headers.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content.getBytes(StandardCharsets.UTF_8));
		// The closing delimiter is the boundary followed by "--", which marks the end of the
		// multipart body.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// A null path sends no query string at all, which is the case the missing-path test relies
		// on; otherwise '@', '/', braces and the Chinese characters are percent-encoded.
		String query = path == null ? "" : "?path=" + URLEncoder.encode(path, "UTF-8");
		return RunningServer.post("/erp/upload" + query, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private static String read(File file) throws Exception {
		// Asserting existence first reports a missing upload with the file name, instead of an
		// IOException from readAllBytes.
		assertTrue(file + "不存在", file.isFile());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void aTmpPathStoresInTheTmpDirAnyOtherInTheResourceDirAndSuffixTakesTheOriginalExtension() throws Exception {
		// "{suffix}" becomes "csv", taken from "月报.csv", so the content is expected in 报表.csv
		// inside the tmp directory, with the @tmp/ prefix dropped from the stored path.
		assertEquals(200, upload("@tmp/" + FOLDER + "/报表.{suffix}", "月报.csv", "甲,乙").status);
		assertEquals("甲,乙", read(new File(FrameworkEnvironment.getTmpDir(), FOLDER + "/报表.csv")));

		// A path without a file-name pattern is treated as a folder, and the upload keeps its
		// original name inside it: docs/说明.txt.
		assertEquals(200, upload(FOLDER + "/docs", "说明.txt", "正文").status);
		assertEquals("正文", read(new File(FrameworkEnvironment.getResourceDir(), FOLDER + "/docs/说明.txt")));
	}

	@Test
	public void anUploadWithoutPathComesBackAsAJsonError() throws Exception {
		Answer answer = upload(null, "a.txt", "x");
		// A missing path yields status 500 with a JSON body whose success flag is false and whose
		// message names the missing path.
		assertEquals(500, answer.status);
		JSONObject error = JSON.parseObject(answer.body);
		assertEquals(Boolean.FALSE, error.get("success"));
		assertEquals("上传失败：缺少路劲信息", error.get("message"));
	}
}
