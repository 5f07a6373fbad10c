<?xml version="1.0" encoding="UTF-8"?>
<!--
	新建方案的实现类<方案>.layers.app.core.Application（SolutionDefinition.getSolutionClass），由SolutionManager在加载方案时构建；
	只在新建方案时生成，之后由开发者维护（注册方案的托管对象等）。
	输入：任意文档（/Template/EMPTY.xml）；参数：Layer 层（app），Solution 方案名称
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer" select="'app'"/>
	<xsl:param name="Solution"/>

	<xsl:template match="/">
		<xsl:text>package </xsl:text><xsl:value-of select="concat($Solution, '.layers.', $Layer, '.core')"/><xsl:text>;

import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.logging.Logger;

/**
 * 方案</xsl:text><xsl:value-of select="$Solution"/><xsl:text>的实现类
 */
public class Application implements Solution {
	private static Logger log = Logger.getLogger(Application.class);

	@Override
	public void registerObjects() {
		log.info("方案</xsl:text><xsl:value-of select="$Solution"/><xsl:text>没有需要注册的托管对象");
	}

	@Override
	public void initialize() {
		log.info("方案</xsl:text><xsl:value-of select="$Solution"/><xsl:text>初始化完成");
	}

	@Override
	public void destroy() {
		log.info("方案</xsl:text><xsl:value-of select="$Solution"/><xsl:text>已销毁");
	}
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
