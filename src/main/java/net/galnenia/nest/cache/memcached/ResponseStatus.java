/*
 * Names memcached binary response status codes and maps each one to a readable message. The codes
 * run from 0 to 9 and then from 129 to 134, with nothing in between.
 */
package net.galnenia.nest.cache.memcached;

public final class ResponseStatus
{
  public static final int NO_ERROR = 0;
  public static final int KEY_NOT_FOUND = 1;
  public static final int KEY_EXISTS = 2;
  public static final int VALUE_TOO_LARGE = 3;
  public static final int INVALID_ARGUMENTS = 4;
  public static final int ITEM_NOT_STORED = 5;
  public static final int INCR_DECR_ON_NON_NUMERIC_VALUE = 6;
  public static final int THE_VBUCKET_BELONGS_TO_ANOTHER_SERVER = 7;
  public static final int AUTHENTICATION_ERROR = 8;
  public static final int AUTHENTICATION_CONTINUE = 9;
  /**
   * The codes jump from 9 to 129 here.
   */
  public static final int UNKNOWN_COMMAND = 129;
  public static final int OUT_OF_MEMORY = 130;
  public static final int NOT_SUPPORTED = 131;
  public static final int INTERNAL_ERROR = 132;
  public static final int BUSY = 133;
  public static final int TEMPORARY_FAILURE = 134;

  private ResponseStatus()
  {
  }

  /**
   * Returns null for any code not listed, such as 10 or 128. The cases use literals rather than
   * the constants, so a changed constant needs a matching change here.
   */
  public static String getMessage(int status)
  {
    switch (status) {
    case 0:
      return "No error";
    case 1:
      return "Key not found";
    case 2:
      return "Key exists";
    case 3:
      return "Value too large";
    case 4:
      return "Invalid arguments";
    case 5:
      return "Item not stored";
    case 6:
      return "Incr/Decr on non-numeric value";
    case 7:
      return "The vbucket belongs to another server";
    case 8:
      return "Authentication error";
    case 9:
      return "Authentication continue";
    case 129:
      return "Unknown command";
    case 130:
      return "Out of memory";
    case 131:
      return "Not supported";
    case 132:
      return "Internal error";
    case 133:
      return "Busy";
    case 134:
      return "Temporary failure";
    }
    return null;
  }
}
