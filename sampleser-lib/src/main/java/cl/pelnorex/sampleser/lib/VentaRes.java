/*
 * A JAXB root element and serializable result holding id, rut, nacimiento and sueldo. The class is
 * left open so AnulacionRes can extend it, but every accessor is final, so subclasses can add
 * fields without overriding these.
 */
package cl.pelnorex.sampleser.lib;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

@XmlRootElement
public class VentaRes implements Serializable {
	private static final long serialVersionUID = 1L;
	private BigDecimal id;
	private String rut;
	/**
	 * The setter stores the Date reference and the getter returns it unchanged, so callers share
	 * one mutable object.
	 */
	private Date nacimiento;
	private BigDecimal sueldo;
	public final BigDecimal getId() { return this.id; }
	public final void setId(BigDecimal id) { this.id = id; }
	public final String getRut() { return this.rut; }
	public final void setRut(String rut) { this.rut = rut; }
	public final Date getNacimiento() { return this.nacimiento; }
	public final void setNacimiento(Date nacimiento) { this.nacimiento = nacimiento; }
	public final BigDecimal getSueldo() { return this.sueldo; }
	public final void setSueldo(BigDecimal sueldo) { this.sueldo = sueldo; }
}
