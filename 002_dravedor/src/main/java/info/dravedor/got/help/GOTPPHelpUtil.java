package info.dravedor.got.help;

import dravedor.gdt.designer.core.got.validate.DoMerge;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class GOTPPHelpUtil {
	
	/**
	 * 根据类型、路径以及PP节点的名称来获得帮助信息
	 * 
	 * @param type
	 *            为type+.xml
	 * @param path
	 * @param propertyName
	 * @return
	 */
	public static String getPPHelpText(String type, String path, String propertyName) {
		String value="";
	try {
		
		// 自动生成的属性使用固定的说明
		switch(propertyName){
		case "CreatedBy":
			return "节点创建人：节点在创建的时候自动生成";
		case "CreatedDate":
			return "节点创建日期，格式yyyy-MM-dd，不可修改，节点在创建的时候自动生成";
		case "CreatedTime":
			return "节点创建时间，格式HH:mm:ss，不可修改，节点在创建的时候自动生成";
		case "ModifiedBy":
			return "节点修改人：节点在修改的时候自动生成";
		case "ModifiedDate":
			return "节点修改日期，格式yyyy-MM-dd，不可修改，节点在修改保存的时候自动生成";
		case "ModifiedTime":
			return "节点修改时间，格式HH:mm:ss，不可修改，节点在修改保存的时候自动生成";
		 
		}
	
			// The name is resolved relative to this class's package, so type "Form" reads Form.xml
			// from the same folder.
			InputStream is = GOTPPHelpUtil.class.getResourceAsStream(type + ".xml");
			Document document = new SAXReader().read(is);
			List<Element> epList = document.getRootElement().selectNodes(path);
			for (Iterator<Element> iterator = epList.iterator(); iterator.hasNext();) {
				Element element = (Element) iterator.next();
				if (element.elementText("Name").equals(propertyName)) {
					return element.elementText("Describtion");
				}

			}
		} catch (Exception e) {
			Logger.getLogger(DoMerge.class).error(e);
		}

		// Reached when no selected node matches, or after an exception, so callers get "" rather
		// than null.
		return  value;
	}
}
