<?xml version="1.0" encoding="UTF-8"?>
<!--
	Enum实体的类：<包前缀>.layers.<层>.enums.X，每次保存都重新生成；每个枚举项一个int常量（值为枚举项的Value）。
	有下层时继承下层的类，只定义本层创建的枚举项，否则还定义实体名称常量__EntityName。
	参数：Layer 层，PackagePrefix 包前缀，EntitySimpleName 实体简单名称，
	LowerLayer、LowerLayerPackagePrefix 下层及其包前缀（无下层时不传）
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer"/>
	<xsl:param name="LowerLayerPackagePrefix"/>

	<xsl:template match="/Enum">
		<xsl:text>package </xsl:text><xsl:value-of select="concat($PackagePrefix, '.layers.', $Layer, '.enums')"/><xsl:text>;

public class </xsl:text><xsl:value-of select="$EntitySimpleName"/>
		<xsl:if test="string($LowerLayer)">
			<xsl:value-of select="concat(' extends ', $LowerLayerPackagePrefix, '.layers.', $LowerLayer, '.enums.', $EntitySimpleName)"/>
		</xsl:if>
		<xsl:text>
{</xsl:text>
		<xsl:if test="not(string($LowerLayer))">
			<xsl:text>
	//GOT EnumName
	final public static String __EntityName = "</xsl:text><xsl:value-of select="@name"/><xsl:text>";</xsl:text>
		</xsl:if>
		<xsl:text>
	//EnumItem</xsl:text>
		<xsl:for-each select="EnumItem[not(string($LowerLayer)) or @createdLayer = $Layer]">
			<xsl:variable name="value" select="normalize-space(Properties/Property[Name = 'Value']/Value)"/>
			<xsl:text>
	final public static int </xsl:text><xsl:value-of select="@name"/> = <xsl:value-of select="$value"/>
			<xsl:if test="not($value)">0</xsl:if>
			<xsl:text>;</xsl:text>
		</xsl:for-each>
		<xsl:text>
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
