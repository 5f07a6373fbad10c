/*
 * Reads and edits one property element inside an entity's XML, which is indexed with VTD and found
 * again through a saved element index. Each accessor takes the entity's shared VTDNav with
 * acquireEntityNav, moves its cursor back to the property with recoverNode, reads or changes the
 * Name and Value children or the element's own attributes, and hands the navigator back in a
 * finally block. Writes go through the entity's XMLModifier while holding a lock on that modifier,
 * so edits made through different property handles on the same entity run one at a time.
 */
package dravedor.gdt.designer.service.node;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.designer.got.vtd.VTDUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GOTProperty {

	public static final String ATTRIBUTE_INNERID = "innerid";

	public static final String ATTRIBUTE_REFENTITYID = "refentityid";

	public static final String ATTRIBUTE_REFINNERID = "refinnerid";

	private GOTNode node;

	/**
	 * Element index handed to VTDNav.recoverNode so that the shared cursor can be put back on this
	 * property before any read or write.
	 */
	private int propertyIndex;

	public GOTProperty(GOTNode node, int propertyIndex) throws NavException {
		this.node = node;
		this.propertyIndex = propertyIndex;
	}

	/**
	 * Moves from the property element to its first Name child and returns that child's text; if
	 * there is no Name child, ERPException is thrown.
	 */
	public String getName() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			recoverNode();

			if (VTDUtils.toFirstChildElement(vn, "Name")) {
				return vn.toString(vn.getText());
			}

			throw new ERPException("解析Property失败!");
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Returns null when the Value element is present but has no text token, since getText gives -1
	 * for an element such as <Value/>. When the Value child is missing, the error message calls
	 * getName and node.dumpFragment, and each of these takes and releases the navigator again.
	 */
	public String getValue() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			recoverNode();

			if (VTDUtils.toFirstChildElement(vn, "Value")) {
				String value = null;
				int valueIndex = vn.getText();
				if (valueIndex != -1) {
					value = vn.toString(valueIndex);
				}

				return value;
			}

			throw new ERPException(String.format(
					"解析实体【%s %s】节点【%s】Property【%s】失败：%s",
					node.getEntity().getId(), node.getEntity().getName(),
					node.getId(), getName(), node.dumpFragment()));
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * A non-blank value is escaped and then written in one of three ways: it replaces the existing
	 * text token, it is inserted right after the <Value> start tag when there is no text, or, when
	 * the value is blank, the existing text token is removed. A blank value with no existing text
	 * changes nothing. The edits are recorded in the XMLModifier and are not applied to the
	 * navigator that was just read.
	 */
	public synchronized void setValue(String value) throws VTDException,
			IOException {

		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();

			synchronized (xm) {
				// The cursor is moved inside the modifier lock, so another writer cannot move the
				// shared navigator between this step and the token index being read below.
				recoverNode();

				if (StringUtils.isNotBlank(value)) {
					value = VTDUtils.escapeChar(value);
				}

				if (VTDUtils.toFirstChildElement(vn, "Value")) {
					int textIndex = vn.getText();
					if (textIndex != -1) {
						if (StringUtils.isNotBlank(value)) {
							xm.updateToken(textIndex, value);
						} else {
							xm.removeToken(textIndex);
						}
					} else {
						if (StringUtils.isNotBlank(value)) {
							xm.insertAfterHead(value);
						}
					}
				} else {
					throw new ERPException("Property结构错误，缺少Value节点");
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public GOTNode getGOTNode() {
		return node;
	}

	/**
	 * Reads the innerid attribute of the property element itself, because recoverNode leaves the
	 * cursor on that element and not on a child.
	 */
	public String getInnerId() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			recoverNode();

			return VTDUtils.getAttributeValue(vn, ATTRIBUTE_INNERID);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * If the attribute exists and the new value is non-blank, only its value token is updated. If
	 * it exists and the value is blank, the whole attribute is removed. If it is absent and the
	 * value is non-blank, it is added. A blank value with no attribute leaves the element as it
	 * is.
	 */
	public synchronized void setInnerId(String innerId) throws VTDException,
			IOException {

		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();

			synchronized (xm) {
				recoverNode();

				if (vn.hasAttr(ATTRIBUTE_INNERID)) {
					if (StringUtils.isNotBlank(innerId)) {
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_INNERID),
								innerId);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(ATTRIBUTE_INNERID);

						// removeAttribute needs the index of the attribute's name token, which
						// AutoPilot.iterateAttr returns; getAttrVal would give the value token
						// instead.
						int attrNameIndex = ap.iterateAttr();
						xm.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						// For innerId "P1" this inserts ` innerid="P1" `. The leading space keeps
						// it apart from the element name or from the attribute before it.
						xm.insertAttribute(String.format(" %s=\"%s\" ",
								ATTRIBUTE_INNERID, innerId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public String getRefEntityId() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			recoverNode();

			return VTDUtils.getAttributeValue(vn, ATTRIBUTE_REFENTITYID);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Uses the same update, remove or insert steps as setInnerId, on the refentityid attribute.
	 */
	public synchronized void setRefEntityId(String entityId)
			throws VTDException, IOException {

		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();

			synchronized (xm) {
				recoverNode();

				if (vn.hasAttr(ATTRIBUTE_REFENTITYID)) {
					if (StringUtils.isNotBlank(entityId)) {
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_REFENTITYID),
								entityId);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(ATTRIBUTE_REFENTITYID);

						int attrNameIndex = ap.iterateAttr();
						xm.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(entityId)) {
						xm.insertAttribute(String.format(" %s=\"%s\" ",
								ATTRIBUTE_REFENTITYID, entityId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public String getRefInnerId() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			recoverNode();

			return VTDUtils.getAttributeValue(vn, ATTRIBUTE_REFINNERID);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Uses the same update, remove or insert steps as setInnerId, on the refinnerid attribute.
	 */
	public synchronized void setRefInnerId(String innerId) throws VTDException,
			IOException {

		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();

			synchronized (xm) {
				recoverNode();

				if (vn.hasAttr(ATTRIBUTE_REFINNERID)) {
					if (StringUtils.isNotBlank(innerId)) {
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_REFINNERID),
								innerId);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(ATTRIBUTE_REFINNERID);

						int attrNameIndex = ap.iterateAttr();
						xm.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						xm.insertAttribute(String.format(" %s=\"%s\" ",
								ATTRIBUTE_REFINNERID, innerId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public void setAttribute(String innerId, String refEntityId,
			String refInnerId) {
		throw new RuntimeException("功能未实现");
	}

	public boolean hasAttribute(String attributeName) throws NavException {

		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			recoverNode();

			return VTDUtils.hasAttribute(vn, attributeName);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * NavException is wrapped in an unchecked RuntimeException that names the attribute, so
	 * callers of this overload do not have to declare it.
	 */
	public String getAttributeValue(String attributeName) {

		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			recoverNode();

			return VTDUtils.getAttributeValue(vn, attributeName);
		} catch (NavException e) {
			throw new RuntimeException(
					String.format("获取Attribute值错误：%s", attributeName), e);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Only a null lookup result falls back to defaultValue. For example, when the attribute is
	 * absent the call returns defaultValue, and when the attribute is present but empty it returns
	 * "".
	 */
	public String getAttributeValue(String attributeName, String defaultValue)
			throws NavException {

		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			recoverNode();

			String value = VTDUtils.getAttributeValue(vn, attributeName);

			return value == null ? defaultValue : value;
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Handles any attribute name. Non-blank values are escaped with escapeAttr before they are
	 * written, and new attributes are inserted as ` name="value"` with no trailing space. A blank
	 * value removes the attribute if it exists.
	 */
	public void setAttributeValue(String name, String value)
			throws VTDException, IOException {

		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();

			recoverNode();

			synchronized (xm) {
				if (StringUtils.isNotBlank(value)) {
					value = VTDUtils.escapeAttr(value);
				}

				if (VTDUtils.hasAttribute(vn, name)) {
					if (StringUtils.isNotBlank(value)) {
						xm.updateToken(vn.getAttrVal(name), value);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(name);

						int attrNameIndex = ap.iterateAttr();
						xm.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(value)) {
						xm.insertAttribute(String.format(" %s=\"%s\"", name,
								value));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Returns the attributes of the property element itself, as collected by
	 * VTDUtils.getAttributes from the recovered cursor.
	 */
	public Map<String, String> getAttributes() throws PilotException,
			NavException {

		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			recoverNode();

			return VTDUtils.getAttributes(vn);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Every public accessor calls this first, because the navigator is shared by the whole entity
	 * and its cursor may be resting on some other node. Its own acquire and release happen inside
	 * the caller's acquire and release.
	 */
	protected void recoverNode() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			vn.recoverNode(propertyIndex);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Returns the XML text of the property element. IOException and NavException are turned into
	 * an unchecked ERPException.
	 */
	public String dumpFragment() {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();

			recoverNode();

			return VTDUtils.dumpFragment(vn);
		} catch (IOException | NavException e) {
			throw new ERPException("GOTNode获取XML段失败!");
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Goes through dumpFragment, so printing a property can throw ERPException.
	 */
	public String toString() {
		return dumpFragment();
	}

}
