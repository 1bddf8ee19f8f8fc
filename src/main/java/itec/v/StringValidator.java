/*
 * Handles globals whose raw and display values are the same string, checking only their length,
 * and lays the text out in message buffers as whole bytes. marshalRaw pads the text by its
 * PaddingType, encodes it as US-ASCII and zero-fills the rest of the field. unmarshalRaw reverses
 * this by cutting trailing zero bytes and then the padding. Length 0 means a free field: any
 * length is valid and the field takes the text's own size. Bit offsets are divided by 8, so they
 * are truncated to whole bytes.
 */
package itec.v;

import com.torriza.vei.vehicle.uom.ILengthValidator;
import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;
import com.torriza.vei.vehicle.uom.MarshalException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * ASCII text of up to length characters (any length when it is 0). In a message the text fills
 * length bytes, padded as the padding type says and then with zero bytes.
 */
@Entity
public class StringValidator extends Validator<String, String> implements ILengthValidator {

	private static final long serialVersionUID = 1L;

	/** How text shorter than the field is filled out. */
	public enum PaddingType {
		NONE, LEFT_SPACE, RIGHT_SPACE;

		/** @return the text filled out with spaces to length characters; longer text is left as it is. */
		public String pad(String s, int length) {
			// Text at or over the length, and any text when the length is 0, comes back unchanged;
			// marshalRaw's length check is what refuses overlong text.
			if (this == NONE || s.length() >= length) {
				return s;
			}
			char[] spaces = new char[length - s.length()];
			Arrays.fill(spaces, ' ');
			// Example: "AB" padded to length 5 gives "   AB" with LEFT_SPACE and "AB   " with
			// RIGHT_SPACE.
			return this == LEFT_SPACE ? new String(spaces) + s : s + new String(spaces);
		}

		/** @return the text without the spaces pad added. */
		public String unpad(String s) {
			switch (this) {
			case LEFT_SPACE:
				// Only spaces on the padded side are removed; spaces on the other side stay part
				// of the text.
				return s.replaceFirst("^ +", "");
			case RIGHT_SPACE:
				return s.replaceFirst(" +$", "");
			default:
				return s;
			}
		}
	}

	/**
	 * 0 means the field has no fixed length.
	 */
	private int length;
	@Enumerated(EnumType.STRING)
	private PaddingType padding = PaddingType.NONE;

	public StringValidator() {
	}

	@XmlAttribute
	@Override
	public int getLength() {
		return length;
	}

	@Override
	public void setLength(int length) {
		this.length = length;
	}

	@XmlAttribute
	public PaddingType getPadding() {
		return padding;
	}

	public void setPadding(PaddingType padding) {
		this.padding = padding;
	}

	@Override
	public String rawToDisplay(String raw) {
		return raw;
	}

	@Override
	public String rawToDisplayString(String raw) {
		return rawToDisplay(raw);
	}

	@Override
	public String displayToRaw(String display) {
		return display;
	}

	@Override
	public boolean isValidDisplayValue(String display) {
		// Characters are counted, not encoded bytes.
		return display != null && (length == 0 || display.length() <= length);
	}

	@Override
	public StringBuffer appendDisplayString(IValueInfo info, StringBuffer sb) {
		return length == 0 ? sb.append("text") : sb.append("up to ").append(length).append(" characters");
	}

	/** A field of fixed length takes length bytes; a free one takes the text's own length. */
	@Override
	public int marshalLength(String raw, IValueInfo.ValueType type) {
		// Example: length 8 gives 64 bits whatever the text; length 0 with "hello" gives 40.
		// ValueInfo.getLength passes null, so a free field reports 0.
		return (length > 0 ? length : raw == null ? 0 : raw.length()) * Byte.SIZE;
	}

	/** Writes at the bit offset / 8. Text longer than the field is refused. */
	@Override
	public void marshalRaw(String raw, IValueInfo.ValueType type, byte[] buf, int offset) throws MarshalException {
		// This is the same check that editing uses, so a null raw is refused here too.
		if (!isValidDisplayValue(raw)) {
			throw new MarshalException("\"" + raw + "\" is longer than " + length + " characters");
		}
		// US_ASCII encoding replaces characters it cannot map with '?' bytes.
		byte[] bytes = padding.pad(raw, length).getBytes(StandardCharsets.US_ASCII);
		int start = offset / Byte.SIZE;
		// The zero fill covers the whole field, which clears old bytes past short text; with
		// length 0 it covers only the text.
		Arrays.fill(buf, start, start + Math.max(length, bytes.length), (byte) 0);
		System.arraycopy(bytes, 0, buf, start, bytes.length);
	}

	/** Reads length bytes (or the rest of buf) and drops trailing zero bytes and the padding. */
	@Override
	public String unmarshalRaw(IValueInfo.ValueType type, byte[] buf, int offset) {
		int start = offset / Byte.SIZE;
		// A free field's length is not stored, so reading runs to the end of buf.
		int end = length > 0 ? start + length : buf.length;
		// Trailing zero bytes are the fill that marshalRaw writes, so they are dropped before the
		// padding is removed.
		while (end > start && buf[end - 1] == 0) {
			end--;
		}
		return padding.unpad(new String(buf, start, end - start, StandardCharsets.US_ASCII));
	}

	@XmlTransient
	@Override
	public String getDefaultValue() {
		return "";
	}

	@XmlTransient
	@Override
	public String getDescription() {
		return "String";
	}

	@Override
	public Class<String> getDisplayType() {
		return String.class;
	}

	@Override
	public Class<String> getRawType() {
		return String.class;
	}

	@Override
	public IValidator.Type getType() {
		return IValidator.Type.TEXT;
	}

	@Override
	public StringValidator clone() {
		return (StringValidator) super.clone();
	}
}
