/*
 * A serializable holder for the three name parts nombre, paterno and materno. It has plain
 * accessors and no validation, so each part may be null or empty.
 */
package cl.pelnorex.sampleser.lib;

import java.io.Serializable;

public final class HttpRequestReq implements Serializable {
	private static final long serialVersionUID = 1L;
	private String nombre;
	private String paterno;
	private String materno;
	public final String getNombre() { return this.nombre; }
	public final void setNombre(String nombre) { this.nombre = nombre; }
	public final String getPaterno() { return this.paterno; }
	public final void setPaterno(String paterno) { this.paterno = paterno; }
	public final String getMaterno() { return this.materno; }
	public final void setMaterno(String materno) { this.materno = materno; }
}
