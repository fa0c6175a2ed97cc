/*
 * Holds the numeric opcodes of memcached binary commands, the values MemcachedPacket uses to
 * register and look up packet classes. Only the opcodes registered there, GET through GATQ minus
 * the quiet store and delete variants and VERBOSITY, can be parsed or built. Every other constant
 * here has no packet class, so getPacket throws IllegalArgumentException for it. No constant takes
 * 31 or the range 35 to 47.
 */
package net.galnenia.nest.cache.memcached;

public final class Opcodes
{
  public static final int GET = 0;
  public static final int SET = 1;
  public static final int ADD = 2;
  public static final int REPLACE = 3;
  public static final int DELETE = 4;
  public static final int INCREMENT = 5;
  public static final int DECREMENT = 6;
  public static final int QUIT = 7;
  public static final int FLUSH = 8;
  /**
   * GETQ takes 9, between FLUSH and NOOP, so the opcodes do not follow name order.
   */
  public static final int GETQ = 9;
  public static final int NOOP = 10;
  public static final int VERSION = 11;
  public static final int GETK = 12;
  public static final int GETKQ = 13;
  public static final int APPEND = 14;
  public static final int PREPEND = 15;
  public static final int STAT = 16;
  /**
   * From SETQ through VERBOSITY (17 to 27) the opcodes have no registered packet class.
   */
  public static final int SETQ = 17;
  public static final int ADDQ = 18;
  public static final int REPLACEQ = 19;
  public static final int DELETEQ = 20;
  public static final int INCREMENTQ = 21;
  public static final int DECREMENTQ = 22;
  public static final int QUITQ = 23;
  public static final int FLUSHQ = 24;
  public static final int APPENDQ = 25;
  public static final int PREPENDQ = 26;
  public static final int VERBOSITY = 27;
  public static final int TOUCH = 28;
  public static final int GAT = 29;
  public static final int GATQ = 30;
  /**
   * From here on, none of the constants are registered in MemcachedPacket.
   */
  public static final int SASL_LIST_MECHS = 32;
  public static final int SASL_AUTH = 33;
  public static final int SASL_STEP = 34;
  public static final int RGET = 48;
  public static final int RSET = 49;
  public static final int RSETQ = 50;
  public static final int RAPPEND = 51;
  public static final int RAPPENDQ = 52;
  public static final int RPREPEND = 53;
  public static final int RPREPENDQ = 54;
  public static final int RDELETE = 55;
  public static final int RDELETEQ = 56;
  public static final int RINCR = 57;
  public static final int RINCRQ = 58;
  public static final int RDECR = 59;
  public static final int RDECRQ = 60;
  public static final int SET_VBUCKET = 61;
  public static final int GET_VBUCKET = 62;
  public static final int DEL_VBUCKET = 63;
  public static final int TAP_CONNECT = 64;
  public static final int TAP_MUTATION = 65;
  public static final int TAP_DELETE = 66;
  public static final int TAP_FLUSH = 67;
  public static final int TAP_OPAQUE = 68;
  public static final int TAP_VBUCKET_SET = 69;
  public static final int TAP_CHECKPOINT_START = 70;
  public static final int TAP_CHECKPOINT_END = 71;

  /**
   * Private, so the class is only a holder of constants.
   */
  private Opcodes()
  {
  }
}
