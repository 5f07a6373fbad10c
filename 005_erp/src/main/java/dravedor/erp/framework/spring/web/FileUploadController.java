/*
 * Handles multipart uploads at /upload. It passes the raw request and response to
 * FileUpLoadManager.proccess and then answers with a fixed success JSON.
 */
package dravedor.erp.framework.spring.web;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileUpLoadManager;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件上传：multipart请求交{@link FileUpLoadManager}保存，参数path为保存位置
 */
@RestController
public class FileUploadController {

	@PostMapping(value = "/upload", produces = "application/json;charset=UTF-8")
	public String upload(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException {
		// The request arrives unparsed because the DispatcherServlet has no multipart
		// configuration. Any exception thrown here skips the success reply.
		ObjectContainer.getInstance(FileUpLoadManager.class).proccess(request, response);
		return "{\"success\":true}";
	}
}
