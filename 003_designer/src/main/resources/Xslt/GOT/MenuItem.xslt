<?xml version="1.0" encoding="UTF-8"?>
<!--
	MenuItem实体的类：<包前缀>.layers.<层>.menuitems.MenuItem_X，每次保存都重新生成。
	参数：Layer 层，PackagePrefix 包前缀，EntitySimpleName 实体简单名称
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>

	<xsl:template match="/MenuItem">
		<xsl:text>package </xsl:text><xsl:value-of select="concat($PackagePrefix, '.layers.', $Layer, '.menuitems')"/><xsl:text>;

public class MenuItem_</xsl:text><xsl:value-of select="$EntitySimpleName"/><xsl:text>
{
	//GOT MenuItemName
	final public static String __EntityName = "</xsl:text><xsl:value-of select="@name"/><xsl:text>";
	//打开的实体（Source）
	final public static String __Source = "</xsl:text><xsl:value-of select="Properties/Property[Name = 'Source']/Value"/><xsl:text>";
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
