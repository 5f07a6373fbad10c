package dravedor.designer.got.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * VTD解析XML工具类
 */
public abstract class VTDUtils {

	/**
	 * 解析XML文件
	 * 
	 * @param xmlPath 文件路径
	 * @return xml导航，可用于解析
	 * @throws IOException  xml文件未找到，或读取异常
	 * @throws VTDException VTD解析异常
	 */
	public static VTDNav parseXML(Path xmlPath) throws IOException, VTDException {
		// Files.notExists is false when existence cannot be determined, so such a path goes on to
		// readAllBytes and fails there. A null path gives FileNotFoundException with "null" in the
		// message.
		if (xmlPath != null && !Files.notExists(xmlPath)) {
			byte[] docBytes = Files.readAllBytes(xmlPath);
			return parseXML(docBytes);
		} else {
			throw new FileNotFoundException(String.format("%s文件未找到！", xmlPath));
		}
	}

	/**
	 * 解析XML文件
	 * 
	 * @param xml 文件xml字符串
	 * @return xml导航，可用于解析
	 * @throws IOException  xml文件未找到，或读取异常
	 * @throws VTDException VTD解析异常
	 */
	public static VTDNav parseXML(byte[] xml) throws IOException, VTDException {
		VTDGen gen = new VTDGen();
		gen.setDoc(xml);
		// false turns namespace awareness off, so prefixed names are matched literally.
		gen.parse(false);
		return gen.getNav();
	}

	/**
	 * 获得当前元素名称
	 * 
	 * @param nav
	 * @return
	 * @throws NavException
	 */
	public static String getName(VTDNav nav) throws NavException {
		// For an element the current token is its name.
		return nav.toString(nav.getCurrentIndex());
	}

	/**
	 * 判断是否拥有该属性
	 * 
	 * @param nav
	 * @param attributeName
	 * @return
	 * @throws NavException
	 */
	public static boolean hasAttribute(VTDNav nav, String attributeName) throws NavException {
		return nav.hasAttr(attributeName);
	}

	/**
	 * 得到当前元素指定的属性值 如果元素存在，属性不存在则返回null
	 * 
	 * @param nav           xml导航
	 * @param attributeName 属性名称
	 * @return 属性值，如果存在传递的是有效属性名称
	 * @throws NavException
	 */
	public static String getAttributeValue(VTDNav nav, String attributeName) throws NavException {
		String value = null;
		int valueIndex = nav.getAttrVal(attributeName);
		// -1 is VTD's result for an attribute that is not present.
		if (valueIndex != -1) {
			value = nav.toString(valueIndex);
		}
		return value;
	}

	/**
	 * 得到当前元素所有属性
	 * 
	 * @param nav xml导航
	 * @return 属性值，如果属性值不存在，value为null
	 * @throws PilotException
	 * @throws NavException
	 */
	public static Map<String, String> getAttributes(VTDNav nav) throws PilotException, NavException {
		Map<String, String> attributes = new LinkedHashMap<>();
		AutoPilot pilot = new AutoPilot(nav);
		pilot.selectAttr("*");
		int index = -1;
		// iterateAttr returns the attribute name token, and the value is looked up by that name.
		while ((index = pilot.iterateAttr()) != -1) {
			String attrName = nav.toString(index);
			int valueIndex = nav.getAttrVal(attrName);
			if (valueIndex != -1){
				attributes.put(attrName, nav.toString(valueIndex));
			}else{
				attributes.put(attrName, null);
			}
		}
		// The pilot is reset so it holds no state after the loop.
		pilot.resetXPath();
		return attributes;
	}

	/**
	 * 移动到根元素
	 * 
	 * @param nav xml导航
	 * @return 是否移动成功
	 * @throws NavException
	 */
	public static boolean toRootElement(VTDNav nav) throws NavException {
		return toElement(nav, null, VTDNav.ROOT);
	}

	/**
	 * 移动到父元素 <br>
	 * 如果是根元素则不移动
	 * 
	 * @param nav xml导航
	 * @return 是否移动成功
	 * @throws NavException
	 */
	public static boolean toParent(VTDNav nav) throws NavException {
		// At the root P is not tried, and the cursor stays put.
		if (nav.getRootIndex() != nav.getCurrentIndex()) {
			return toElement(nav, null, VTDNav.P);
		}
		return false;
	}

	/**
	 * 移动到第一个子元素
	 * 
	 * @param nav xml导航
	 * @return 是否成功
	 * @throws NavException
	 */
	public static boolean toFirstChildElement(VTDNav nav) throws NavException {
		return toFirstChildElement(nav, null);
	}

	/**
	 * 移动到子级节点特定名称的第一个元素
	 * 
	 * @param nav         xml导航
	 * @param elementName 元素名称
	 * @return 是否成功
	 * @throws NavException
	 */
	public static boolean toFirstChildElement(VTDNav nav, String elementName) throws NavException {
		return toElement(nav, elementName, VTDNav.FC);
	}

	/**
	 * 移动到前一个兄弟元素
	 * 
	 * @param nav xml导航
	 * @return 是否成功
	 * @throws NavException
	 */
	public static boolean toPrevSiblingElement(VTDNav nav) throws NavException {
		return toPrevSiblingElement(nav, null);
	}

	/**
	 * 移动到前一个兄弟节点的特定名称的元素
	 * 
	 * @param nav         xml导航
	 * @param elementName 元素名称
	 * @return 是否成功
	 * @throws NavException
	 */
	public static boolean toPrevSiblingElement(VTDNav nav, String elementName) throws NavException {
		return toElement(nav, elementName, VTDNav.PS);
	}

	/**
	 * 移动到下一个兄弟元素
	 * 
	 * @param nav xml导航
	 * @return 是否成功
	 * @throws NavException
	 */
	public static boolean toNextSiblingElement(VTDNav nav) throws NavException {
		return toNextSiblingElement(nav, null);
	}

	/**
	 * 移动到下一个兄弟节点的特定名称的元素
	 * 
	 * @param nav         xml导航
	 * @param elementName 元素名称
	 * @return 是否成功
	 * @throws NavException
	 */
	public static boolean toNextSiblingElement(VTDNav nav, String elementName) throws NavException {
		return toElement(nav, elementName, VTDNav.NS);
	}

	private static boolean toElement(VTDNav nav, String elementName, int direction) throws NavException {
		// Locks the shared cursor. This only helps if other users of the same nav lock it as well.
		synchronized (nav) {
			// A blank name moves to any element in the given direction.
			if (StringUtils.isBlank(elementName)) {
				return nav.toElement(direction);
			} else {
				return nav.toElement(direction, elementName);
			}
		}
	}

	/**
	 * 获得当前元素以后满足XPath的元素
	 * 
	 * @param nav xml导航
	 * @return 是否能够找到满足条件的元素，true：已经移动到找到的元素
	 * @throws XPathParseException
	 * @throws XPathEvalException
	 * @throws NavException
	 */
	public static boolean toXPathElement(VTDNav nav, String xpath)
			throws XPathParseException, XPathEvalException, NavException {
		synchronized (nav) {
			AutoPilot pilot = new AutoPilot(nav);
			pilot.selectXPath(xpath);
			// Only the first match is evaluated, and the cursor is left on it.
			int index = pilot.evalXPath();
			pilot.resetXPath();
			return index != -1;
		}
	}

	/**
	 * 当前位置xml字符串
	 * 
	 * @param nav
	 * @return
	 * @throws IOException
	 */
	public static String asXML(VTDNav nav) throws IOException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			nav.dumpXML(out);
			out.flush();
			// The bytes are always decoded as UTF-8, whatever encoding the document declares.
			return out.toString("UTF-8");
		}
	}

	/**
	 * 将当前游标位置字段输出为字符串
	 * 
	 * @param nav
	 * @return
	 * @throws NavException
	 * @throws IOException
	 */
	public static String dumpFragment(VTDNav nav) throws NavException, IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
			nav.dumpFragment(bos);
			return bos.toString("utf-8");
		}
	}

	/**
	 * 转义字符 <>
	 * 
	 * @param content
	 * @return
	 */
	public static String escapeChar(String content) {
		// Only < and > are replaced. Use escapeAttr where & or quotes must be escaped.
		return content.replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * 转义属性值中的字符 &amp; &lt; &gt; "
	 */
	public static String escapeAttr(String value) {
		// & goes first so that the entities added by the later replacements are not escaped again:
		// "<" becomes "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
