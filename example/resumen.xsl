<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:param name="titulo"/>
	<xsl:param name="pais"/>
	<xsl:template match="/informe"><xsl:value-of select="concat($titulo, ' (', $pais, '): ', @total, ' pruebas, ', @fallos, ' fallos')"/></xsl:template>
</xsl:stylesheet>
