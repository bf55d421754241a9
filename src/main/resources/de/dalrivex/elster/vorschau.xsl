<?xml version="1.0" encoding="UTF-8"?>
<!-- Vorschau einer ELSTER-Datenlieferung (z.B. UStVA): jedes Feld der Nutzdaten mit seinem Wert. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:e="http://www.elster.de/elsterxml/schema/v11" exclude-result-prefixes="e">
    <xsl:include href="gemeinsam.xsl"/>

    <xsl:template match="/">
        <xsl:call-template name="seite">
            <xsl:with-param name="titel">ELSTER-Vorschau</xsl:with-param>
            <xsl:with-param name="inhalt">
                <table border="1">
                    <xsl:for-each select="//e:Nutzdaten//*[not(*)]">
                        <tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr>
                    </xsl:for-each>
                </table>
            </xsl:with-param>
        </xsl:call-template>
    </xsl:template>
</xsl:stylesheet>
