<?xml version="1.0" encoding="UTF-8"?>
<!--
	DataType实体的类：<包前缀>.layers.<层>.datatypes.DataType_X，每次保存都重新生成
	（Component类型由设计器再补上各数组项的get/set方法）。
	父类：Extends的数据类型的类（Extends、ExtendsPackagePrefix，其层为LowerLayer），否则下层的类（LowerLayer、
	LowerLayerPackagePrefix），否则按类型：String为DravedorString，Decimal为DravedorDecimal，Component为DravedorComponent。
	参数：Layer 层，PackagePrefix 包前缀，EntitySimpleName 实体简单名称
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer"/>
	<xsl:param name="LowerLayerPackagePrefix"/>
	<xsl:param name="Extends"/>
	<xsl:param name="ExtendsPackagePrefix"/>

	<xsl:template match="/DataType">
		<xsl:text>package </xsl:text><xsl:value-of select="concat($PackagePrefix, '.layers.', $Layer, '.datatypes')"/><xsl:text>;

public class DataType_</xsl:text><xsl:value-of select="$EntitySimpleName"/>
		<xsl:choose>
			<xsl:when test="string($Extends) and string($LowerLayer)">
				<xsl:value-of select="concat(' extends ', $ExtendsPackagePrefix, '.layers.', $LowerLayer, '.datatypes.DataType_', $Extends)"/>
			</xsl:when>
			<xsl:when test="string($LowerLayer)">
				<xsl:value-of select="concat(' extends ', $LowerLayerPackagePrefix, '.layers.', $LowerLayer, '.datatypes.DataType_', $EntitySimpleName)"/>
			</xsl:when>
			<xsl:when test="@type = 'String'"> extends dravedor.erp.gotmodel.datatype.DravedorString</xsl:when>
			<xsl:when test="@type = 'Decimal'"> extends dravedor.erp.gotmodel.datatype.DravedorDecimal</xsl:when>
			<xsl:when test="@type = 'Component'"> extends dravedor.erp.gotmodel.datatype.DravedorComponent</xsl:when>
		</xsl:choose>
		<xsl:text>
{
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
