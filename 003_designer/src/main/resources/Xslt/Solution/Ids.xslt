<?xml version="1.0" encoding="UTF-8"?>
<!--
	新建层（方案、方案插件、方案扩展）的got/Ids.xml：根元素Ids（layer为层名），每类实体一个Id[@type][@next]，next为下一个可用的实体编号
	（实体类型两位、层级一位、序号五位，同设计器工具“用户编辑”的编号规则）。
	输入：任意文档（/Template/EMPTY.xml）；参数：Layer 层，LayerLevel 层级
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>
	<xsl:param name="Layer"/>
	<xsl:param name="LayerLevel"/>

	<xsl:template match="/">
		<Ids layer="{$Layer}">
			<xsl:call-template name="id"><xsl:with-param name="type" select="'Enum'"/><xsl:with-param name="prefix" select="'10'"/></xsl:call-template>
			<xsl:call-template name="id"><xsl:with-param name="type" select="'DataType'"/><xsl:with-param name="prefix" select="'20'"/></xsl:call-template>
			<xsl:call-template name="id"><xsl:with-param name="type" select="'Table'"/><xsl:with-param name="prefix" select="'30'"/></xsl:call-template>
			<xsl:call-template name="id"><xsl:with-param name="type" select="'Form'"/><xsl:with-param name="prefix" select="'40'"/></xsl:call-template>
			<xsl:call-template name="id"><xsl:with-param name="type" select="'MenuItem'"/><xsl:with-param name="prefix" select="'50'"/></xsl:call-template>
			<xsl:call-template name="id"><xsl:with-param name="type" select="'Menu'"/><xsl:with-param name="prefix" select="'60'"/></xsl:call-template>
			<xsl:call-template name="id"><xsl:with-param name="type" select="'Report'"/><xsl:with-param name="prefix" select="'70'"/></xsl:call-template>
			<xsl:call-template name="id"><xsl:with-param name="type" select="'Class'"/><xsl:with-param name="prefix" select="'80'"/></xsl:call-template>
		</Ids>
	</xsl:template>

	<xsl:template name="id">
		<xsl:param name="type"/>
		<xsl:param name="prefix"/>
		<Id type="{$type}" next="{concat($prefix, $LayerLevel, '00001')}"/>
	</xsl:template>
</xsl:stylesheet>
