package itec.v;

import com.torriza.vei.vehicle.uom.ILengthValidator;
import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;
import com.torriza.vei.vehicle.uom.MarshalException;

import itec.xml.IXAware;
import itec.xml.IXDefaultInfo;
import itec.xml.IXInfo;

import java.util.Arrays;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

@Entity
public class BCDValidator extends Validator<Long, String>
	implements IXAware, ILengthValidator
{


  public static long fromBCD(byte[] input)
  {
	return fromBCD(input, 0, input.length);
  }

  /**
   * Each byte adds two decimal digits: {0x12, 0x34} gives 1234. Nibbles above 9 are not rejected.
   * Up to 9 bytes (18 digits) fits in a long, while 10 or more bytes can overflow.
   */
  public static long fromBCD(byte[] input, int offset, int length)
  {
	long sum = 0L;
	for (int ii = 0; ii < length; ii++)
	{
	  sum *= 100;

	  // Tens digit
	  sum += ((input[offset + ii] & 0xF0) >> 4) * 10;

	  // Ones digit
	  sum += input[offset + ii] & 0x0F;
	}
	return sum;
  }

  public static byte[] toBCD(long valueAsLong)
  {
	// The decimal string of the value is prefixed with a '0' so that an odd
	// number of digits still fills whole bytes.  Each pair of ASCII digits
	// is then packed into one byte: the more significant digit goes into the
	// high four bits, the less significant one into the low four bits.  The
	// result array is filled from its end backwards.
	String value = String.valueOf(valueAsLong);

	// For example, 123 becomes "0123" and gives {0x01, 0x23}. For 1234, "01234" has len 2 and
	// packs from the end into {0x12, 0x34}, dropping the added '0'.
	value = "0" + value;

	byte[] charValues = value.getBytes();

	// Initialize constants that will make the rest of the method easier
	// to read.
	int maxCharIndex = charValues.length - 1;
	int len = charValues.length / 2;
	byte[] bytes = new byte[len];

	// Perform the conversion
	for (int i = 0; i < len; i++)
	{
	  bytes[len - i - 1] = (byte)(
		  ((charValues[maxCharIndex - ((i << 1) + 1)] - '0') << 4) +
			  (charValues[maxCharIndex - (i << 1)] - '0')
	  );
	}

	return bytes;
  }

  /////////////////////////////////////////////////////////////////////
  //                                                                 //
  //                                                                 //
  //  F I E L D S                                                    //
  //                                                                 //
  //                                                                 //
  /////////////////////////////////////////////////////////////////////

  private int length;

  /////////////////////////////////////////////////////////////////////
  //                                                                 //
  //                                                                 //
  //  C O N S T R U C T O R S                                        //
  //                                                                 //
  //                                                                 //
  /////////////////////////////////////////////////////////////////////

  public BCDValidator()
  {
  }

  public StringBuffer appendDisplayString(
	  IValueInfo info, StringBuffer sb)
  {
	// The digit count comes from the config type's byte width, not from getLength().
	return sb.append(info.getConfigType().getByteWidth() * 2)
		.append(" digits");
  }

  @Override
  public BCDValidator clone()
  {
	return (BCDValidator)super.clone();
  }

  public Long displayToRaw(String o)
  {
	// A null input throws NullPointerException. Signs are accepted, and text that is not a decimal
	// long throws NumberFormatException.
	return Long.parseLong(o.toString(), 10);
  }

  @XmlTransient
  public Long getDefaultValue()
  {
	return 0l;
  }

  @XmlTransient
  public String getDescription()
  {
	return "BCD";
  }

  public IValidator.Type getType()
  {
	return IValidator.Type.TEXT;
  }

  @XmlAttribute
  public int getLength()
  {
	return length;
  }

  /**
   * Sets the length, in bytes, of this string.
   *
   * @param length Length, in bytes.
   */
  public void setLength(int length)
  {
	this.length = length;
  }

  public boolean isValidDisplayValue(String o)
  {
	try
	{
	  // Only NumberFormatException is caught, so a null value still throws.
	  return displayToRaw(o) != null;
	}
	catch (NumberFormatException ex)
	{
	  return false;
	}
  }

  public IXInfo ixinfo()
  {
	return new IXDefaultInfo(
		new String[] { "subValidators" }, new int[]{2});
  }

  /////////////////////////////////////////////////////////////////////
  //                                                                 //
  //                                                                 //
  //  I L E N G T H   I M P L                                        //
  //                                                                 //
  //                                                                 //
  /////////////////////////////////////////////////////////////////////

  public Class<Long> getRawType()
  {
	return Long.class;
  }

  public Class<String> getDisplayType()
  {
	return String.class;
  }

  public int marshalLength(Long rawValue, IValueInfo.ValueType source)
  {
	return getLength() * Byte.SIZE;
  }

  public void marshalRaw(Long rawValue, IValueInfo.ValueType source, byte[] buf, int offset)
	  throws MarshalException
  {
	if (rawValue < 0)
	  throw new MarshalException(rawValue + " is negative");
	byte[] array = toBCD(rawValue);
	// Like its siblings, the offset is in bits. The value is right-aligned in getLength() bytes,
	// zero-padded in front; a value with more digits than fit is refused.
	if (array.length > length)
	  throw new MarshalException(rawValue + " has more than " + length * 2 + " digits");
	Arrays.fill(buf, offset / Byte.SIZE, offset / Byte.SIZE + length - array.length, (byte)0);
	System.arraycopy(array, 0, buf, offset / Byte.SIZE + length - array.length, array.length);
  }

  public Long unmarshalRaw(IValueInfo.ValueType display, byte[] buf, int offset)
  {
	// getLength() bytes are read from the bit offset / 8.
	return fromBCD(buf, offset / Byte.SIZE, length);
  }

  public String rawToDisplay(Long o)
  {
	return rawToDisplayString(o);
  }

  public String rawToDisplayString(Long o)
  {
	return o.toString();
  }
}
