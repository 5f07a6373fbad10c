<?xml version="1.0" encoding="UTF-8"?>
<!--
	Class实体的基类：<包前缀>.layers.<层>.classes.base.BaseX，每次保存都重新生成。
	继承下层的类（有下层时）或DravedorClass。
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

	<xsl:template match="/">
		<xsl:text>package </xsl:text><xsl:value-of select="concat($PackagePrefix, '.layers.', $Layer, '.classes.base')"/><xsl:text>;

public class Base</xsl:text><xsl:value-of select="$EntitySimpleName"/><xsl:text> extends </xsl:text>
		<xsl:choose>
			<xsl:when test="string($LowerLayer)">
				<xsl:value-of select="concat($LowerLayerPackagePrefix, '.layers.', $LowerLayer, '.classes.', $EntitySimpleName)"/>
			</xsl:when>
			<xsl:otherwise>dravedor.erp.gotmodel.cls.DravedorClass</xsl:otherwise>
		</xsl:choose>
		<xsl:text>
{
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
