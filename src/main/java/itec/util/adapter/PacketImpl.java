package itec.util.adapter;

import java.util.Arrays;

/**
 * A default implementation of the Packet interface.  
 * 
 * Because the internal data structure is a byte[] that contains all of 
 * the data, the sign of the bytes is important.  For example, calling
 * 
 *    PacketImpl p = new PacketImpl(...) ;
 *    p.set16(0, 0xffff) ;
 *    p.set16(2, 0xffff) ;
 * 
 * will result in get32( 0 ) to return 0xffffffff.
 *      
 * @see Packet
 */
public class PacketImpl implements Packet {
    private final Protocol protocol;
    private final int id;
    // either fast init or extended ID.
    private final boolean extendedIDorFastInit;    
    private final int source, destination, priority;
    private final long timestamp;
    /**
     * Always set when the object is created, even when a caller supplies its own timestamp.
     */
    private final long systemTime = System.currentTimeMillis();
    private byte[] data; // this is not final so we can expand if necessary.
    static long count = 0; // for counting the number of instances
    long ident; // for debugging, not actually necessary.
    
    /**
     * Keeps only the low 8 bits of each int, so 0x1FF becomes 0xFF and 256 becomes 0.
     */
    private static byte[] convert( int[] d ) {
        byte[] r = new byte[ d.length ];
        for( int i = 0 ; i < d.length ; i++ ) r[i] = (byte)d[i] ;
        return r ;
    }
    
    /**
     * Use one of the factory methods.  
     * 
     * @deprecated
     */
    public PacketImpl(Protocol protocol, int id, int source, int destination, int priority ) {
        this( protocol, id, source, destination, priority, -1, new byte[0] ) ;
    }

    /**
     * Use one of the factory methods.  
     * 
     * @deprecated
     */
    public PacketImpl(
        Protocol protocol, int id, int source, int destination, int priority,
        byte[] buffer ) {
        this( protocol, id, source, destination, priority, -1, buffer );
    }

    /**
     * Use one of the factory methods to have more control over the data. 
     * 
     * @param len Length of the data payload, not including header bytes.
     *            If there are header bytes, they are NOT counted here. 
     * @deprecated
     */
    public PacketImpl(Protocol protocol, int id, int source, int destination, int priority, long timestamp, int len ) {
        // Runs after the delegated constructor, so the new array already exists; every payload
        // byte starts as 0xff.
        this( protocol, id, source, destination, priority, timestamp, new byte[len] ) ;
        Arrays.fill( data, (byte)0xff );
    }
    
    /** 
     * CAN Constructor, for user convenience 
     */
    public static PacketImpl newCAN( boolean extended, int id, long timeStamp, byte[] data ){
        return new PacketImpl(Protocol.CAN, extended, id, 0, 0, 0, timeStamp, data);
    }

    /** Data Link packet */
    public static PacketImpl newJ1939( boolean extended, int id, int source, int destination, int priority, long timeStamp, byte[] data ){
        return new PacketImpl( Protocol.J1939, extended, id, source, destination, priority, timeStamp, data );
    }

    /** 
     * EVCAN packet.  The PGN is set into the id, and the source address is set.
     */
    public static PacketImpl newEV( boolean extended, int id, int source, int priority, long timestamp, byte[] data ){
        return new PacketImpl( Protocol.EVCAN, extended, id, source, 0, priority, timestamp, data );
    }

    /**
     * 
     * ISO9141 requires the user to explicitly set the destination and source address fields.
     */
    public static PacketImpl newISO9141( long timeStamp, byte[] data ){
        return new PacketImpl(Protocol.ISO9141, false, 0, 0, 0, 0, timeStamp, data );
    }

    /**
     * Application layer packet construction:
     */
    public static PacketImpl newKWP2000( boolean useKeywordConnect, int source, int destination, long timeStamp, byte[] data ){
        // The keyword-connect choice is stored in the shared extended or fast-init flag.
        return new PacketImpl(Protocol.Keyword2000, useKeywordConnect, 0, source, destination, 0, timeStamp, data );
    }


    /** 
     * Use one of the factory methods is
     * appropriate to allow more flexibility.  
     * 
     * This constructor does not make a copy of the byte data.
     * 
     * @param protocol
     * @param id
     * @param source
     * @param destination
     * @param priority
     * @param timestamp
     * @param buffer
     */
    @Deprecated
    public PacketImpl(
            Protocol protocol,
            int id,
            int source,
            int destination,
            int priority,
            long timestamp,
            byte[] buffer) {
        this( protocol, false, id, source, destination, priority, timestamp, buffer );
    }
        
    /**
     * Copies another packet, including its extended or fast-init flag, and then takes a private
     * copy of its data so that later set calls cannot write into the source packet's array.
     */
    public PacketImpl( Packet p ) {
        this( p.getProtocol(), p.isExtended(), p.getId(), p.getSourceAddress(),
                p.getDestinationAddress(), p.getPriority(), p.getTimestamp(), p.getData() );
        // Until this copy runs, data is the array that p.getData() returned.
        byte[] buf = new byte[data.length];
        System.arraycopy( data, 0, buf, 0, data.length );
        data = buf ;
    }
    
    /**
     * Stores the buffer by reference, so the caller's array and this packet share bytes until
     * ensure() replaces the array. A timestamp of 0 or less, such as -1, means use the current
     * time instead.
     */
    private PacketImpl( Protocol protocol, boolean extendedIDorFastInit, int id, int source, int destination, int priority, long timestamp, byte[] buffer ) {
        this.protocol = protocol;
        this.id = id;
        this.source = source;
        this.destination = destination;
        this.priority = priority;
        // Any non-positive value, including 0, is replaced by the wall clock at construction.
        this.timestamp = (timestamp > 0 ? timestamp : System.currentTimeMillis() );
        this.data = buffer;
        this.extendedIDorFastInit = extendedIDorFastInit;
        ident = count++;
    }

    /**
     * Create a packet with the given length, and fill it with 0xff as a default. 
     * 
     * @param length
     *            the length of the data payload.
     */
    public static PacketImpl newFixedPacket(Protocol protocol, int id,
            int source, int destination, int priority, long timestamp, int length ) {
        PacketImpl p = new PacketImpl( protocol, id, source, destination, priority, timestamp, new byte[ length ] );
        Arrays.fill( p.data, (byte)0xff );
        return p ;
    }

    public static PacketImpl newPacket(
            Protocol protocol,
            int id,
            int source,
            int destination,
            int priority,
            long timestamp,
            byte[] buffer) {
        return new PacketImpl( protocol, false, id, source, destination, priority, timestamp, buffer );
    }
    
    public static PacketImpl newPacket(
            Protocol protocol,
            int id,
            int source,
            int destination,
            int priority,
            long timestamp,
            int[] buffer) {
        return new PacketImpl( protocol, false, id, source, destination, priority, timestamp, convert( buffer ) );
    }
    
    public static PacketImpl newPacket(
            Protocol protocol,
            int id,
            int source,
            int destination,
            int priority,
            byte[] buffer) {
        return new PacketImpl( protocol, false, id, source, destination, priority, -1, buffer );
    }
    
    public static PacketImpl newPacket(
            Protocol protocol,
            int id,
            int source,
            int destination,
            int priority,
            int[] buffer) {
        return new PacketImpl( protocol, false, id, source, destination, priority, -1, convert( buffer ) );
    }

    public static PacketImpl newEmptyPacket(
            Protocol protocol,
            int id,
            int source,
            int destination,
            int priority ) {
        return new PacketImpl( protocol, false, id, source, destination, priority, -1, new byte[0] );
    }
    /**
     * Create a packet with room enough for length data bytes.  Fill the data bytes with 0xff.
     * @param protocol
     * @param id
     * @param src
     * @param dest
     * @param priority
     * @param length
     */
    public PacketImpl(Protocol protocol, int id, int src, int dest,
            int priority, int length) {
        this( protocol, id, src, dest, priority, -1, length );
    }
    

    /* (non-Javadoc)
     * @see itec.util.adapter.Packet#isExtended()
     */
    public boolean isExtended() {
        // The same flag as isFastInit(); which meaning applies depends on the protocol that built
        // the packet.
        return extendedIDorFastInit ;
    }
    
    public boolean isFastInit() {
        return extendedIDorFastInit ;
    }

    /**
     * Little-endian, and bits above 16 are dropped: 0x1234 at index 0 gives data[0]=0x34 and
     * data[1]=0x12. Grows the buffer when needed.
     */
    public void set16( int index, int dat ){
        ensure( index + 2 ) ;
        data[ index ] = (byte)dat ;
        data[ index + 1 ] = (byte)( dat >> 8 ) ;
    }

    public void set16BigEndian( int index, int dat ){
        ensure( index + 2 ) ;
        data[ index + 1 ] = (byte)dat ;
        data[ index ] = (byte)( dat >> 8 ) ;
    }
    
    /**
     * Reads do not grow the buffer, so index+1 must be less than getLength() or an
     * ArrayIndexOutOfBoundsException follows. Masks undo byte sign extension: bytes ff 7f give
     * 0x7fff.
     */
    public int get16( int index ) {
        return (0xff & data[index++]) | (0xff00 & (data[index] << 8));
    }

    public int get16BigEndian(int index) {
        return (0xff00 & (data[index++] << 8)) | (0xff & data[index]);
    }

    public void set24( int index, int dat ){
        ensure( index + 3 ) ;
        data[ index ] = (byte)dat ;
        data[ index + 1 ] = (byte)( dat >> 8 ) ;
        data[ index + 2 ] = (byte)( dat >> 16 ) ;
    }

    public void set24BigEndian( int index, int dat ){
        ensure( index + 3 ) ;
        data[ index + 2 ] = (byte)dat ;
        data[ index + 1 ] = (byte)( dat >> 8 ) ;
        data[ index ] = (byte)( dat >> 16 ) ;
    }
    
    public int get24( int index ) {
        return (0xff & data[index++]) | (0xff00 & (data[index++] << 8))
                | (0xff0000 & (data[index++] << 16));
    }

    public int get24BigEndian(int index) {
        return (0xff0000 & (data[index++] << 16)) | (0xff00 & (data[index++] << 8))
                | (0xff & data[index]);
    }
    /**
     * Unsigned shifts; only the low byte of each shift is kept, so >> would store the same bytes.
     */
    public void set32( int index, int dat ){
        ensure( index + 4 ) ;
        data[ index ] = (byte)dat ;
        data[ index + 1 ] = (byte)( dat >>> 8 ) ;
        data[ index + 2 ] = (byte)( dat >>> 16 ) ;
        data[ index + 3 ] = (byte)( dat >>> 24 ) ;
    }

    public void set32BigEndian( int index, int dat ){
        ensure( index + 4 ) ;
        data[ index + 3 ] = (byte)dat ;
        data[ index + 2 ] = (byte)( dat >>> 8 ) ;
        data[ index + 1 ] = (byte)( dat >>> 16 ) ;
        data[ index ] = (byte)( dat >>> 24 ) ;
    }
    
    /**
     * Returns a long so the top bit stays positive: bytes ff ff ff ff give 4294967295, not -1.
     */
    public long get32( int index ) {
        return (0x00000000ffffffffL & (0xff & data[index++]))
                | (0xff00 & (data[index++] << 8))
                | (0xff0000 & (data[index++] << 16))
                | (0x00000000ff000000L & (data[index] << 24));
    }

    
    /**
     * The int shift is sign-extended to long, and the mask cuts it back to 32 bits, so byte 0x80
     * adds 0x80000000.
     */
    public long get32BigEndian( int index ) {
        return (0x00000000ffffffffL & (data[index++] << 24))
                | (0xff0000 & (data[index++] << 16))
                | (0xff00 & (data[index++] << 8))
                | (0xff & data[index]);
    }

    public void set8(int index, int i) {
        ensure( index + 1 );
        data[index] = (byte) i;
    }
    
    /**
     * Grows to exactly size, never shrinks. New bytes are zero, not 0xff. Arrays handed out
     * earlier by getData() keep the old contents once this replaces the array.
     */
    protected void ensure( int size ) {
        if ( data.length >= size ) return ;
        byte[] buf = new byte[size];
        System.arraycopy(data, 0, buf, 0, data.length);
        data = buf ;
    }

    /**
     * @return Returns the destinationAddress.
     */
    public int getDestinationAddress() {
        return destination;
    }
    /**
     * @return Returns the id.
     */
    public int getId() {
        return id;
    }
    /**
     * @return Returns the length.
     */
    public int getLength() {
        return data.length;
    }
    /**
     * @return Returns the priority.
     */
    public int getPriority() {
        return priority;
    }
    /**
     * @return Returns the protocol.
     */
    public Protocol getProtocol() {
        return protocol;
    }
    /**
     * @return Returns the sourceAddress.
     */
    public int getSourceAddress() {
        return source;
    }
    /**
     * @return Returns the timeStamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /** 
     * Get x data bytes of length into buf starting at offset.
     * @param srcPos zero-based byte position to begin 
     * @param destBuf 
     * @param destPos
     * @param length number of elements to copy
     * 
     * @see System#arraycopy(Object, int, Object, int, int)
     */
    public void getData(int srcPos, byte[] destBuf, int destPos, int length) {
        System.arraycopy( data, srcPos, destBuf, destPos, length ) ;
    }

    /* (non-Javadoc)
     * @see itec.util.adapter.Packet#getData()
     */
    public byte[] getData() {
        // The live array, not a copy: writes through it change the packet until ensure() replaces
        // it.
        return data ;
    }
    /**
     * The raw byte[] for this packet.
     */
    protected byte[] getBuffer() {
        return data ;
    }
    
    /* (non-Javadoc)
     * @see itec.util.adapter.Packet#getData(int, int)
     */
    public byte[] getData(int startByte, int length) {
        // The length is clipped to the bytes left after startByte. A startByte past the end makes
        // the size negative, and the array creation throws.
        byte[] buf = new byte[ Math.min( data.length - startByte, length ) ] ;
        System.arraycopy( data, startByte, buf, 0, buf.length ) ;
        return buf ;
    }
    
    /**
     * Growing first lets a write past the end succeed; any gap between the old length and offset
     * is left as zero.
     */
    public void setData( int offset, byte[] buf, int bufOffset, int len ){
        ensure( offset + len ) ;
        System.arraycopy( buf, bufOffset, data, offset, len ) ;
    }


    /* (non-Javadoc)
     * @see itec.util.adapter.Packet#get8(int)
     */
    public int get8(int index) {
        // Masks to the range 0 to 255.
        return 0xff & (int) data[index];
    }

    public String toShortString( boolean printId, boolean printTimestamp ) {
        // The constructors accept a null protocol, so formatting checks for it.
        if ( protocol == null ) return "Cannot format packet without a protocol" ;
        return protocol.toShortString( this, printId, printTimestamp ) ;
    }
    
    public String toString() {
        if ( protocol == null ) return "Cannot format packet without a protocol" ;
        return protocol.toLongString( this ) ;
    }

    /**
     * Writes into the current array without growing it, so destPos+len must fit within
     * getLength().
     */
    public void copyData(int destPos, Packet p, int srcPos, int len) {
        p.getData( srcPos, data, destPos, len );
    }
    
    /**
     * Read the system time when this packet was created.
     */
    public long getSystemTime(){
      return systemTime ;
    }
}
