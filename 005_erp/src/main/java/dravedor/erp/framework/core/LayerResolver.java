package dravedor.erp.framework.core;

import java.io.IOException;
import java.util.List;

/**
 * 层解析器
 */
public interface LayerResolver {
	/**
	 * 解析层部署根目录下的层定义，并按下层名称连成层链
	 *
	 * @param layersPath 层部署根目录
	 * @return 层链上的层定义，第一个为最上层，最后一个为最下层
	 */
	List<LayerDefination> resolveLayers(String layersPath) throws IOException;
}
