<?xml version="1.0" encoding="UTF-8"?>
<!--
	Form实体的窗体类：<包前缀>.layers.<层>.forms.X.Form_X，继承设计器每次保存都重新生成的基类forms.X.base.FormBase_X。
	只在本层还没有该类时生成，之后由开发者维护。
	参数：Layer 层，PackagePrefix 包前缀，EntitySimpleName Form简单名称
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>

	<xsl:template match="/">
		<xsl:variable name="package" select="concat($PackagePrefix, '.layers.', $Layer, '.forms.', $EntitySimpleName)"/>
		<xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>;

import </xsl:text><xsl:value-of select="$package"/>.base.FormBase_<xsl:value-of select="$EntitySimpleName"/><xsl:text>;

public class Form_</xsl:text><xsl:value-of select="$EntitySimpleName"/> extends FormBase_<xsl:value-of select="$EntitySimpleName"/><xsl:text>
{
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
