/*
 * Converts between packed BCD byte arrays and digit strings, with two decimal digits per byte and
 * the high nibble first. length counts bytes, so the display form has length*2 digits. marshalRaw
 * and unmarshalRaw take offsets in bits and divide by Byte.SIZE to get a byte index. They copy
 * exactly length bytes, and marshalLength reports that size in bits.
 */
package itec.v;

import com.torriza.vei.vehicle.uom.ILengthValidator;
import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.xml.IXAware;
import itec.xml.IXDefaultInfo;
import itec.xml.IXInfo;

import java.util.Arrays;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

@Entity
public class BCDStringValidator extends Validator<byte[], String>
	implements IXAware, ILengthValidator
{
  /**
   * Each byte yields its high nibble then its low nibble as text, e.g. {0x12, 0x34} gives "1234".
   */
  public static String fromBCD(byte[] input)
  {
	StringBuffer sb = new StringBuffer(input.length * 2);
	for (int ii = 0; ii < input.length; ii++)
	{
	  // The byte is promoted to int with sign extension, so the mask keeps only the high nibble;
	  // 0x93 becomes 0x0FFFFFF9 after the shift and 9 after the mask.
	  sb.append(Integer.toString((input[ii] >>> 4) & 0xf))
		  .append(Integer.toString(input[ii] & 0xf));
	}
	for (int ii = input.length; ii < input.length; ii++)
	{
	  sb.append("  ");
	}
	return sb.toString();
  }

  /**
   * Packs a string of decimal digits into bytes, two digits per byte.
   */
  public static byte[] toBCD(String value)
  {
	// Digits are ORed into the low nibble and even positions are shifted up: "1234" gives 0x10,
	// then 0x12, then 0x30 and 0x34, i.e. {0x12, 0x34}. A non-digit character makes Byte.parseByte
	// throw NumberFormatException.
	byte[] retVal = new byte[value.length() / 2];
	for (int ii = 0; ii < value.length(); ii++)
	{
	  retVal[ii / 2] |= Byte.parseByte(value.substring(ii, ii + 1));
	  if ((ii % 2) == 0)
		retVal[ii / 2] <<= 4;
	}
	return retVal;
  }

  ////////////////////////////////////////////////////////////////////////////
  //                                                                        //
  //                                                                        //
  //  F I E L D S                                                           //
  //                                                                        //
  //                                                                        //
  ////////////////////////////////////////////////////////////////////////////

  private int length;

  ////////////////////////////////////////////////////////////////////////////
  //                                                                        //
  //                                                                        //
  //  C O N S T R U C T O R S                                               //
  //                                                                        //
  //                                                                        //
  ////////////////////////////////////////////////////////////////////////////

  public BCDStringValidator()
  {
  }

  public StringBuffer appendDisplayString(
	  IValueInfo info, StringBuffer sb)
  {
	// A length of 4 bytes is shown as "8 digits".
	return sb.append(getLength() * 2).append(" digits");
  }

  @Override
  public BCDStringValidator clone()
  {
	return (BCDStringValidator)super.clone();
  }

  public byte[] displayToRaw(String o)
  {
	return toBCD(o);
  }

  @XmlTransient
  public byte[] getDefaultValue()
  {
	return new byte[0];
  }

  @XmlTransient
  public String getDescription()
  {
	return "BCDString";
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

  public boolean isValidDisplayValue(String value)
  {
	// Only the string's length is compared: length 3 accepts exactly 6 characters, and a null
	// value fails the instanceof test.
	return (value instanceof String &&
		value.length() / 2 == getLength() && value.length() % 2 == 0);
  }

  public IXInfo ixinfo()
  {
	return new IXDefaultInfo(
		new String[] { "subValidators" }, new int[]{2});
  }

  ////////////////////////////////////////////////////////////////////////////
  //                                                                        //
  //                                                                        //
  //  I L E N G T H   I M P L                                               //
  //                                                                        //
  //                                                                        //
  ////////////////////////////////////////////////////////////////////////////

  public Class<byte[]> getRawType()
  {
	return byte[].class;
  }

  public Class<String> getDisplayType()
  {
	return String.class;
  }

  public int marshalLength(byte[] rawValue, IValueInfo.ValueType type)
  {
	// Size is in bits, e.g. 4 bytes gives 32.
	return getLength() * Byte.SIZE;
  }

  public void marshalRaw(byte[] rawValue, IValueInfo.ValueType type, byte[] buf, int offset)
  {
	// A bit offset of 16 writes from buf[2], and exactly length bytes are taken from rawValue.
	System.arraycopy(rawValue, 0, buf, offset / Byte.SIZE, length);
  }

  public byte[] unmarshalRaw(IValueInfo.ValueType source, byte[] buf, int offset)
  {
	// Returns a new array of length bytes read from the same byte index that marshalRaw writes to.
	return Arrays.copyOfRange(
		buf, offset / Byte.SIZE, offset / Byte.SIZE + length);
  }

  public String rawToDisplay(byte[] o)
  {
	return fromBCD(o);
  }

  /**
   * Shares fromBCD with rawToDisplay, so both forms give the same digit string.
   */
  public String rawToDisplayString(byte[] o)
  {
	return fromBCD(o);
  }
}
