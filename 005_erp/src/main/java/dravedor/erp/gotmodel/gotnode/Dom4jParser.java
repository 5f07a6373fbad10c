package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

/**
 * <p>描述：单一实体类型的Dom4j解析器</p>
 *
 * @param <T> 解析得到的实体类型
 */
public interface Dom4jParser<T> {

	/**
	 * @return 是否支持解析该实体节点
	 */
	boolean supports(Element element);

	T parser(Element element);
}
