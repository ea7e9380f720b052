package gate.neon.webservices;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.ws.WebFault;

/**
 * A fault reported by a multi-document web service.
 */
@WebFault
@XmlAccessorType(XmlAccessType.FIELD)
public class MultiDocumentServiceFault extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message, a field so that it travels in the fault's detail.
	 */
	private String message;

	public MultiDocumentServiceFault(String message) {
		super(message);
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
