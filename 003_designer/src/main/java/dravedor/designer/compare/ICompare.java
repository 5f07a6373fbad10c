/*
 * Declares four ways to compare a current and an original version of an entity's structure. The
 * inputs can be file paths or XML text chosen by a type code, files, dom4j root elements, or
 * already-parsed entities.
 */
package dravedor.designer.compare;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.result.EntityResult;

import java.io.File;

import org.dom4j.Element;

/**
 * 两个版本的实体结构比较
 */
public interface ICompare {
	/**
	 * @param type 1：参数为实体XML文件路径；2：参数为实体XML文本
	 */
	Object compareEntity(int type, String nowEntity, String origEntity);

	EntityResult compareEntity(File nowEntity, File origEntity);

	EntityResult compareEntity(Element nowEntityRoot, Element origEntityRoot);

	EntityResult compareEntity(IEntity nowEntity, IEntity origEntity);
}
