/*
 * Keeps written bytes as a list of ContiguousMemory chunks sorted by start address, and merges
 * each write into the chunks it touches or overlaps. If it touches none, the write becomes a new
 * chunk at its sorted place. Readers walk that live list from lowest to highest address. encode
 * and decode turn the list into a gzip stream of address, size and data records ending with -1,
 * and back.
 */
package itec.util.mem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 *  The SparseMemory class is used to represent addressable memory, with the
 *  ability to write sparse chunks of data to the instance. A reader is
 *  provided to address the dirty chunks in lowest to highest order.
 **/
public class SparseMemory implements MemoryWriter
{


  ////////////////////////////////////////////////////////////////////////////
  //                                                                        //
  //                                                                        //
  //  M E M O R Y   R E A D E R                                             //
  //                                                                        //
  //                                                                        //
  ////////////////////////////////////////////////////////////////////////////

  /**
   *  The MemoryReader returns chunks of memory in lowest to highest order.
   */
  private static class SparseMemoryReader implements MemoryReader
  {

	/**
	 * One iterator serves both nextChunk and every iterator() result, so they advance the same
	 * position and a reader can be walked only once.
	 */
	Iterator<ContiguousMemory> iter;

	SparseMemoryReader(List<ContiguousMemory> parts)
	{
	  iter = parts.iterator();
	}

	public MemoryChunk nextChunk()
	{
	  if (iter.hasNext())
		return iter.next();
	  else
		return null;
	}

	public Iterator<MemoryChunk> iterator()
	{
	  return new Iterator<MemoryChunk>() {
		public boolean hasNext()
		{
		  return iter.hasNext();
		}

		public MemoryChunk next()
		{
		  return iter.next();
		}

		public void remove()
		{
		  throw new Error("Not implemented.");
		}
	  };
	}
  }


  ////////////////////////////////////////////////////////////////////////////
  //                                                                        //
  //                                                                        //
  //  S P A R S E   M E M O R Y   C L A S S                                 //
  //                                                                        //
  //                                                                        //
  ////////////////////////////////////////////////////////////////////////////

  private List<ContiguousMemory> parts;

  public SparseMemory()
  {
	this.parts = new LinkedList<ContiguousMemory>();
  }

  /**
   *  Method to return a memory reader.
   */
  public MemoryReader getMemoryReader()
  {
	// The reader iterates the live list, so a writeMemory call while it is in use makes the
	// LinkedList iterator throw ConcurrentModificationException.
	return new SparseMemoryReader(getParts());
  }

  public List<ContiguousMemory> getParts()
  {
	// Returns the internal list itself, so a caller's changes alter this memory.
	return parts;
  }

  public void reset()
  {
	parts.clear();
  }

  public void writeMemory(int address, byte[] data, int offset, int length)
  {
	// end is one past the last byte written, e.g. address 0x100 with length 16 gives 0x110.
	int end = address + length;
	ContiguousMemory head = null;
	ContiguousMemory tail = null;
	ContiguousMemory body = null;
	for (ContiguousMemory cm : parts)
	{
	  int addr_beg = cm.getAddress();
	  // addr_end is exclusive, so a write starting exactly where a chunk ends (0x110 after
	  // 0x100..0x10F) is taken as that chunk's head and joins it.
	  int addr_end = cm.getLastAddress() + 1;
	  if (addr_beg <= address && address <= addr_end)
	  { head = cm; }
	  else
	  {
		// tail is a chunk that holds the write's end or starts right at it.
		if (addr_beg <= end && end <= addr_end)
		{ tail = cm; }
		else
		{
		  // body is a chunk lying strictly inside the write range; only one such chunk is handled.
		  if (address < addr_beg && addr_end < end)
		  {
			if (body != null)
			{  throw new IllegalStateException(
				"Need to engulf more then one chunk.  I do not know how to do " +
				"this yet.");
			}
			body = cm;
		  }
		}
	  }
	}

	if (head == null && body == null && tail == null)
	{
	  // The new chunk is zero-filled to the write's size, then overwritten with the data.
	  ContiguousMemory current =
		  new ContiguousMemory(address, length, (byte)0x00);
	  current.writeMemory(address, data, offset, length);

	  ListIterator<ContiguousMemory> lit = parts.listIterator();
	  boolean placed = false;
	  while (lit.hasNext())
	  {
		ContiguousMemory cm = lit.next();
		if (address < cm.getAddress())
		{
		  // After next(), previousIndex() is cm's index, so current goes just before the first
		  // chunk with a greater start. With chunks at 0x000 and 0x200, a write at 0x100 lands at
		  // index 1.
		  parts.add(lit.previousIndex(), current);
		  placed = true;
		  break;
		}
	  }
	  // Reached for an empty list or a start above every chunk, so the chunk is appended.
	  if (!placed)
		parts.add(current);
	}
	else
	{
	  if (head != null)
	  {
		if (body != null && body != head)
		  parts.remove(body);
		if (tail != null && tail != head)
		{
		  // tail's bytes are copied into head before tail is dropped, so its bytes past end
		  // survive; the write comes after, so new data wins where they overlap.
		  Memory.copy(tail.getMemoryReader(), head);
		  parts.remove(tail);
		}
		head.writeMemory(address, data, offset, length);
	  }
	  else
	  {
		if (tail != null)
		{
		  // With no head, the write starts before tail and goes into it.
		  tail.writeMemory(address, data, offset, length);
		  if (body != null && body != tail)
			parts.remove(body);
		}
		else
		{
		  body.writeMemory(address, data, offset, length);
		}
	  }
	}
  }

  /**
   * Records go through writeMemory, so they merge with what is already held; the list is not reset
   * first. A null or empty image does nothing, and any read failure, including a truncated stream,
   * becomes IllegalStateException.
   */
  public void decode(byte[] image)
  {
	if (image != null && image.length > 0)
	{
	  try
	  {
		DataInputStream in = new DataInputStream(new GZIPInputStream(
			new ByteArrayInputStream(image)));
		while (true)
		{
		  int addr = in.readInt();
		  // A negative address is the end marker that encode writes.
		  if (addr < 0)
			break;
		  int size = in.readInt();
		  byte[] data = new byte[size];
		  in.readFully(data);
		  writeMemory(addr, data, 0, size);
		}
	  }
	  catch (Exception ex)
	  {
		throw new IllegalStateException("Failed to decode SparseMemory: " +
			ex);
	  }
	}
  }

  public byte[] encode()
  {
	try
	{
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  DataOutputStream out =
		  new DataOutputStream(new GZIPOutputStream(baos));
	  for (MemoryChunk mc : getMemoryReader())
	  {
		out.writeInt(mc.getAddress());
		out.writeInt(mc.getSize());
		out.write(mc.getData(), 0, mc.getSize());
	  }
	  out.writeInt(-1);
	  // Closing finishes the gzip stream before the buffer is read.
	  out.close();
	  return baos.toByteArray();
	}
	catch (Exception ex)
	{
	  throw new IllegalStateException("Failed to encode SparseMemory: " +
		  ex);
	}
  }

  public void clear()
  {
	parts.clear();
  }
}
