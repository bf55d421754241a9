<?xml version="1.0" encoding="UTF-8"?>
<!-- Gemeinsamer Teil der ELSTER-Stylesheets: Seitenrahmen und Kopfdaten. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:e="http://www.elster.de/elsterxml/schema/v11" exclude-result-prefixes="e">

    <!-- Seitenrahmen: Titel, die Kopfdaten des TransferHeaders, dann der Inhalt. -->
    <xsl:template name="seite">
        <xsl:param name="titel"/>
        <xsl:param name="inhalt"/>
        <html>
            <head><title><xsl:value-of select="$titel"/></title></head>
            <body>
                <h1><xsl:value-of select="$titel"/></h1>
                <table border="1">
                    <xsl:for-each select="/e:Elster/e:TransferHeader/*[not(*)]">
                        <tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr>
                    </xsl:for-each>
                </table>
                <xsl:copy-of select="$inhalt"/>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
