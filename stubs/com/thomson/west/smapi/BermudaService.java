package com.thomson.west.smapi;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the Bermuda conversion service behind SMAPI; it is no renderer. For a
 * bermuda.request it reads srcFile under the FTP root; a source of format XML must be well
 * formed. The source is then copied to renderedFile and the reply has status "0"; otherwise the
 * reason is written to errorFile and the reply has status "2". The reply is a bermuda.response
 * whose renderedFile or errorfile attribute names the file written.
 */
class BermudaService {

	private static final Logger LOGGER = Logger.getLogger("com.thomson.west.smapi");

	static String answer(File root, String requestXML) {
		String requestID = null;
		String srcFile = null;
		String errorFile = null;
		try {
			Element request = parse(new InputSource(new StringReader(requestXML)));
			requestID = request.getAttribute("request.id");
			srcFile = request.getAttribute("srcFile");
			errorFile = request.getAttribute("errorFile");
			File source = new File(root, srcFile);
			if ("XML".equalsIgnoreCase(request.getAttribute("srcFile.format"))) {
				parse(new InputSource(source.toURI().toString()));
			}
			String renderedFile = request.getAttribute("renderedFile");
			Files.copy(source.toPath(), new File(root, renderedFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
			LOGGER.info("Bermuda request " + requestID + ": " + srcFile + " rendered, status 0");
			return "<bermuda.response request.id=\"" + escape(requestID) + "\" renderedFile=\"" + escape(renderedFile)
					+ "\" status=\"0\"/>";
		} catch (Exception e) {
			String reply = "<bermuda.response request.id=\"" + escape(requestID) + "\"";
			try {
				if (errorFile != null && errorFile.length() > 0) {
					Files.write(new File(root, errorFile).toPath(), (srcFile + ": " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
					reply += " errorfile=\"" + escape(errorFile) + "\"";
				}
			} catch (Exception writeFailure) {
				// the reply then names no error file
			}
			LOGGER.info("Bermuda request " + requestID + ": " + srcFile + " failed, status 2: " + e.getMessage());
			return reply + " status=\"2\"/>";
		}
	}

	private static Element parse(InputSource source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		return builder.parse(source).getDocumentElement();
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
