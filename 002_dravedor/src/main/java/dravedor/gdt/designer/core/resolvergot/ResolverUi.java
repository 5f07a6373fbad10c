/*
 * Loads the Resolver.xml resource next to this class into a map from name_type keys to Node
 * elements and serves lookups from it. Loading happens on the first lookup, or explicitly through
 * init. All three entry points synchronize on the class. init assigns the map only after parsing
 * succeeds, so a failed reload leaves the previous map in place.
 */
package dravedor.gdt.designer.core.resolvergot;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 设计器界面所用的GOT节点合同（Resolver.xml）：各种节点的属性、Property、新建时的缺省值及联动规则
 */
public class ResolverUi {
	private static Logger log = Logger.getLogger(ResolverUi.class);

	private static final String RESOLVER_RESOURCE = "Resolver.xml";

	/** 节点名_type到合同Node元素 */
	private static Map<String, Element> nodes;

	/**
	 * 加载（或重新加载）节点合同
	 */
	public static synchronized void init() {
		try (InputStream in = ResolverUi.class.getResourceAsStream(RESOLVER_RESOURCE)) {
			if (in == null) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("找不到节点合同文件：%s", RESOLVER_RESOURCE));
			}
			SAXReader reader = new SAXReader();
			// Strips and merges text nodes, so element text read later carries no formatting
			// whitespace and comes back as one string.
			reader.setStripWhitespaceText(true);
			reader.setMergeAdjacentText(true);
			Map<String, Element> map = new HashMap<String, Element>();
			for (Element node : (List<Element>) reader.read(in).getRootElement().elements("Node")) {
				// A later Node with the same name and type replaces an earlier one.
				map.put(key(node.attributeValue("name"), node.attributeValue("type")), node);
			}
			nodes = map;
			log.info(String.format("加载节点合同：%d种节点", map.size()));
		} catch (ERPException e) {
			// Passes the missing-resource error through as is instead of wrapping it a second
			// time.
			throw e;
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("加载节点合同文件错误：%s", RESOLVER_RESOURCE), e);
		}
	}

	/**
	 * @return 节点的合同：先按节点名和type查找，没有时用不带type的定义；都没有时返回null
	 */
	static synchronized Element getNode(String name, String type) {
		if (nodes == null) {
			init();
		}
		Element node = nodes.get(key(name, type));
		// Falls back to the untyped definition: for name Table and type X with no Table_X entry,
		// Table_ is used.
		return node != null ? node : nodes.get(key(name, null));
	}

	/**
	 * @return 合同中该节点的各type（不带type的定义为空串）
	 */
	public static synchronized List<String> getTypes(String name) {
		if (nodes == null) {
			init();
		}
		List<String> types = new ArrayList<String>();
		for (Element node : nodes.values()) {
			if (name.equals(node.attributeValue("name"))) {
				// A Node without a type is listed as an empty string, which sorts first.
				types.add(node.attributeValue("type", ""));
			}
		}
		Collections.sort(types);
		return types;
	}

	private static String key(String name, String type) {
		// A null type and an empty type give the same key: key("Table", null) is Table_.
		return name + "_" + (type == null ? "" : type);
	}
}
