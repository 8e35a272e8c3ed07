package ok.hostId;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Поток, проверяющий ожидаемую сигнатуру в начале данных и затем отдающий данные целиком.
 */
@Keep
@KeepPublicProtectedClassMembers
final class PeekableInputStream extends InputStream {
  private final byte[] peeked;
  private final InputStream source;
  private int position = 0;

  /**
   * Unpacks a big-endian int into the four signature bytes, for example 0x41424344 into
   * 'A','B','C','D'.
   */
  public PeekableInputStream(InputStream in, int expected) throws IOException {
    this(in, new byte[] {
        (byte) (expected >> 24),
        (byte) (expected >> 16),
        (byte) (expected >> 8),
        (byte) expected
    });
  }

  public PeekableInputStream(InputStream in, byte[] peeked) throws IOException {
    this.peeked = new byte[peeked.length];
    // Reads until the whole signature is in, as a read may return fewer bytes. A body shorter than
    // the signature or differing bytes fail with "Unexpected Content Body".
    int read = 0;
    int count;
    while (read < this.peeked.length && (count = in.read(this.peeked, read, this.peeked.length - read)) > 0) {
      read += count;
    }
    if (read == this.peeked.length && Arrays.equals(this.peeked, peeked)) {
      this.source = in;
    } else {
      throw new IOException("Unexpected Content Body");
    }
  }

  @Override
  public final int read() throws IOException {
    // The checked signature bytes are replayed first, so the caller sees the body unchanged.
    if (peeked.length - position == 0) {
      return source.read();
    } else {
      byte result = peeked[position];
      position++;
      // Masking keeps bytes of 0x80 and above non-negative, so they are not mistaken for end of
      // stream.
      return result & 0xFF;
    }
  }

  @Override
  public final int read(byte[] b, int off, int len) throws IOException {
    final int avail = peeked.length - position;
    int byteCount = avail == 0 ? 0 : Math.min(avail, len);
    if (byteCount != 0) {
      System.arraycopy(peeked, position, b, off, byteCount);
      position += byteCount;
    }

    len -= byteCount;
    if (len == 0) {
      return byteCount;
    }
    final int read = source.read(b, off + byteCount, len);
    if (read < 0) {
      // End of source is reported only when no replayed bytes were copied in this call.
      return byteCount == 0 ? read : byteCount;
    }
    return byteCount + read;
  }
}
