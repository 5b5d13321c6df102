/*
 * Extends VentaRes with one extra serializable text field, texto, kept alongside the inherited
 * fields.
 */
package cl.pelnorex.sampleser.lib;

public class AnulacionRes extends VentaRes {
	private static final long serialVersionUID = 1L;
	private String texto;
	public final String getTexto() { return this.texto; }
	public final void setTexto(String texto) { this.texto = texto; }
}
