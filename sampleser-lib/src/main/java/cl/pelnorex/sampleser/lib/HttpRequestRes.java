/*
 * A serializable wrapper around a list of HttpRequestEmp records.
 */
package cl.pelnorex.sampleser.lib;

import java.io.Serializable;
import java.util.List;

public final class HttpRequestRes implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<HttpRequestEmp> empleados;
	public final List<HttpRequestEmp> getEmpleados() { return this.empleados; }
	/**
	 * Keeps the given list reference without copying, so later changes to that list show through
	 * getEmpleados.
	 */
	public final void setEmpleados(List<HttpRequestEmp> empleados) { this.empleados = empleados; }
}
