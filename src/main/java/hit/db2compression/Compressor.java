package hit.db2compression;

/**
 * Base of the block compressors used by the compressed socket streams.
 * One instance serves both directions of a connection, and every block
 * is compressed and decompressed on its own.
 */
public abstract class Compressor {

  /**
   * @return the compressed bytes, or null to store the block uncompressed
   */
  public abstract byte[] compress(byte[] input, int offset, int length);

  /**
   * @return the decompressed bytes of one block
   */
  public abstract byte[] decompress(byte[] input, int offset, int length);
}
