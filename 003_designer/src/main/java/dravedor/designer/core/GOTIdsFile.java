/*
 * Hands out entity ids from an Ids.xml counter file. It picks the counter for the entity type (per
 * user when the root is multi-user), forms namespace.next, checks that this id is not already in
 * the GOTManager, then writes next+1 back. The read-increment-save sequence runs inside one static
 * synchronized method, so calls within this JVM are serialized.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 实体编号文件got/Ids.xml：根元素下每个实体类型一个&lt;Id type="类型" next="下一编号"/&gt;；
 * 根元素type="multi-user"时按用户分段：&lt;User id="用户"&gt;&lt;Id .../&gt;&lt;/User&gt;
 */
public final class GOTIdsFile {

	/**
	 * 取得并递增实体类型的下一编号
	 *
	 * @param idsFile Ids.xml文件
	 * @param owner 编号文件所属（层、方案、插件或扩展）的说明，用于错误信息
	 * @param namespace 实体编号的命名空间（方案名或插件名）
	 * @return &lt;命名空间&gt;.&lt;编号&gt;
	 */
	public static synchronized String nextId(File idsFile, EntityType type, String owner, String namespace) {
		if (!idsFile.isFile()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s的实体编号文件不存在：%s", owner, idsFile.getAbsolutePath()));
		}
		Document doc = FileIOXML.loadDocument(idsFile.getAbsolutePath());
		String xpath;
		String idsType = doc.getRootElement().attributeValue("type");
		// No type attribute means one shared counter per entity type. Any root type other than
		// multi-user is rejected.
		if (idsType == null) {
			xpath = String.format("Id[@type='%s']", type);
		} else if ("multi-user".equals(idsType)) {
			// A multi-user file needs a current user; a blank user raises a WARN rather than an
			// ERROR.
			String userId = LayerChainContext.getCurrentUserId();
			if (StringUtils.isBlank(userId)) {
				throw new ERPException(ERPExceptionType.WARN, String.format("获取%s%s实体节点编号错误，未设置用户", owner, type));
			}
			xpath = String.format("User[@id='%s']/Id[@type='%s']", userId, type);
		} else {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s的Ids.xml文件的格式不正确", owner));
		}
		Element idElement = (Element) doc.getRootElement().selectSingleNode(xpath);
		if (idElement == null || idElement.attribute("next") == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("获取%s%s类型节点Id错误", owner, type));
		}
		String next = idElement.attributeValue("next");
		// For example, namespace abc with next 120 gives abc.120.
		String id = namespace + "." + next;
		// A clash with an existing entity aborts before the counter is advanced, so the file is
		// left unchanged.
		if (ObjectContainer.getInstance(GOTManager.class).getEntity(id) != null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s的实体编号%s与已有实体重复", owner, id));
		}
		// For example, next 120 becomes 121. A non-numeric next makes Long.parseLong throw
		// NumberFormatException before anything is saved.
		idElement.addAttribute("next", Long.toString(Long.parseLong(next) + 1));
		// The id is returned only after a successful save, so a counter that failed to persist
		// never yields an id.
		if (!FileIOXML.saveDocument(idsFile.getAbsolutePath(), doc)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("保存%s的实体编号文件错误：%s", owner, idsFile.getAbsolutePath()));
		}
		return id;
	}
}
