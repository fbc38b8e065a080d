package es.solmevo.dashboard;

import java.io.File;

/**
 * One nested param of a test, passed to its XSLT. When xmlsrc is set, value is an XPath
 * expression over that file.
 */
public class Param {
	
	private String name;
	private String value;
	private File xmlsrc;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the xmlsrc
	 */
	public File getXmlsrc() {
		return xmlsrc;
	}

	/**
	 * @param xmlsrc the xmlsrc to set
	 */
	public void setXmlsrc(File xmlsrc) {
		this.xmlsrc = xmlsrc;
	}

}
