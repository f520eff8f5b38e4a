<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/ampexfile">
    <html><body><p>Sample: <xsl:value-of select="count(doc)"/></p>
      <ul><xsl:for-each select="doc"><li><xsl:value-of select="cs"/>: <xsl:value-of select="ti"/></li></xsl:for-each></ul>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
