package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public final class FileIO {

	/**
	 * 以UTF-8保存文本文件，目录不存在时创建
	 */
	public static void save(String path, String content) {
		try {
			FileUtils.writeStringToFile(new File(path), content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("保存文件【%s】错误", path), e);
		}
	}
}
