/*
 * A serializable holder for one employee record with fields id, deptId, nombre, paterno, materno,
 * rut, nacimiento and sueldo, each behind a plain getter and setter. HttpRequestRes carries a list
 * of these. Nothing is checked or defaulted, so any field may be null.
 */
package cl.pelnorex.sampleser.lib;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public final class HttpRequestEmp implements Serializable {
	/**
	 * Fixed version id, so Java serialization uses it instead of computing one from the class
	 * shape.
	 */
	private static final long serialVersionUID = 1L;
	private BigDecimal id;
	private BigDecimal deptId;
	private String nombre;
	private String paterno;
	private String materno;
	private String rut;
	private Date nacimiento;
	private BigDecimal sueldo;
	public final BigDecimal getId() { return this.id; }
	public final void setId(BigDecimal id) { this.id = id; }
	public final BigDecimal getDeptId() { return this.deptId; }
	public final void setDeptId(BigDecimal deptId) { this.deptId = deptId; }
	public final String getNombre() { return this.nombre; }
	public final void setNombre(String nombre) { this.nombre = nombre; }
	public final String getPaterno() { return this.paterno; }
	public final void setPaterno(String paterno) { this.paterno = paterno; }
	public final String getMaterno() { return this.materno; }
	public final void setMaterno(String materno) { this.materno = materno; }
	public final String getRut() { return this.rut; }
	public final void setRut(String rut) { this.rut = rut; }
	public final Date getNacimiento() { return this.nacimiento; }
	/**
	 * Stores the caller's Date object itself, and getNacimiento returns that same object, so
	 * mutating it later changes this record.
	 */
	public final void setNacimiento(Date nacimiento) { this.nacimiento = nacimiento; }
	public final BigDecimal getSueldo() { return this.sueldo; }
	public final void setSueldo(BigDecimal sueldo) { this.sueldo = sueldo; }
}
