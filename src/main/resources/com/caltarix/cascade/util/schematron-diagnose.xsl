<?xml version="1.0" encoding="UTF-8"?>
<!--
  Schematron engine: turns a Schematron schema (1.5 or ISO namespace) into a
  validation stylesheet. Run on a document, that stylesheet writes one line
  "Assertion fails: message" for each assert whose test is false and one line
  "Report: message" for each report whose test is true, each line starting with
  a line break. Patterns, rules (first matching rule of a pattern wins), assert,
  report, name and value-of are supported.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:axsl="http://www.w3.org/1999/XSL/TransformAlias"
    xmlns:sch="http://www.ascc.net/xml/schematron"
    xmlns:iso="http://purl.oclc.org/dsdl/schematron"
    exclude-result-prefixes="sch iso">

  <xsl:namespace-alias stylesheet-prefix="axsl" result-prefix="xsl"/>

  <xsl:template match="/">
    <axsl:stylesheet version="1.0">
      <axsl:output method="text"/>
      <axsl:template match="/">
        <xsl:for-each select="//sch:pattern | //iso:pattern">
          <axsl:apply-templates select="/" mode="M{position()}"/>
        </xsl:for-each>
      </axsl:template>
      <xsl:apply-templates select="//sch:pattern | //iso:pattern"/>
    </axsl:stylesheet>
  </xsl:template>

  <xsl:template match="sch:pattern | iso:pattern">
    <xsl:variable name="mode" select="concat('M', position())"/>
    <xsl:for-each select="sch:rule | iso:rule">
      <axsl:template match="{@context}" mode="{$mode}" priority="{1000 - position()}">
        <xsl:apply-templates select="sch:assert | iso:assert | sch:report | iso:report"/>
        <axsl:apply-templates select="*" mode="{$mode}"/>
      </axsl:template>
    </xsl:for-each>
    <axsl:template match="text()" mode="{$mode}"/>
  </xsl:template>

  <xsl:template match="sch:assert | iso:assert">
    <axsl:if test="not({@test})">
      <axsl:text>&#10;Assertion fails: </axsl:text>
      <xsl:apply-templates mode="text"/>
    </axsl:if>
  </xsl:template>

  <xsl:template match="sch:report | iso:report">
    <axsl:if test="{@test}">
      <axsl:text>&#10;Report: </axsl:text>
      <xsl:apply-templates mode="text"/>
    </axsl:if>
  </xsl:template>

  <xsl:template match="text()" mode="text">
    <axsl:text><xsl:value-of select="translate(., '&#9;&#10;&#13;', '   ')"/></axsl:text>
  </xsl:template>

  <xsl:template match="sch:name | iso:name" mode="text">
    <xsl:choose>
      <xsl:when test="@path"><axsl:value-of select="name({@path})"/></xsl:when>
      <xsl:otherwise><axsl:value-of select="name()"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="sch:value-of | iso:value-of" mode="text">
    <axsl:value-of select="translate({@select}, '&#9;&#10;&#13;', '   ')"/>
  </xsl:template>
</xsl:stylesheet>
