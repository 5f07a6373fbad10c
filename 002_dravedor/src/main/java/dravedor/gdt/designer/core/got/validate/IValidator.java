package dravedor.gdt.designer.core.got.validate;

import java.util.List;

import org.dom4j.Element;

/**
 * Implementations check full metadata against a resolver schema and return what does not match.
 */
public interface IValidator {
	/**
	 * 校验元数据是否符合合同，不符合输出
	 * @param allMetadata 全量元数据
	 * @param resolverSchema 合同
	 * @return
	 */
	public List<Object> validateResolver(Element allMetadata, String resolverSchema);
}
