/*
 * Stores design notes for an entity and its inner nodes, one XML file per entity under the
 * container directory. setDoc reads the file or starts a new DesignDoc root, replaces the Doc
 * whose innerId matches, and saves the whole document. getDoc returns the matching Doc as XML
 * text. Both methods are synchronized on the class, so a read-modify-write in setDoc cannot
 * interleave with another call in the same JVM. A null innerId counts as the empty string
 * throughout.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 实体及其内部节点的设计说明，每个实体一个文件：&lt;容器目录&gt;/designer/designdocs/&lt;实体ID&gt;.xml，
 * 内容为&lt;DesignDoc entityId=""&gt;&lt;Doc innerId=""&gt;&lt;Text/&gt;&lt;Remark/&gt;&lt;/Doc&gt;&lt;/DesignDoc&gt;，innerId为空表示实体本身
 */
public final class DesignDoc {

	/**
	 * 设置设计说明，说明与备注均为空时删除该节点的说明
	 */
	public static synchronized void setDoc(String entityId, String innerId, String text, String remark) {
		File file = getDocFile(entityId);
		Document document = file.isFile() ? FileUtils.readFileToDocument(file)
				: DocumentHelper.createDocument(DocumentHelper.createElement("DesignDoc").addAttribute("entityId", entityId));
		// Removing any existing Doc first makes setDoc replace the entry rather than duplicate it.
		// When both text and remark are empty nothing is added back, so the entry ends up deleted
		// while the file is still saved.
		Element doc = getDocElement(document, innerId);
		if (doc != null) {
			document.getRootElement().remove(doc);
		}
		if (!StringUtils.isEmpty(text) || !StringUtils.isEmpty(remark)) {
			// Null parts are written as empty strings, so every Doc written here has both a Text
			// and a Remark child.
			doc = document.getRootElement().addElement("Doc").addAttribute("innerId", innerId == null ? "" : innerId);
			doc.addElement("Text").setText(text == null ? "" : text);
			doc.addElement("Remark").setText(remark == null ? "" : remark);
		}
		FileIOXML.saveDocument(file.getAbsolutePath(), document);
	}

	/**
	 * @return 设计说明&lt;Doc innerId=""&gt;&lt;Text/&gt;&lt;Remark/&gt;&lt;/Doc&gt;，没有时返回null
	 */
	public static synchronized String getDoc(String entityId, String innerId) {
		File file = getDocFile(entityId);
		Element doc = file.isFile() ? getDocElement(FileUtils.readFileToDocument(file), innerId) : null;
		return doc == null ? null : doc.asXML();
	}

	private static Element getDocElement(Document document, String innerId) {
		String id = innerId == null ? "" : innerId;
		// Returns the first Doc whose innerId matches; any later duplicates are ignored.
		for (Object doc : document.getRootElement().elements("Doc")) {
			if (id.equals(((Element) doc).attributeValue("innerId"))) {
				return (Element) doc;
			}
		}
		return null;
	}

	private static File getDocFile(String entityId) {
		// Null throws. Otherwise only word characters and dots are accepted: for example a.b.X
		// passes, and any id containing a slash or a space is rejected before a path is built.
		if (entityId == null || !entityId.matches("[\\w.]+")) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的实体编号：%s", entityId));
		}
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
				String.format("designer/designdocs/%s.xml", entityId));
	}
}
