package es.solmevo.dashboard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One nested test of the dashboard task, filled by Ant through its setters.
 */
public class Test {
	
	private String nombre;
	private String descripcion;
	private File rutaXml;
	/**
	 * This is a path relative to rutaXml's directory. It is also written as-is into the url
	 * element.
	 */
	private String rutaHtml;
	private File rutaXslt;
	/**
	 * Seconds the report stays current. It defaults to 0, which disables the deprecated check.
	 */
	private int periodovalidez;
	private List params = new ArrayList();
	
	/**
	 * Called by Ant for each nested param, kept in declaration order.
	 */
	public Param createParam() {
		Param param = new Param();
        params.add(param);
        return param;		
	}

	/**
	 * @param nombre the nombre to set
	 */
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	/**
	 * @return the nombre
	 */
	public String getNombre() {
		return nombre;
	}

	/**
	 * @return the rutaXml
	 */
	public File getRutaXml() {
		return rutaXml;
	}

	/**
	 * @param rutaXml the rutaXml to set
	 */
	public void setRutaXml(File rutaXml) {
		this.rutaXml = rutaXml;
	}

	/**
	 * @return the rutaHtml
	 */
	public String getRutaHtml() {
		return rutaHtml;
	}

	/**
	 * @param rutaHtml the rutaHtml to set
	 */
	public void setRutaHtml(String rutaHtml) {
		this.rutaHtml = rutaHtml;
	}

	/**
	 * @return the rutaXslt
	 */
	public File getRutaXslt() {
		return rutaXslt;
	}

	/**
	 * @param rutaXslt the rutaXslt to set
	 */
	public void setRutaXslt(File rutaXslt) {
		this.rutaXslt = rutaXslt;
	}

	/**
	 * @return the descripcion
	 */
	public String getDescripcion() {
		return descripcion;
	}

	/**
	 * @param descripcion the descripcion to set
	 */
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	/**
	 * @return the params
	 */
	public List getParams() {
		// Returns the live list, not a copy.
		return params;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Test{").append("nombre=").append(nombre).append(", rutaXml=").append(rutaXml).append("}");
		return sb.toString();
	}

	public int getPeriodovalidez() {
		return periodovalidez;
	}

	public void setPeriodovalidez(int periodovalidez) {
		this.periodovalidez = periodovalidez;
	}

	
	
}
