package itec.util.mem;

/**
 * Hands out the chunks of a memory image in address order, once.
 */
public interface MemoryReader extends Iterable<MemoryChunk> {
  /**
   * @return the next chunk, or null when there are no more.
   */
  MemoryChunk nextChunk();
}
