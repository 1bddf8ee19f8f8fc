/*
 * Converts between byte arrays and upper-case hex strings, and packs values into fixed-length byte
 * fields of a buffer. marshalLength, marshalRaw and unmarshalRaw all use the length field as a
 * byte count, with offsets given in bits and truncated to whole bytes. The static hexify overloads
 * format longs or byte arrays as hex, optionally padded to a width.
 */
package itec.v;

import com.torriza.vei.vehicle.uom.ILengthValidator;
import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.util.Hex;
import itec.xml.IXAware;
import itec.xml.IXDefaultInfo;
import itec.xml.IXInfo;

import java.util.Arrays;
import java.util.Locale;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The length field counts bytes; bit-based callers get it multiplied by 8.
 */
@Entity
/**
 * Validate a hex-encoded byte array.
 */
public class HexValidator extends Validator<byte[], String> implements IXAware, ILengthValidator
{
   public static String hexify ( Long number, int length )
   {
      // Pads with zeros to length digits; for example, 255 with length 4 gives "00FF", and with
      // length 0 gives "FF".
      if ( length > 0 ) return String.format ( "%0" + length + "X", number );
      return Long.toHexString ( number ).toUpperCase ( Locale.ENGLISH );
   }

   // hex-encodes a byte array; anything else gives null
   public static String hexify ( Object number )
   {
      if ( ! ( number instanceof byte[] ) ) return null;
      return Hex.encodeToString ( ( byte[] ) number );
   }

   // hex-encodes a byte array, left-padded with zero bytes up to length; anything else gives null
   public static String hexify ( Object number, int length )
   {
      if ( number == null || !( number instanceof byte[] ) ) return null;
      byte[] cast = ( byte[] ) number;
      byte[] pad;
      if ( cast.length < length )
      {
         pad = new byte[length];
         // Left-pads with zero bytes; for example, {0x1A} with length 3 becomes {0x00, 0x00,
         // 0x1A}. Arrays already at least length long are passed unchanged.
         System.arraycopy ( cast, 0, pad, length - cast.length, cast.length );
      }
      else pad = cast;
      return Hex.encodeToString ( pad, length );
   }

   // length of byte array.
   private int length;

   @Override
   public StringBuffer appendDisplayString ( IValueInfo info, StringBuffer sb )
   {
      // The digit count comes from the config type's byte width, not the length field; for
      // example, 4 bytes gives "8 hex digits".
      return sb.append ( info.getConfigType ().getByteWidth () * 2 ).append ( " hex digits" );
   }

   @Override
   public HexValidator clone ()
   {
      return ( HexValidator ) super.clone ();
   }

   @Override
   public byte[] displayToRaw ( String o )
   {
      // The instanceof test fails only for null, so null input gives null.
      return o instanceof String ? Hex.decodeBytes ( o ) : null;
   }

   @XmlTransient
   @Override
   public byte[] getDefaultValue ()
   {
      return new byte[0];
   }

   @Override
   public String getDescription ()
   {
      return "Hex";
   }

   @Override
   public Class<String> getDisplayType ()
   {
      return String.class;
   }

   @XmlAttribute
   @Override
   public int getLength ()
   {
      return length;
   }

   @Override
   public Class<byte[]> getRawType ()
   {
      return byte[].class;
   }

   @Override
   public IValidator.Type getType ()
   {
      return IValidator.Type.TEXT;
   }

   @Override
   public boolean isValidDisplayValue ( String o )
   {
      // A string is valid exactly when decoding gives a non-null array; null is invalid.
      return displayToRaw ( o ) != null;
   }

   @Override
   public IXInfo ixinfo ()
   {
      return new IXDefaultInfo ( new String[] { "subValidators" }, new int[] { 2 } );
   }

   @Override
   public int marshalLength ( byte[] rawValue, IValueInfo.ValueType type )
   {
      // Size in bits; for example, length 4 gives 32, whatever the value's actual size.
      return length * 8;
   }

   @Override
   public void marshalRaw ( byte[] value, IValueInfo.ValueType type, byte[] buf, int offset )
   {
      // Offset is in bits and is truncated to a byte index, so 12 becomes byte 1. Values shorter
      // than length bytes are zero-padded at the end.
      int count = Math.min ( value.length, length );
      // Copies at most length bytes, so longer values are truncated.
      System.arraycopy ( value, 0, buf, offset / 8, count );
      Arrays.fill ( buf, offset / 8 + count, offset / 8 + length, ( byte ) 0 );
   }

   @Override
   public String rawToDisplay ( byte[] o )
   {
      return rawToDisplayString ( o );
   }

   @Override
   public String rawToDisplayString ( byte[] o )
   {
      return Hex.encodeToString ( o );
   }

   @Override
   public void setLength ( int length )
   {
      this.length = length;
   }

   @Override
   public byte[] unmarshalRaw ( IValueInfo.ValueType type, byte[] buf, int offset )
   {
      // Reads exactly length bytes from the byte index offset/8; for example, offset 16 with
      // length 2 reads bytes 2 and 3. Zero bytes fill in past the end of buf.
      return Arrays.copyOfRange ( buf, offset / 8, offset / 8 + length );
   }

}
