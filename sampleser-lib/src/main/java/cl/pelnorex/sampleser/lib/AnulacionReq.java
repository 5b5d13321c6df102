/*
 * Extends VentaReq with a full name joined from the inherited name parts.
 */
package cl.pelnorex.sampleser.lib;

public class AnulacionReq extends VentaReq {
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so serialization skips it and the next call rebuilds it.
	 */
	private transient String fullName;
	public final String getFullName() {
		if (this.fullName == null) {
			this.fullName = getNombre() + " " + getPaterno() + " " + getMaterno();
		}
		return this.fullName;
	}
}
