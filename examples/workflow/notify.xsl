<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/request">
    <html><body>
      <p>Request <xsl:value-of select="@transactionID"/> (<xsl:value-of select="@requestAction"/>) of <xsl:value-of select="@userId"/></p>
      <table>
        <xsl:for-each select="files/file">
          <tr><td><xsl:value-of select="@uri"/></td><td><xsl:value-of select="@status"/></td>
            <td><xsl:for-each select="message"><xsl:value-of select="@result"/>: <xsl:value-of select="."/><br/></xsl:for-each></td></tr>
        </xsl:for-each>
      </table>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
