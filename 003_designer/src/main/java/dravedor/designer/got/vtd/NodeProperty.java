/*
 * Reads one Property element of a GOT node through the owning entity's shared VTDNav, located by
 * its stored index. Every accessor acquires the navigator, repositions it with recoverNode and
 * releases it in a finally block, so the navigator is released even when reading throws.
 * Navigation errors become ERROR ERPExceptions.
 */
package dravedor.designer.got.vtd;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;

/**
 * 节点的属性Properties/Property，由Name、Value子元素以及refentityid、refinnerid、innerid等XML属性组成
 */
public class NodeProperty {
	// 属性所属节点
	private final GOTNode node;
	// Property元素的索引
	private final int index;

	public NodeProperty(GOTNode node, int index) {
		this.node = node;
		this.index = index;
	}

	/**
	 * @return Property元素的XML属性
	 */
	public Map<String, String> getAttributes() {
		try {
			return VTDUtils.getAttributes(recoverProperty());
		} catch (VTDException e) {
			throw new ERPException(ERPExceptionType.ERROR, "获取属性的XML属性错误", e);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public String getName() {
		return getChildText("Name");
	}

	/**
	 * @return 属性值，Value为空时返回null
	 */
	public String getValue() {
		return getChildText("Value");
	}

	public String getRefEntityId() {
		try {
			return VTDUtils.getAttributeValue(recoverProperty(), "refentityid");
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, "获取属性的引用实体错误", e);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	private String getChildText(String childName) {
		try {
			VTDNav nav = recoverProperty();
			// A missing child element and a child without text both yield null, so callers cannot
			// tell the two apart.
			if (!VTDUtils.toFirstChildElement(nav, childName)) {
				return null;
			}
			int textIndex = nav.getText();
			return textIndex == -1 ? null : nav.toString(textIndex);
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("获取属性的%s错误", childName), e);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 加锁并将实体定位器切换到Property元素，调用方须释放定位器
	 */
	private VTDNav recoverProperty() throws NavException {
		VTDNav nav = node.getEntity().acquireEntityNav();
		// Because the navigator is shared, it is repositioned on every call rather than assumed to
		// still point at this Property.
		nav.recoverNode(index);
		return nav;
	}
}
