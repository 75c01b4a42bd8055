<?xml version="1.0" encoding="UTF-8"?>
<!-- Styles the RennoTia client status page (RennoTiaClientCompStatus.renderXml) as an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="yes"/>

  <xsl:template match="/*">
    <html>
      <head><title><xsl:value-of select="@name"/></title></head>
      <body>
        <h1><xsl:value-of select="@name"/></h1>
        <p>Client version: <xsl:value-of select="ClientVersion"/></p>
        <p>Recent status: <xsl:value-of select="RecentStatus"/></p>
        <xsl:for-each select="StatEntry">
          <h2>Keyspace <xsl:value-of select="Keyspace"/></h2>
          <table border="1">
            <xsl:for-each select="*[name() != 'Keyspace']">
              <tr><td><xsl:value-of select="name()"/></td><td><xsl:value-of select="."/></td></tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
