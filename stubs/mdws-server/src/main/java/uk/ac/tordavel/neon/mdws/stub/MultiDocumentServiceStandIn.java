// Stand-in for a multi-document web service, a server that cannot be had here. It publishes
// gate.neon.webservices.MultiDocumentService over SOAP with MTOM on localhost, accepts gzip, and keeps
// one document set per HTTP session. It counts the words of each document it is sent.
package uk.ac.tordavel.neon.mdws.stub;

import gate.neon.webservices.MultiDocumentService;
import gate.neon.webservices.MultiDocumentServiceFault;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.soap.MTOM;

import org.apache.cxf.BusFactory;
import org.apache.cxf.annotations.GZIP;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;

@WebService(endpointInterface = "gate.neon.webservices.MultiDocumentService")
@MTOM
@GZIP
public class MultiDocumentServiceStandIn implements MultiDocumentService {

	/** What one HTTP session has sent. */
	private static class DocumentSet {
		final List<String> output = new ArrayList<>();
		final List<String> added = new ArrayList<>();
		int ontologyBytes;
		String changeLog;
	}

	private static final Pattern WORD = Pattern.compile("\\p{L}+");

	@Resource
	private WebServiceContext context;

	private HttpSession httpSession(boolean create) {
		return ((HttpServletRequest)context.getMessageContext().get(MessageContext.SERVLET_REQUEST))
				.getSession(create);
	}

	/** The document set of the caller's session; a fault before startSession. */
	private DocumentSet documentSet() throws MultiDocumentServiceFault {
		HttpSession session = httpSession(false);
		DocumentSet set = session == null ? null : (DocumentSet)session.getAttribute("documents");
		if (set == null) {
			throw new MultiDocumentServiceFault("No session: call startSession first");
		}
		return set;
	}

	@Override
	public void startSession() {
		httpSession(true).setAttribute("documents", new DocumentSet());
	}

	@Override
	public void addOntologyData(byte[] data) throws MultiDocumentServiceFault {
		DocumentSet set = documentSet();
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new MultiDocumentServiceFault("The ontology data is not well-formed XML: " + e.getMessage());
		}
		set.ontologyBytes += data.length;
		set.added.add("added ontology data: " + data.length + " bytes");
	}

	@Override
	public void addDocument(byte[] content, String encoding, String url) throws MultiDocumentServiceFault {
		DocumentSet set = documentSet();
		String text;
		try {
			text = new String(content, Charset.forName(encoding));
		} catch (IllegalArgumentException e) {
			throw new MultiDocumentServiceFault("Unsupported encoding " + encoding);
		}
		// a word is a run of letters
		set.output.add(url + ": " + WORD.matcher(text).results().count() + " words");
		set.added.add("added document: " + url);
	}

	@Override
	public byte[] processDocuments(Boolean changelog) throws MultiDocumentServiceFault {
		DocumentSet set = documentSet();
		StringBuilder output = new StringBuilder();
		for (String line : set.output) {
			output.append(line).append('\n');
		}
		if (set.ontologyBytes > 0) {
			output.append("ontology data: ").append(set.ontologyBytes).append(" bytes\n");
		}
		set.changeLog = Boolean.TRUE.equals(changelog) ? String.join("\n", set.added) + "\n" : null;
		return output.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public byte[] changeLog() throws MultiDocumentServiceFault {
		DocumentSet set = documentSet();
		if (set.changeLog == null) {
			throw new MultiDocumentServiceFault("No changelog was asked for");
		}
		return set.changeLog.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void abort() {
		HttpSession session = httpSession(false);
		if (session != null) {
			session.invalidate();
		}
	}

	/** Publishes the service at http://localhost:PORT/mdws; the port is the argument, 8095 by default. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
		String address = "http://localhost:" + port + "/mdws";
		BusFactory.getDefaultBus().getExtension(JettyHTTPServerEngineFactory.class)
				.createJettyHTTPServerEngine("localhost", port, "http").setSessionSupport(true);
		Endpoint.publish(address, new MultiDocumentServiceStandIn());
		System.out.println("Multi-document service stand-in at " + address);
	}
}
