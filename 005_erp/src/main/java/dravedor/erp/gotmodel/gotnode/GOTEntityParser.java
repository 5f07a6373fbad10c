/*
 * Turns one GOT entity's XML text into a GOT_Entity object.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * <p>描述：GOT实体解析器，将实体XML文本解析为GOT实体对象</p>
 */
public interface GOTEntityParser {

	GOT_Entity parser(String entityXmlText);
}
