/*
 * A JAXB root element with a single currency field that Bean Validation requires to be non-blank.
 */
package cl.pelnorex.sampleser.lib;

import jakarta.validation.constraints.NotBlank;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class RestServiveRes {
	@NotBlank
	private String currency;
	public final String getCurrency() {
		return this.currency;
	}
	public final void setCurrency(String currency) {
		this.currency = currency;
	}
}
