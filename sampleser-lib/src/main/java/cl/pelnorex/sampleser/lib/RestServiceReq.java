/*
 * A JAXB root element carrying a fullName and an amount. Its Bean Validation constraints take
 * effect only when a validator is run on the object.
 */
package cl.pelnorex.sampleser.lib;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class RestServiceReq {
	/**
	 * NotBlank rejects null, "" and whitespace-only values such as "  ".
	 */
	@NotBlank
	private String fullName;
	/**
	 * NotNull is needed because Positive alone accepts null. Together they reject null, 0 and -5,
	 * while 1 passes.
	 */
	@NotNull
	@Positive
	private Integer amount;
	public final String getFullName() {
		return this.fullName;
	}
	public final void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public final Integer getAmount() {
		return this.amount;
	}
	public final void setAmount(Integer amount) {
		this.amount = amount;
	}
}
