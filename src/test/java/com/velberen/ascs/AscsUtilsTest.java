/*
 * Tests the static name, message, escaping and trace helpers by fixed input and expected output.
 * The one instance-based case, handleFault, is built with a namespace and prefix that the fault
 * document must use.
 */
package com.velberen.ascs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Qualified names, faults, messages, escaping and trace substitution.
 */
class AscsUtilsTest {

	@Test
	void qualifiedNamesWithAQuotedDot() {
		// The dot inside the quotes does not split the name, so q has three subnames: a, "b.c" and
		// d.
		String q = "a.\"b.c\".d";
		assertEquals("\"b.c\"", ASCSUtils.quoteIfNeeded("b.c"));
		assertEquals("x", ASCSUtils.quoteIfNeeded("x"));
		// A doubled quote inside a quoted name unquotes to a single quote.
		assertEquals("x\"y", ASCSUtils.unquote("\"x\"\"y\""));
		assertEquals(3, ASCSUtils.getSubnameCount(q));
		assertEquals("b.c", ASCSUtils.getSubname(q, 1));
		assertEquals("a.\"b.c\"", ASCSUtils.returnSubnames(q, 1));
		assertEquals("\"b.c\".d", ASCSUtils.removeSubname(q, 0));
		// getLastSubname counts from the end, so index 0 is d.
		assertEquals("d", ASCSUtils.getLastSubname(q, 0));
		assertEquals("b.c", ASCSUtils.getLastSubname("a.\"b.c\"", 0));
		assertEquals("a.\"b.c\"", ASCSUtils.removeLastSubname(q, 0));
		// removeLastSubname with index n removes n + 1 names from the end: 0 drops d, and 2 on
		// three names leaves the empty string.
		assertEquals("", ASCSUtils.removeLastSubname(q, 2));
	}

	@Test
	void faultBecomesAnExceptionWithTextMessageAndCode() throws Exception {
		String ns = "http://velberen.com/ascs/1.6";
		ASCSUtils u = new ASCSUtils(ns, "m");
		String fault = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:m=\"" + ns
				+ "\"><env:Body><env:Fault><env:Reason><env:Text>Denied</env:Text></env:Reason>"
				+ "<env:Detail><Message>wrong password</Message><m:Error code=\"42\"/></env:Detail>"
				+ "</env:Fault></env:Body></env:Envelope>";
		Exception e = assertThrows(Exception.class, () -> u.handleFault(XMLUtils.parseXMLString(fault)));
		// The message is the Reason text, a newline, the Detail Message, then the Error code in
		// parentheses.
		assertEquals("Denied\nwrong password(42)", e.getMessage());
		// Replacing "Fault" everywhere turns the body into a non-fault reply, so the handleFault
		// call that follows must return without throwing.
		Document answer = XMLUtils.parseXMLString(fault.replace("Fault", "Answer"));
		// a body child made by the plain createElement helper is matched by its tag name
		XMLUtils.createElement(answer.getDocumentElement().getFirstChild(), "Note");
		u.handleFault(answer);
	}

	@Test
	void messagesTakeTheirArguments() {
		// The arguments fill the message in order. An unknown key gives text starting with "Cannot
		// lookup SRPM99" instead of throwing.
		assertEquals("The query has 150 columns, more than the 100 allowed.",
				ASCSUtils.lookupMsgs("SRPM8", new Object[] { 150, "columns", 100 }));
		assertEquals("Math error", ASCSUtils.lookupMsgs("SRPM15", new Object[0]));
		assertTrue(ASCSUtils.lookupMsgs("SRPM99", new Object[0]).startsWith("Cannot lookup SRPM99"));
	}

	@Test
	void escapeAndUnescape() {
		assertEquals("a&#44;b&#60;&#34;", XMLUtils.escapeXML("a,b<\""));
		assertEquals("a,b<\"", XMLUtils.unEscapeHtmlSequence("a&#44;b&#60;&#34;"));
		// Without the flag, escape encodes the hyphen but leaves the dot; with true, the dot is
		// encoded too.
		assertEquals("a&#45;b.c", XMLUtils.escape("a-b.c"));
		assertEquals("a&#46;b", XMLUtils.escape("a.b", true));
		// Only the dot reference is turned back; the hyphen reference stays encoded.
		assertEquals("a.b&#45;", XMLUtils.unEscapeDOT("a&#46;b&#45;"));
	}

	@Test
	void traceHidesPasswordAndSessionId() {
		// The tag rule masks the content of every Password element, whatever its prefix or
		// attributes. The plain substitution replaces the session id value wherever it appears.
		DebugUtils.addTagSubstitution("Password", "******");
		DebugUtils.addSubstitution("s-123", "SESSIONID");
		PrintStream old = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			DebugUtils.substituteAndPrint("sent", "<m:Password>pw</m:Password><Password a=\"1\">x</Password><m:SessionID>s-123</m:SessionID>");
		} finally {
			System.setErr(old);
		}
		// The output is the label, a colon and the substituted text; trim removes the line end
		// added by println.
		assertEquals("sent: <m:Password>******</m:Password><Password a=\"1\">******</Password><m:SessionID>SESSIONID</m:SessionID>",
				out.toString().trim());
	}
}
