/*
 * Feeds enum, data type and table entity XML files into the in-memory dictionary it extends.
 * addDatadictionary finds each type's folder under a data dictionary directory. Both public entry
 * points reduce to a collection of files, which the private overload reads into strings before
 * handing the batch to the add method for that type.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 本地数据字典：从本地GOT实体XML文件（枚举、数据类型、表）加载数据字典
 */
public class LocalDatadictionary extends MemoryDatadictionary {

	/**
	 * 加载数据字典目录（&lt;模型目录&gt;/got/datadictionary）下enums、datatypes、tables中的实体XML
	 */
	public void addDatadictionary(File datadictionaryDir) {
		for (EntityType entityType : Arrays.asList(EntityType.Enum, EntityType.DataType, EntityType.Table)) {
			String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);
			// The type's relative path without its first segment is resolved against
			// datadictionaryDir: for a path a/b/c the folder is datadictionaryDir/b/c. Folders
			// that are missing are skipped.
			File entityDir = new File(datadictionaryDir, relativePath.substring(relativePath.indexOf('/') + 1));
			if (entityDir.isDirectory()) {
				// Lists only .xml files directly in the folder, without recursion.
				addEntityFiles(entityType, FileUtils.listFiles(entityDir, new String[] { "xml" }, false));
			}
		}
	}

	/**
	 * @param entityFiles K为实体名称，V为实体XML文件
	 */
	public void addEntityFiles(EntityType entityType, Map<String, File> entityFiles) {
		addEntityFiles(entityType, entityFiles.values());
	}

	private void addEntityFiles(EntityType entityType, Collection<File> entityFiles) {
		// Every file is read before any is added. One read error therefore throws ERPException and
		// nothing from that batch reaches the dictionary.
		String[] documents = entityFiles.stream().map(file -> {
			try {
				return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("读取实体XML文件错误：%s", file), e);
			}
		}).toArray(String[]::new);
		switch (entityType) {
		case Enum -> addEnumDocuments(documents);
		case DataType -> addDataTypeDocuments(documents);
		case Table -> addTableDocuments(documents);
		// Any entity type other than these three is rejected with an error.
		default -> throw new ERPException(ERPExceptionType.ERROR, String.format("%s不是数据字典实体类型", entityType));
		}
	}
}
