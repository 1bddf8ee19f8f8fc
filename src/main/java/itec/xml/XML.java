/*
 * Static helpers for IXB XML: they test a namespace URI against IXB_URI, read an IXB attribute,
 * make the SAX parser factory and unwrap gzip-compressed input. The private constructor keeps the
 * class from having instances.
 */
package itec.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * IXB XML helpers. IXB control attributes (class, id, old, oid, pkg, create) and tags (key,
 * modified, entry) are in the namespace IXB_URI, usually bound to the prefix ixb.
 */
public class XML {
    public static final String IXB_URI = "urn:itec:ixb";

    private XML() {
    }

    public static boolean isIXB(String uri) {
        return IXB_URI.equals(uri);
    }

    /** The value of the IXB attribute name, or null. */
    public static String getIXBValue(Attributes attrs, String name) {
        return attrs.getValue(IXB_URI, name);
    }

    /** A namespace-aware, non-validating SAX parser factory. */
    public static SAXParserFactory newSAXFactory() {
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        f.setValidating(false);
        return f;
    }

    /**
     * Where the source's byte stream is gzip-compressed, replaces it with the uncompressed stream.
     */
    public static void gunzip(InputSource source) throws IOException {
        InputStream in = source.getByteStream();
        // A source that has only a character stream or a system id is left as it is.
        if (in == null) {
            return;
        }
        // Peeking at the header needs mark and reset, so a stream without them is wrapped; the
        // wrapper then replaces the source's stream even when the data is not gzip.
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        // The mark limit of 2 covers the two bytes read. A stream shorter than that gives -1,
        // which matches no magic byte, so it is kept as it is.
        in.mark(2);
        int b1 = in.read();
        int b2 = in.read();
        in.reset();
        // GZIP_MAGIC is 0x8B1F and is stored little-endian in the stream, so the first byte must
        // be 0x1F and the second 0x8B.
        boolean gzip = b1 == (GZIPInputStream.GZIP_MAGIC & 0xFF) && b2 == (GZIPInputStream.GZIP_MAGIC >> 8);
        source.setByteStream(gzip ? new GZIPInputStream(in) : in);
    }
}
