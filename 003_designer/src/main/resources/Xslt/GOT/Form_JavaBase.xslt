<?xml version="1.0" encoding="UTF-8"?>
<!--
	Form实体的窗体基类：<包前缀>.layers.<层>.forms.X.base.FormBase_X，每次保存都重新生成。
	继承下层的窗体类（有下层时）或DravedorForm，定义本层FormItem和数据源名称的常量。
	参数：Layer 层，PackagePrefix 包前缀，EntitySimpleName Form简单名称，
	LowerLayer、LowerLayerPackagePrefix 下层及其包前缀（无下层时不传），
	OutLowerConstant 为true时（方案插件层修改方案层的Form，不继承方案层的类）同时输出下层的常量
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer"/>
	<xsl:param name="LowerLayerPackagePrefix"/>
	<xsl:param name="OutLowerConstant" select="'false'"/>

	<xsl:variable name="allConstants" select="not(string($LowerLayer)) or $OutLowerConstant = 'true'"/>

	<xsl:template match="/Form">
		<xsl:text>package </xsl:text><xsl:value-of select="concat($PackagePrefix, '.layers.', $Layer, '.forms.', $EntitySimpleName)"/><xsl:text>.base;

public class FormBase_</xsl:text><xsl:value-of select="$EntitySimpleName"/><xsl:text> extends </xsl:text>
		<xsl:choose>
			<xsl:when test="string($LowerLayer)">
				<xsl:value-of select="concat($LowerLayerPackagePrefix, '.layers.', $LowerLayer, '.forms.', $EntitySimpleName, '.Form_', $EntitySimpleName)"/>
			</xsl:when>
			<xsl:otherwise>dravedor.erp.gotmodel.form.DravedorForm</xsl:otherwise>
		</xsl:choose>
		<xsl:text>
{
	//FormItem</xsl:text>
		<xsl:for-each select="FormDesign//FormItem[$allConstants or @createdLayer = $Layer]">
			<xsl:text>
	final public static String </xsl:text><xsl:value-of select="translate(@name, '.', '_')"/> = "<xsl:value-of select="@name"/><xsl:text>";</xsl:text>
		</xsl:for-each>
		<xsl:text>
	//FormDataSource</xsl:text>
		<xsl:for-each select="FormDataSources/FormDataSource[$allConstants or @createdLayer = $Layer]">
			<xsl:text>
	final public static String __DS_</xsl:text><xsl:value-of select="translate(@name, '.', '_')"/> = "<xsl:value-of select="@name"/><xsl:text>";</xsl:text>
		</xsl:for-each>
		<xsl:text>
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
