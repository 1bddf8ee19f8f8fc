package com.torriza.vei.odx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads small ODX files into the model and writes them back with the same content.
 */
public class ODXRoundTripTest {

	@Test
	public void odxFilesReadAndWriteBack() throws Exception {
		// The classes that no ODX category reaches are named so that their mapping is checked too.
		JAXBContext context = JAXBContext.newInstance(ObjectFactory.class, BASECOMPARAM.class, ECUGROUP.class,
				EXPECTEDIDENT.class, EXTERNALACCESSMETHOD.class, EXTERNALDOC.class, FUNCTIONNODEGROUP.class,
				FUNCTIONINPARAM.class, FUNCTIONOUTPARAM.class, DIAGCOMMDATACONNECTOR.class, FILTER.class);

		DIAGLAYERCONTAINER dlc = (DIAGLAYERCONTAINER) roundTrip(context, "container.odx").getODXCATEGORY();
		BASEVARIANT bv = dlc.getBASEVARIANTS().getBASEVARIANT().get(0);
		assertEquals("ECM_Base", bv.getSHORTNAME());
		assertEquals("Engine control module", bv.getLONGNAME().getValue());
		DIAGSERVICE service = (DIAGSERVICE) bv.getDIAGCOMMS().getDIAGCOMMPROXY().get(0);
		assertEquals(ADDRESSING.PHYSICAL, service.getADDRESSING());
		assertEquals(DIAGCLASSTYPE.READ_DYN_DEFINED_MESSAGE, service.getDIAGNOSTICCLASS());
		assertEquals("PR.ReadRPM", service.getPOSRESPONSEREFS().get(0).getIDREF());
		DATAOBJECTPROP rpm = bv.getDIAGDATADICTIONARYSPEC().getDATAOBJECTPROPS().getDATAOBJECTPROP().get(0);
		assertEquals("LINEAR", rpm.getCOMPUMETHOD().getCATEGORY());
		assertEquals(16, ((STANDARDLENGTHTYPE) rpm.getDIAGCODEDTYPE()).getBITLENGTH());
		DTCDOP dtcDop = bv.getDIAGDATADICTIONARYSPEC().getDTCDOPS().getDTCDOP().get(0);
		DTC dtc = (DTC) dtcDop.getDTCS().getDTCPROXY().get(0);
		assertEquals(256, dtc.getTROUBLECODE());
		assertEquals("Mass air flow circuit", dtc.getTEXT().getValue());
		assertEquals(DOCTYPE.CONTAINER, ((ODXLINK) dtcDop.getDTCS().getDTCPROXY().get(1)).getDOCTYPE());

		FLASH flash = (FLASH) roundTrip(context, "flash.odx").getODXCATEGORY();
		ECUMEM mem = flash.getECUMEMS().getECUMEM().get(0);
		INTERNFLASHDATA app = (INTERNFLASHDATA) mem.getMEM().getFLASHDATAS().get(0);
		assertEquals(DATAFORMATSELECTION.INTEL_HEX, app.getDATAFORMAT().getSELECTION());
		assertEquals(":0400000001020304F2", app.getDATA());
		EXTERNFLASHDATA cal = (EXTERNFLASHDATA) mem.getMEM().getFLASHDATAS().get(1);
		assertTrue(cal.getDATAFILE().isLATEBOUNDDATAFILE());
		ADDRDEFPHYSSEGMENT segment = (ADDRDEFPHYSSEGMENT) mem.getPHYSMEM().getPHYSSEGMENTS().get(0);
		assertEquals(0x80, segment.getSTARTADDRESS()[0] & 0xff);
	}

	/** Unmarshals a test file, marshals it again and checks that both documents hold the same XML. */
	private static ODX roundTrip(JAXBContext context, String name) throws Exception {
		ODX odx;
		try (InputStream in = ODXRoundTripTest.class.getResourceAsStream(name)) {
			odx = (ODX) context.createUnmarshaller().unmarshal(in);
		}
		StringWriter out = new StringWriter();
		context.createMarshaller().marshal(odx, out);
		Document expected;
		try (InputStream in = ODXRoundTripTest.class.getResourceAsStream(name)) {
			expected = parse(new InputSource(in));
		}
		Document actual = parse(new InputSource(new StringReader(out.toString())));
		assertTrue(name + " changed on the way back:\n" + out,
				expected.getDocumentElement().isEqualNode(actual.getDocumentElement()));
		return odx;
	}

	/** Parses XML, leaving out whitespace between elements and namespace declarations. */
	private static Document parse(InputSource source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(source);
		strip(doc.getDocumentElement());
		return doc;
	}

	private static void strip(Element element) {
		for (int i = element.getAttributes().getLength() - 1; i >= 0; i--) {
			if (element.getAttributes().item(i).getNodeName().startsWith("xmlns")) {
				element.removeAttributeNode((Attr) element.getAttributes().item(i));
			}
		}
		for (Node child = element.getFirstChild(); child != null;) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				element.removeChild(child);
			} else if (child instanceof Element) {
				strip((Element) child);
			}
			child = next;
		}
	}
}
