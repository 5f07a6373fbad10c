<?xml version="1.0" encoding="UTF-8"?>
<!--
	Form数据源类：<包前缀>.layers.<层>.forms.X.datasource.Form_X_DataSource_Y，
	继承设计器每次保存都重新生成的基类datasource.base.Form_X_DataSourceBase_Y。
	只在本层还没有该类时生成，之后由开发者维护（覆盖FormDataSource的before/after*方法等）。
	输入：FormDataSource节点；参数：Layer 层，PackagePrefix 包前缀，FormSimpleName Form简单名称，EntitySimpleName 数据源简单名称
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="FormSimpleName"/>
	<xsl:param name="EntitySimpleName"/>

	<xsl:template match="/">
		<xsl:variable name="package" select="concat($PackagePrefix, '.layers.', $Layer, '.forms.', $FormSimpleName, '.datasource')"/>
		<xsl:variable name="suffix" select="concat($FormSimpleName, '_DataSource')"/>
		<xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>;

import </xsl:text><xsl:value-of select="$package"/>.base.Form_<xsl:value-of select="$suffix"/>Base_<xsl:value-of select="$EntitySimpleName"/><xsl:text>;

public class Form_</xsl:text><xsl:value-of select="$suffix"/>_<xsl:value-of select="$EntitySimpleName"/> extends Form_<xsl:value-of select="$suffix"/>Base_<xsl:value-of select="$EntitySimpleName"/><xsl:text>
{
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
