package gate.neon.webservices;

import jakarta.jws.WebService;

/**
 * A multi-document web service: a session collects documents (and initial ontology data), then
 * processes them all together. Binary data travels as MTOM attachments.
 */
@WebService
public interface MultiDocumentService {

	/**
	 * Starts a new session, dropping anything sent before.
	 */
	void startSession() throws MultiDocumentServiceFault;

	/**
	 * Adds initial ontology data to the session.
	 */
	void addOntologyData(byte[] data) throws MultiDocumentServiceFault;

	/**
	 * Adds a document, its content in the given encoding, known by its URL.
	 */
	void addDocument(byte[] content, String encoding, String url) throws MultiDocumentServiceFault;

	/**
	 * Processes the documents of the session and returns the output; a TRUE argument asks for a
	 * changelog to be kept for {@link #changeLog()}.
	 */
	byte[] processDocuments(Boolean changelog) throws MultiDocumentServiceFault;

	/**
	 * Returns the changelog of the last processing.
	 */
	byte[] changeLog() throws MultiDocumentServiceFault;

	/**
	 * Ends the session, dropping what it holds.
	 */
	void abort() throws MultiDocumentServiceFault;
}
