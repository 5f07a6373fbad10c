<?xml version="1.0" encoding="UTF-8"?>
<!--
	Form数据源基类：<包前缀>.layers.<层>.forms.X.datasource.base.Form_X_DataSourceBase_Y，每次保存都重新生成。
	继承下层的数据源类（数据源非本层创建且有下层时）或FormDataSource，定义本层数据源字段名称的常量。
	输入：FormDataSource节点；参数：Layer 层，PackagePrefix 包前缀，FormSimpleName Form简单名称，
	EntitySimpleName 数据源简单名称，LowerLayer、LowerLayerPackagePrefix 下层及其包前缀（无下层时不传）
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="FormSimpleName"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer"/>
	<xsl:param name="LowerLayerPackagePrefix"/>

	<xsl:template match="/FormDataSource">
		<xsl:text>package </xsl:text><xsl:value-of select="concat($PackagePrefix, '.layers.', $Layer, '.forms.', $FormSimpleName)"/><xsl:text>.datasource.base;

public class Form_</xsl:text><xsl:value-of select="concat($FormSimpleName, '_DataSourceBase_', $EntitySimpleName)"/><xsl:text> extends </xsl:text>
		<xsl:choose>
			<xsl:when test="string($LowerLayer)">
				<xsl:value-of select="concat($LowerLayerPackagePrefix, '.layers.', $LowerLayer, '.forms.', $FormSimpleName, '.datasource.Form_', $FormSimpleName, '_DataSource_', $EntitySimpleName)"/>
			</xsl:when>
			<xsl:otherwise>dravedor.erp.gotmodel.form.datasource.FormDataSource</xsl:otherwise>
		</xsl:choose>
		<xsl:text>
{
	//FormDataSourceField</xsl:text>
		<xsl:for-each select="FormDataSourceFields/FormDataSourceField[not(string($LowerLayer)) or @createdLayer = $Layer]">
			<xsl:text>
	final public static String _</xsl:text><xsl:value-of select="translate(@name, '.', '_')"/> = "<xsl:value-of select="@name"/><xsl:text>";</xsl:text>
		</xsl:for-each>
		<xsl:text>
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
