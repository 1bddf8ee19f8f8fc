/*
 * Command-line and library tool for DBM files: main reads the DBM path from args[0] and a verb
 * from args[1], opens the file, runs that verb and closes the file for most verbs. diff writes a
 * separate patch DBM. It holds every changed or new record under its own id, a serialized long[]
 * of removed ids under DELETED and, for unfiltered diffs only, the target's object sum under
 * RESULTING_OBJ_SUM. patch applies those deletions and copies, checks the sum when present,
 * reorganizes the file and then reads every object back through JDO. DBMGUI maps the file's bytes
 * onto pixels to show index entries, data and free space.
 */
package itec.pos.dbm;

import itec.pos.PosFactory;
import itec.util.LongList;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
<pre>
 WARNING: This is not thread safe.
If this is used, it's probably a bad idea to run a DBM created by DBMPersistenceManager at the same time.
</pre>
*/
public final class DBMTool
{
	static final String nonAlpha = "[^a-zA-Z0-9]";
	/**
	 * Reserved negative ids inside a patch DBM; patch reads them as metadata and never copies them
	 * into the target.
	 */
	static final long DELETED = -100;
	static final long RESULTING_OBJ_SUM = -101;

	public static void main(final String args[]) 
		throws Exception
	{
		// NONE stays in place when args[1] is missing or names no verb, so every bad invocation
		// ends in the usage message.
		Verb action = Verb.NONE;
		try
		{
			action = Verb.valueOf(args[1].toUpperCase());
		}
		catch (Throwable t)
		{
			System.err.println("args:" + Arrays.asList(args));
			t.printStackTrace();
		}
		switch (action)
		{
			case NONE:
				System.err.println("Usage DBMUtil file (((get|remove) id+)|(put (id value)+)|(list file)|(diff file patchfile)|(diffjdo file patchfile classname+)|(patch file))|stats|checksum|gui|verifyjdo|"+Verb.IDS);
				// exit does not return, so control never falls through into OBJSUM.
				System.exit(1);
			case OBJSUM:
			{
				// XOR of each record's Adler-32 ignores iteration order, so the same records
				// always give the same sum.
				long sum = 0;
				DBM dbm = DBM.createDBM(args[0]);
				for (long id : dbm.getIds())
					sum ^= dbm.getAdler32(id);
				dbm.close();
				System.out.println("objsum:"+sum);
				break;
			}
			case GET:
			{
				DBM dbm = DBM.createDBM(args[0]);
				for (int i = 2; i < args.length; i++)
					System.out.println(new String(dbm.get(Long.parseLong(args[i]))));
				dbm.close();
				break;
			}
			case PUT:
			{
				DBM dbm = DBM.createDBM(args[0]);
				// Values come in id/value pairs from index 2, so "put 5 a 6 b" stores two records;
				// an unpaired trailing id throws out of bounds.
				for (int i = 2; i < args.length; i += 2)
					dbm.put(Long.parseLong(args[i]), args[i + 1].getBytes());
				dbm.close();
				break;
			}
			case REORG:
			{
				DBM dbm = DBM.createDBM(args[0]);
				dbm.reorg(1.0);
				dbm.close();
				break;
			}
			case REMOVE:
			{
				DBM dbm = DBM.createDBM(args[0]);
				for (int i = 2; i < args.length; i++)
					dbm.remove(Long.parseLong(args[i]));
				dbm.close();
				break;
			}
			case LIST:
			{
				DBM dbm = DBM.createDBM(args[0]);
				long ids[] = dbm.getIds(false);
				DataOutputStream out = new DataOutputStream(new FileOutputStream(args[2]));
				for (int i = 0; i < ids.length; i++)
				{
					// Each output line is the id, '=', the record's raw bytes, then a newline.
					out.write((ids[i] + "=").getBytes());
					out.write(dbm.get(ids[i]));
					out.write('\n');
				}
				out.close();
				dbm.close();
				break;
			}
			case DIFF:
			{
				// Patch turning args[0] into args[2] goes to the new file args[3].
				diff(new File(args[0]), new File(args[2]), new File(args[3]));
				break;
			}
			case DIFFJDO:
			{
				Set<Class> classes = new HashSet<>();
				// Only records whose class, or a superclass of it, is named from index 4 onward
				// are compared.
				for (int i = 4; i < args.length; i++)
					classes.add(Class.forName(args[i]));
				diffJdo(new File(args[0]), new File(args[2]), classes, new File(args[3]));
				break;
			}
			case PATCH:
			{
				patch(new File(args[0]), new File(args[2]));
				break;
			}
			case VERIFYJDO:
			{
				verifyJdo(new File(args[0]));
				break;
			}
			case STATS:
			{
				DBM dbm = DBM.createDBM(args[0]);
				stats(dbm);
				dbm.close();
				break;
			}
			case CHECKSUM:
			{
				DBM dbm = DBM.createDBM(args[0]);
				// The long stored at byte offset 8 is printed as the expected file sum beside the
				// computed sums.
				dbm.seek(8);
				System.out.println("Expected file sum:"+dbm.readLong()+"\tActual file sum:"+dbm.getFileSum()+"\tObj sum:"+dbm.getObjectSum());
				dbm.close();
				break;
			}
			case GUI:
			{
				DBM dbm = DBM.createDBM(args[0]);
				JFrame jd = new JFrame();
				jd.setContentPane(new DBMGUI(dbm));
				jd.setSize(400, 400);
				jd.setVisible(true);
				break;
			}
			case IDS:
				for (long id : DBM.createDBM(args[0]).getIds())
					System.out.println(id);
				break;
			default:
				break;
		}
	}
	
	public static void stats(DBM dbm)
		throws IOException
	{
		byte[] buf;
		int count = 0;
		int totalSize = 0;
		int nulls = 0;
		
		// Id -12 holds the serialized class-name table; a record's leading int indexes into it.
		buf = dbm.get(-12);
		if (buf == null)
			throw new DBMRuntimeException("stats only works with DBMPersistenceManager created files.");
		ObjectInputStream ois = arrayInputStream(buf, String[].class);
		String[] classNames;
		try
		{
			classNames = (String[])ois.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new DBMRuntimeException(e);
		}
		ois.close();
		int[] classes = new int[classNames.length];
		int[] sizes = new int[classNames.length];
		
		LongList.LongIterator i = dbm.iterator();
		while (i.hasNext())
		{
			buf = dbm.get(i.next());
			// Records of four bytes or fewer have no payload after the class index and are counted
			// as nulls.
			if (buf.length <= 4)
			{
				nulls++;
				continue;
			}
			int cls = new DataInputStream(new ByteArrayInputStream(buf)).readInt();
			sizes[cls] += buf.length;
			classes[cls]++;
			count++;
			totalSize += buf.length;
		}
		System.out.println("count="+count+" nulls="+nulls+" total size="+totalSize);
		System.out.println("  Count\tSize\t% of DB");
		for (int j = 0; j < classNames.length; j++)
		{
			// Share of total bytes truncated to two decimals: 1234 of 5000 gives (int)2468.0 /
			// 100.0 = 24.68.
			double p = (int)(10000 * ((double)sizes[j] / (double)totalSize)) / 100.0;
			// Average record size per class; a class with no records divides by 1 instead of 0.
			System.out.println("  "+classes[j]+"\t"+(sizes[j] / (classes[j] == 0 ? 1 : classes[j]))+"\t"+p+" %\t"+classNames[j]);
		}
	}

	public static void patch(File file, File patchFile)
		throws IOException
	{
		DBM dbm = DBM.createDBM(file.getAbsolutePath());
		try
		{
			DBM patch = DBM.createDBM(patchFile.getAbsolutePath());
			try
			{
				patch(dbm, patch);
			}
			finally
			{
				patch.close();
			}
			// Reorg runs after the patch is applied and before closing; verifyJdo then reopens the
			// file through JDO.
			dbm.reorg(1.0);
		}
		finally
		{
			dbm.close();
		}
		verifyJdo(file);
	}
	
	public static void patch(DBM dbm, DBM patch)
		throws IOException
	{
		// The patch must carry a DELETED entry; removals happen first so that copies below can
		// restore an id that is also in the list.
		ObjectInputStream ois = arrayInputStream(patch.get(DELETED), long[].class);
		long[] deletes;
		try
		{
			deletes = (long[])ois.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new DBMRuntimeException(e);
		}
		ois.close();
		for (long id : deletes)
			dbm.remove(id);
		for (long id : patch.getAllIds())
		{
			if (id != DBM.OBJ_CHSUM && id != DELETED && id != RESULTING_OBJ_SUM)
				dbm.put(id, patch.get(id));
		}
		
		// An IOException while reading the expected sum skips the check; filtered diffs never
		// write RESULTING_OBJ_SUM.
		try
		{
			if (patch.getLong(RESULTING_OBJ_SUM) != dbm.getObjectSum())
				throw new DBMRuntimeException("Patched file invalid object sum.  Expected:"+patch.getLong(RESULTING_OBJ_SUM)+" Calculated:"+dbm.getObjectSum());
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Limits deserialization to the single class named by arrayType; any other class descriptor
	 * and every proxy throws InvalidClassException.
	 */
	private static ObjectInputStream arrayInputStream(byte[] buf, final Class<?> arrayType)
		throws IOException
	{
		return new ObjectInputStream(new ByteArrayInputStream(buf)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException
				{
					if (!desc.getName().equals(arrayType.getName()))
						throw new InvalidClassException(desc.getName(), "unexpected class");
					return super.resolveClass(desc);
				}
				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException
				{
					throw new InvalidClassException("proxy", "unexpected class");
				}
			};
	}
	
	/**
	 * diff compares the filter against this instance by identity to decide whether a full object
	 * sum can be stored.
	 */
	private static ByteFilter ALL_OBJS = new ByteFilter(){
		public boolean matches(byte[] buf)
		{ return true; }
		};
		
	/**
	 * Walks the whole extent of persistent objects inside a transaction that is rolled back, so
	 * any record that fails to load throws while nothing is written.
	 */
	public static void verifyJdo(File fromFile)
		throws IOException
	{
		PersistenceManager pm = PosFactory.getPersistenceManagerFactory("dbm:"+fromFile).getPersistenceManager();
		try
		{
			pm.currentTransaction().begin();
			Iterator i = pm.getExtent(PersistenceCapable.class, true).iterator();
			while (i.hasNext())
				i.next();
			pm.currentTransaction().rollback();
		}
		finally
		{
			pm.close();
		}
	}
	
	public static void diffJdo(File fromFile, File toFile, final Collection<Class> classes, File patchFile)
		throws IOException
	{
		// The source is opened through a DBMPersistenceManager so the filter can ask pm.getClass
		// which class a record's bytes encode.
		final DBMPersistenceManager pm = (DBMPersistenceManager)new DBMPersistenceManagerFactory("dbm:"+fromFile).getPersistenceManager();
		pm.currentTransaction().begin();
		DBM dbmFrom = pm.getDBM();
		try
		{
			DBM dbmTo = DBM.createDBM(toFile.getAbsolutePath());
			try
			{
				diff(dbmFrom, dbmTo, new ByteFilter(){
						private boolean has(Class c)
						{
							// Recurses up the superclass chain until null, so a subclass of a
							// listed class also matches.
							return c != null && (classes.contains(c) || has(c.getSuperclass()));
						}
						public boolean matches(byte[] o)
						{
							return has(pm.getClass(o));
						}}, patchFile);
			}
			finally
			{
				dbmTo.close();
			}
		}
		finally
		{
			// Rollback keeps the source file unchanged by the diff.
			pm.currentTransaction().rollback();
			pm.close();
		}
	}

	/**
	Creates a patch in the file patchFile that turns dbmFrom into dbmTo.
	*/
	public static void diff(DBM dbmFrom, DBM dbmTo, File patchFile) throws IOException
	{
		diff(dbmFrom, dbmTo, ALL_OBJS, patchFile);
	}
	
	public static void diff(DBM dbmFrom, DBM dbmTo, ByteFilter filter, File patchFile)
		throws IOException
	{
		// An existing file is never overwritten, because the catch below deletes the patch file on
		// failure.
		if (patchFile.exists())
			throw new IOException("A patch can't be written to "+patchFile.getPath()+" because it already exists.");
		DBM patch = DBM.createDBM(patchFile.getAbsolutePath());
		try
		{
			LongList.LongIterator i = dbmFrom.iteratorAll();
			LongList deletedList = new LongList();
			while (i.hasNext())
			{
				long id = i.next();
				// An id is marked deleted when the target lacks it and it is either negative or
				// its source record passes the filter.
				if (dbmTo.get(id) == null && (id < 0 || filter.matches(dbmFrom.get(id))))
					deletedList.add(id);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(deletedList.toLongArray());
			oos.close();
			patch.put(DELETED, bytes.toByteArray());
			i = dbmTo.iteratorAll();
			while (i.hasNext())
			{
				long id = i.next();
				byte[] dbmToBuf = dbmTo.get(id);
				// Negative ids are always compared; other records only when the filter accepts the
				// target's bytes.
				if (id < 0 || filter.matches(dbmToBuf))
				{
					byte[] dbmFromBuf = dbmFrom.get(id);
					// Lengths are compared before bytes; a record is written only if it is new or
					// differs in some byte.
					if (dbmFromBuf == null || dbmFromBuf.length != dbmToBuf.length)
						patch.put(id, dbmToBuf);
					else
					{
						for (int j = 0; j < dbmFromBuf.length; j++)
						{
							if (dbmFromBuf[j] != dbmToBuf[j])
							{
								patch.put(id, dbmToBuf);
								break;
							}
						}
					}
				}
			}
			// The patch's COUNT slot is set to the source's count.
			patch.putInt(DBM.COUNT, dbmFrom.getCount());
			// A filtered patch carries only some records, so the patched file need not equal dbmTo
			// and no resulting sum is stored.
			if (filter == ALL_OBJS)
				patch.putLong(RESULTING_OBJ_SUM, dbmTo.getObjectSum());
			patch.close();
		}
		catch (Throwable t)
		{
			try
			{
				patch.close();
			}
			catch (Throwable ct)
			{
			}
			patchFile.delete();
			if (t instanceof IOException)
				throw (IOException)t;
			else if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			else if (t instanceof Error)
				throw (Error)t;
			else
				throw new DBMRuntimeException(t);
		}
	}
	
	public static void diff(File fromFile, File toFile, File patchFile)
		throws IOException
	{
		DBM dbmFrom = DBM.createDBM(fromFile.getAbsolutePath());
		try
		{
			DBM dbmTo = DBM.createDBM(toFile.getAbsolutePath());
			try
			{
				diff(dbmFrom, dbmTo, ALL_OBJS, patchFile);
			}
			finally
			{
				dbmTo.close();
			}
		}
		finally
		{
			dbmFrom.close();
		}
	}
	
	


	private enum Verb {NONE, GET, PUT, REMOVE, LIST, DIFF, DIFFJDO, PATCH, STATS, CHECKSUM, GUI, REORG, VERIFYJDO, IDS, OBJSUM};
	
	/**
	 * Each pixel covers 1/scale bytes; red marks bytes not reached from the index, green index
	 * entries and blue record data.
	 */
	public static class DBMGUI
		extends JPanel
	{
		private DBM dbm;
		private Color[] color = new Color[0];
		private double scale = 1;
		private int maxDepth;
		private int count;
		private int bucketCount;
		private int usedBucketCount;
		
		public DBMGUI(DBM dbm)
			throws IOException
		{
			this.dbm = dbm;
			build();
			addComponentListener(new ComponentListener(){
					public void componentHidden(ComponentEvent e)
					{}
					public void componentMoved(ComponentEvent e)
					{}
					public void componentResized(ComponentEvent e)
					{
						try
						{
							build();
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}}
					public void componentShown(ComponentEvent e)
					{}});
		}
		
		/**
		 * Converts a byte range into a pixel range via scale; an invalid or overrunning range is
		 * logged instead of thrown.
		 */
		private void color(int s, int e, Color c)
		{
			if (s < 0 || s > e || (int)(e * scale) > color.length)
				System.err.println("error coloring start="+s+" end="+e+" color="+c);
			else
				Arrays.fill(color, (int)(s * scale), (int)(e * scale), c);
		}
		
		private long totalDepth;
		
		/**
		 * Follows one bucket's chain: each entry is 16 bytes, a long, the data offset and the next
		 * entry's offset, with 0 ending the chain. Data starts with an int length. depth is the
		 * entry's position in the chain, so reaching 0 adds the chain length to totalDepth.
		 */
		private void buildOffset(int o, int depth)
			throws IOException
		{
			if (o == 0)
			{
				totalDepth += depth;
				bucketCount++;
			}
			else
			{
				color(o, o + 8 + 4 + 4, Color.GREEN);
				dbm.seek(o);
				dbm.readLong();
				int offset = dbm.readInt();
				// The recursive call moves the file position, so the code seeks back to offset
				// before reading the length.
				buildOffset(dbm.readInt(), depth + 1);
				dbm.seek(offset);
				int length = dbm.readInt();
				color(offset, (offset + 4) + length, Color.BLUE);
				maxDepth = Math.max(maxDepth, depth);
				count++;
				objectLength += length;
				objects++;
				if (depth == 0)
					usedBucketCount++;
			}
		}
		
		private int rows =  20;
		private int objects;
		private long objectLength;

		private void build()
			throws IOException
		{
			// Before the panel has a width there is nothing to lay out; the resize listener calls
			// build again later.
			if (dbm == null || getWidth() == 0)
				return;
			rows = getHeight();
			// Each row is one pixel tall, so scale spreads the whole file over height times width
			// pixels.
			scale = (double)(rows * getWidth()) / (double)dbm.getLength();
			color = new Color[(int)(scale * (double)dbm.getLength())];
			totalDepth = 0;
			maxDepth = 0;
			count = 0;
			bucketCount = 0;
			usedBucketCount = 0;
			objects = 0;
			objectLength = 0;
			Arrays.fill(color, Color.RED);
			dbm.seek(4);
			// The int at offset 4 is the bucket count; the index table starts at byte 16 with four
			// bytes per bucket.
			int indexLength = dbm.readInt() * 4;
			for (int i = 0; i < indexLength; i += 4)
			{
				dbm.seek(16 + i);
				int n = dbm.readInt();
				if (n != 0)
					color(i, i + 4, Color.GREEN);
				buildOffset(n, 0);
			}
			invalidate();
			repaint();
		}
		
		public void paint(Graphics g)
		{
			super.paint(g);
			int width = getWidth();
			int height = getHeight() / rows;
			// Draws only when the color array matches the current size, that is after build has
			// run for it.
			if (color.length == width * rows)
			{
				Rectangle clip = g.getClipBounds();
				if (clip == null)
					clip = getBounds();
				// Only rows touching the clip rectangle are drawn, starting one row above it.
				int maxr = Math.min(rows, 1 + (clip.y + clip.height) / height);
				for (int row = Math.max(0, (clip.y / height) - 1); row < maxr; row++)
				{
					int b = row * height;
					int maxc = clip.x + clip.width;
					for (int col = clip.x; col < maxc; col++)
					{
						g.setColor(color[row * width + col]);
						g.fillRect(col, b, col + 1, height);
					}
				}
				// The statistics box is centered near the panel's middle.
				int y = getHeight() / 2 - 50;
				int x = getWidth() / 2 - 140;
				g.setColor(new Color(200, 200, 200, 200));
				g.fillRoundRect(x, y, 280, 170, 10, 10);
				g.setColor(Color.BLACK);
				y += 15;
				g.drawString("blue=data, green=index, red=free", x, y);
				String s = "count:"+count;
				y += 15;
				g.drawString(s, x, y);
				String s1 = "bucketCount:"+bucketCount;
				y += 15;
				g.drawString(s1, x, y);
				String s2 = "usedBucketCount:"+usedBucketCount;
				y += 15;
				g.drawString(s2, x, y);
				String s3 = "maxBucketDepth:"+maxDepth;
				y += 15;
				g.drawString(s3, x, y);
				// Double division gives NaN or Infinity instead of throwing when no buckets were
				// counted.
				String s4 = "avgBucketDepth:"+((double)totalDepth / (double)bucketCount);
				y += 15;
				g.drawString(s4, x, y);
				String s5 = "avgUsedBucketDepth:"+((double)totalDepth / (double)usedBucketCount);
				y += 15;
				g.drawString(s5, x, y);
				String s6 = "objectLength:"+((double)objectLength / (double)objects);
				y += 15;
				g.drawString(s6, x, y);
				
				try
				{
					String s7 = "byte/pixel:"+((double)dbm.getLength() / (double)(rows * getWidth()));
					y += 15;
					g.drawString(s7, x, y);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Selects which non-negative records diff compares, judged only by their raw bytes.
	 */
	interface ByteFilter
	{
		public boolean matches(byte[] buf);
	}
}
