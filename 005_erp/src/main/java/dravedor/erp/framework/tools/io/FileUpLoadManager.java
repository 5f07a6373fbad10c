/*
 * Single entry point that handles a file-upload servlet request together with its response.
 */
package dravedor.erp.framework.tools.io;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件上传处理
 */
public interface FileUpLoadManager {
	void proccess(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException;
}
