<?xml version="1.0" encoding="UTF-8"?>
<!-- Antwort von ELSTER: jeder Rückgabecode mit seinem Text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:e="http://www.elster.de/elsterxml/schema/v11" exclude-result-prefixes="e">
    <xsl:include href="gemeinsam.xsl"/>

    <xsl:template match="/">
        <xsl:call-template name="seite">
            <xsl:with-param name="titel">ELSTER-Antwort</xsl:with-param>
            <xsl:with-param name="inhalt">
                <table border="1">
                    <tr><th>Code</th><th>Text</th></tr>
                    <xsl:for-each select="//e:Rueckgabe">
                        <tr><td><xsl:value-of select="e:Code"/></td><td><xsl:value-of select="e:Text"/></td></tr>
                    </xsl:for-each>
                </table>
            </xsl:with-param>
        </xsl:call-template>
    </xsl:template>
</xsl:stylesheet>
