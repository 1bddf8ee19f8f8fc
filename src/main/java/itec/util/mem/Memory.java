/*
 * copy pulls chunks until nextChunk returns null and writes each at its own address. It closes
 * neither the reader nor the writer.
 */
package itec.util.mem;

/**
 * Helpers over memory readers and writers.
 */
public class Memory {
  private Memory() {
  }

  /**
   * Writes every chunk the reader gives into the writer.
   */
  public static void copy(MemoryReader from, MemoryWriter to) {
    MemoryChunk chunk;
    while ((chunk = from.nextChunk()) != null) {
      // Writes getSize bytes from offset 0, so getData must hold at least that many.
      to.writeMemory(chunk.getAddress(), chunk.getData(), 0, chunk.getSize());
    }
  }
}
