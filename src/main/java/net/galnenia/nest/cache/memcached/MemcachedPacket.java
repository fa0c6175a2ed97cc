/*
 * Encodes and decodes memcached binary packets, each a 24-byte header (1+1+2+1+1+2+4+4+8 bytes)
 * followed by extras, key and value. A static registry maps each magic and opcode pair to a
 * concrete subclass, so parse can build the right packet from the wire. Decoding reads the raw
 * header and body into the shared protected fields and then calls the subclass parse to interpret
 * them. Encoding goes the other way: write first calls the subclass init to fill those fields,
 * then writes them out. The registry is filled once, in the static initializer, when the class
 * loads.
 */
package net.galnenia.nest.cache.memcached;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.nest.cache.memcached.packets.Add;
import net.galnenia.nest.cache.memcached.packets.AddResponse;
import net.galnenia.nest.cache.memcached.packets.Append;
import net.galnenia.nest.cache.memcached.packets.AppendResponse;
import net.galnenia.nest.cache.memcached.packets.Decrement;
import net.galnenia.nest.cache.memcached.packets.DecrementResponse;
import net.galnenia.nest.cache.memcached.packets.Delete;
import net.galnenia.nest.cache.memcached.packets.DeleteResponse;
import net.galnenia.nest.cache.memcached.packets.Flush;
import net.galnenia.nest.cache.memcached.packets.FlushResponse;
import net.galnenia.nest.cache.memcached.packets.Gat;
import net.galnenia.nest.cache.memcached.packets.GatQ;
import net.galnenia.nest.cache.memcached.packets.GatQResponse;
import net.galnenia.nest.cache.memcached.packets.GatResponse;
import net.galnenia.nest.cache.memcached.packets.Get;
import net.galnenia.nest.cache.memcached.packets.GetK;
import net.galnenia.nest.cache.memcached.packets.GetKQ;
import net.galnenia.nest.cache.memcached.packets.GetKQResponse;
import net.galnenia.nest.cache.memcached.packets.GetKResponse;
import net.galnenia.nest.cache.memcached.packets.GetQ;
import net.galnenia.nest.cache.memcached.packets.GetQResponse;
import net.galnenia.nest.cache.memcached.packets.GetResponse;
import net.galnenia.nest.cache.memcached.packets.Increment;
import net.galnenia.nest.cache.memcached.packets.IncrementResponse;
import net.galnenia.nest.cache.memcached.packets.Noop;
import net.galnenia.nest.cache.memcached.packets.NoopResponse;
import net.galnenia.nest.cache.memcached.packets.Prepend;
import net.galnenia.nest.cache.memcached.packets.PrependResponse;
import net.galnenia.nest.cache.memcached.packets.Quit;
import net.galnenia.nest.cache.memcached.packets.QuitResponse;
import net.galnenia.nest.cache.memcached.packets.Replace;
import net.galnenia.nest.cache.memcached.packets.ReplaceResponse;
import net.galnenia.nest.cache.memcached.packets.RequestPacket;
import net.galnenia.nest.cache.memcached.packets.ResponsePacket;
import net.galnenia.nest.cache.memcached.packets.Set;
import net.galnenia.nest.cache.memcached.packets.SetResponse;
import net.galnenia.nest.cache.memcached.packets.Stat;
import net.galnenia.nest.cache.memcached.packets.StatResponse;
import net.galnenia.nest.cache.memcached.packets.Touch;
import net.galnenia.nest.cache.memcached.packets.TouchResponse;
import net.galnenia.nest.cache.memcached.packets.Version;
import net.galnenia.nest.cache.memcached.packets.VersionResponse;

public abstract class MemcachedPacket
{
  /**
   * The key combines magic and opcode, for example a GET request is (128 << 8) + 0 = 32768 and its
   * response is (129 << 8) + 0 = 33024.
   */
  private static final Map<Integer, Class<? extends MemcachedPacket>> packetClasses;

  /**
   * Registers one request and one response class per supported opcode; opcodes left out here, such
   * as SETQ, make getPacket throw.
   */
  static
  {
    packetClasses = new HashMap<Integer, Class<? extends MemcachedPacket>>();
    addPacket(Opcodes.GET, Get.class, GetResponse.class);
    addPacket(Opcodes.GETK, GetK.class, GetKResponse.class);
    addPacket(Opcodes.GETQ, GetQ.class, GetQResponse.class);
    addPacket(Opcodes.GETKQ, GetKQ.class, GetKQResponse.class);
    addPacket(Opcodes.SET, Set.class, SetResponse.class);
    addPacket(Opcodes.ADD, Add.class, AddResponse.class);
    addPacket(Opcodes.REPLACE, Replace.class, ReplaceResponse.class);
    addPacket(Opcodes.DELETE, Delete.class, DeleteResponse.class);
    addPacket(Opcodes.INCREMENT, Increment.class, IncrementResponse.class);
    addPacket(Opcodes.DECREMENT, Decrement.class, DecrementResponse.class);
    addPacket(Opcodes.QUIT, Quit.class, QuitResponse.class);
    addPacket(Opcodes.NOOP, Noop.class, NoopResponse.class);
    addPacket(Opcodes.FLUSH, Flush.class, FlushResponse.class);
    addPacket(Opcodes.VERSION, Version.class, VersionResponse.class);
    addPacket(Opcodes.APPEND, Append.class, AppendResponse.class);
    addPacket(Opcodes.PREPEND, Prepend.class, PrependResponse.class);
    addPacket(Opcodes.STAT, Stat.class, StatResponse.class);
    addPacket(Opcodes.TOUCH, Touch.class, TouchResponse.class);
    addPacket(Opcodes.GAT, Gat.class, GatResponse.class);
    addPacket(Opcodes.GATQ, GatQ.class, GatQResponse.class);
  }

  /**
   * checkMagic and the register and lookup helpers use these same two values as literals.
   */
  public static final int REQUEST_MAGIC = 128;
  public static final int RESPONSE_MAGIC = 129;
  protected int magic;
  protected int opcode;
  protected String key;
  protected int dataType;
  /**
   * One 16-bit header slot, written and read at the same position in both directions.
   */
  protected int vbucketId_status;
  protected int opaque;
  protected long cas;
  protected byte[] extras;
  protected byte[] value;

  protected MemcachedPacket(int magic, int opcode)
  {
    this.magic = magic;
    this.opcode = opcode;
  }

  public int getOpaque()
  {
    return this.opaque;
  }

  public void setOpaque(int opaque)
  {
    this.opaque = opaque;
  }

  private static void checkMagic(int magic)
  {
    // Any byte other than 128 or 129 is rejected before a registry key is built.
    if ((magic != 128) && (magic != 129))
      throw new IllegalArgumentException("error magic:" + magic);
  }

  /**
   * HashMap.put replaces an earlier class for the same key with no error, so registering a pair
   * again overrides it.
   */
  static void addPacket(int magic, int opcode, Class<? extends MemcachedPacket> packetClass)
  {
    checkMagic(magic);
    // magic in the high byte, opcode in the low byte
    int key = (magic << 8) + opcode;
    packetClasses.put(Integer.valueOf(key), packetClass);
  }

  static void addRequestPacket(int opcode, Class<? extends MemcachedPacket> packetClass)
  {
    addPacket(128, opcode, packetClass);
  }

  static void addResponsePacket(int opcode, Class<? extends MemcachedPacket> packetClass)
  {
    addPacket(129, opcode, packetClass);
  }

  /**
   * Registers both directions for one opcode: the request class under 128 and the response class
   * under 129.
   */
  static void addPacket(int opcode, Class<? extends RequestPacket> request, Class<? extends ResponsePacket> response)
  {
    addRequestPacket(opcode, request);
    addResponsePacket(opcode, response);
  }

  /**
   * Throws IllegalArgumentException for an unregistered pair. The cast to Class<T> is unchecked,
   * so a wrong T fails only when the result is used.
   */
  static <T extends MemcachedPacket> Class<T> getPacket(int magic, int opcode)
  {
    checkMagic(magic);
    int key = (magic << 8) + opcode;
    Class packetClass = (Class)packetClasses.get(Integer.valueOf(key));
    if (packetClass == null) {
      throw new IllegalArgumentException("unkown command:" + opcode);
    }
    return packetClass;
  }

  static <T extends MemcachedPacket> Class<T> getRequestPacket(int opcode)
  {
    return getPacket(128, opcode);
  }

  static <T extends MemcachedPacket> Class<T> getResponsePacket(int opcode)
  {
    return getPacket(129, opcode);
  }

  /**
   * With a null packet the class is looked up and made from the header; with a given packet its
   * magic and opcode must match. Either way the fields are filled and the subclass parse runs
   * last.
   */
  public static <T extends MemcachedPacket> T parse(InputStream in, T packet) throws IOException, MemcachedException
  {
    int magic = in.read();
    if (magic < 0) {
      throw new EOFException();
    }
    checkMagic(magic);

    // Header fields are read in wire order; the read order must match the write order in write.
    int opcode = in.read();
    int keyLength = IOUtils.readShort(in);
    int extrasLength = in.read();
    int dataType = in.read();
    int vbucketId_status = IOUtils.readShort(in);
    int totalBodyLength = IOUtils.readInt(in);
    int opaque = IOUtils.readInt(in);
    long cas = IOUtils.readLong(in);

    byte[] extras = null;
    if (extrasLength > 0) {
      // A single read may return fewer bytes than asked without the stream having ended, so the
      // reads are repeated until all bytes arrive; only a real end of stream is reported as EOF.
      extras = readBody(in, extrasLength);
    }
    byte[] keyBytes = null;
    if (keyLength > 0) {
      keyBytes = readBody(in, keyLength);
    }
    byte[] value = null;
    // The value is whatever body remains: total 10 with a key of 3 and extras of 4 leaves a 3-byte
    // value.
    int valueLength = totalBodyLength - keyLength - extrasLength;
    if (valueLength > 0) {
      value = readBody(in, valueLength);
    }

    // newInstance needs an accessible no-argument constructor. If wrapException returns, parse
    // returns null.
    if (packet == null) {
      Class packetClass = getPacket(magic, opcode);
      try {
        packet = (T) packetClass.newInstance();
      } catch (InstantiationException|IllegalAccessException ex) {
        ExceptionUtils.wrapException(ex);
        return null;
      }
    } else {
      // The mismatch checks run only after the whole body has been read, so the stream is already
      // at the next packet when they throw.
      if (packet.magic != magic) {
        throw new IllegalArgumentException("magic not matched,require " + packet.magic + ",found " + magic);
      }
      if (packet.opcode != opcode) {
        throw new IllegalArgumentException("opcode not matched,require " + packet.opcode + ",found " + opcode);
      }
    }

    packet.dataType = dataType;
    packet.vbucketId_status = vbucketId_status;
    packet.opaque = opaque;
    packet.cas = cas;
    packet.extras = extras;
    packet.value = value;
    // With no key bytes the key field is left untouched, so a supplied packet keeps the key it
    // already had.
    if (keyBytes != null) {
      packet.key = new String(keyBytes, StandardCharsets.UTF_8);
    }

    packet.parse();
    return packet;
  }

  /**
   * Reads through a buffer of at most 8192 bytes until length bytes have arrived; for 20000 bytes
   * that takes at least reads of 8192, 8192 and 3616. End of stream before that throws
   * EOFException.
   */
  private static byte[] readBody(InputStream in, int length) throws IOException
  {
    int chunk = Math.min(length, 8192);
    ByteArrayOutputStream body = new ByteArrayOutputStream(chunk);
    byte[] buffer = new byte[chunk];
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
      if (n < 0) {
        throw new EOFException();
      }
      body.write(buffer, 0, n);
      remaining -= n;
    }
    return body.toByteArray();
  }

  public static <T extends MemcachedPacket> T parse(InputStream in) throws IOException, MemcachedException
  {
    return parse(in, null);
  }

  protected abstract void parse() throws MemcachedException;

  protected abstract void init() throws MemcachedException;

  /**
   * init runs first so the subclass has set key, extras and value before any length is computed
   * from them.
   */
  public void write(OutputStream out) throws IOException, MemcachedException
  {
    init();

    out.write(this.magic);
    out.write(this.opcode);
    // The key length written is its UTF-8 byte count, not its character count; "é" counts as 2.
    byte[] keyBytes = this.key == null ? null : this.key.getBytes("UTF-8");
    int keyLength = keyBytes == null ? 0 : keyBytes.length;
    IOUtils.writeShort(keyLength, out);
    int extrasLength = this.extras == null ? 0 : this.extras.length;
    out.write(extrasLength);
    out.write(this.dataType);
    IOUtils.writeShort(this.vbucketId_status, out);
    int valueLength = this.value == null ? 0 : this.value.length;
    // The total covers all three body parts, for example extras 4, key 3 and value 5 give 12.
    int totalBodyLength = keyLength + extrasLength + valueLength;
    IOUtils.writeInt(totalBodyLength, out);
    IOUtils.writeInt(this.opaque, out);
    IOUtils.writeLong(this.cas, out);

    // Extras, then key, then value: the same order parse reads them in.
    if (this.extras != null) {
      out.write(this.extras);
    }
    if (keyBytes != null) {
      out.write(keyBytes);
    }
    if (this.value != null) {
      out.write(this.value);
    }
    out.flush();
  }
}
