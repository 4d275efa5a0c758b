package com.draverex.niaoda.common.log;

import android.util.Log;

import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.util.StringUtils;
import com.testin.agent.Bugout;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * @description Logger
 */
public class Logger {
  /** Log level - VERBOSE */
  public static final int LEVEL_VERBOSE = 0x01;

  /** Log level - DEBUG */
  public static final int LEVEL_DEBUG = 0x02;

  /** Log level - INFO */
  public static final int LEVEL_INFO = 0x04;

  /** Log level - WARN */
  public static final int LEVEL_WARN = 0x08;

  /** Log level - ERROR */
  public static final int LEVEL_ERROR = 0x10;

  /** Log level - ASSERT */
  public static final int LEVEL_ASSERT = 0x20;

  // 是否按之前的配置开启log,配置本类才生效，否则全部关闭
  private static boolean enabled = true;

  // 是否开启logcat日志
  private static boolean logcatEnabled = true;

  // 是否开启文件日志
  private static boolean fileEnabled = false;

  // 在logcat打印log的级别
  private static int logcatLevels = LEVEL_INFO | LEVEL_WARN | LEVEL_ERROR | LEVEL_ASSERT;

  // 保存在文件log的级别
  private static int fileLevels = LEVEL_INFO | LEVEL_WARN | LEVEL_ERROR | LEVEL_ASSERT;

  /** 默认的log tag */
  private static final String DEFAULT_TAG = "NiaoDa";

  /**
   * 定义log级别
   *
   */
  public static final class LogLevel {
    /**
     * 获取日志级别名称
     *
     * @param level
     * @return
     */
    public static String levelName(int level) {
      // Only the six single-bit levels have names. Any other value, such as a combined mask,
      // yields an empty string.
      String name = StringUtils.EMPTY;

      switch (level) {
      case LEVEL_DEBUG:
        name = "D";
        break;

      case LEVEL_INFO:
        name = "I";
        break;

      case LEVEL_WARN:
        name = "W";
        break;

      case LEVEL_ERROR:
        name = "E";
        break;

      case LEVEL_VERBOSE:
        name = "V";
        break;

      case LEVEL_ASSERT:
        name = "A";
        break;
      }

      return name;
    }
  }

  /**
   * 设置logcat输出的log级别
   *
   * @param levels
   */
  public static void enableLogcatLevels(int levels) {
    // Levels can only be added here, never removed, and bits outside the six levels are dropped.
    // Adding LEVEL_DEBUG to the default 0x3C gives 0x3E.
    logcatLevels |= levels & (LEVEL_VERBOSE | LEVEL_DEBUG | LEVEL_INFO | LEVEL_WARN | LEVEL_ERROR | LEVEL_ASSERT);
  }

  /**
   * 设置写文件的log
   *
   * @param levels
   */
  public static void enableFileLevels(int levels) {
    // The same rule applies to fileLevels. File output itself stays off while fileEnabled is
    // false, which is its default.
    fileLevels |= levels & (LEVEL_VERBOSE | LEVEL_DEBUG | LEVEL_INFO | LEVEL_WARN | LEVEL_ERROR | LEVEL_ASSERT);
  }

  /**
   * 写日志
   *
   * @param level
   * @param tag
   * @param text
   * @param t
   */
  private static void log(int level, String tag, String text, Throwable t) {
    // When disabled, nothing is printed, written or uploaded.
    if (!enabled) {
      return;
    }

    // tag名
    String tagName = resolveTag(tag);

    // log内容
    String msg = StringUtils.nullToEmpty(text);

    // 是否需要显示logcat
    if (logcatEnabled && ((level & logcatLevels) != 0)) {
      printToLogcat(level, tagName, msg, t);
    }

    // 是否需要记录文件
    if (fileEnabled && ((level & fileLevels) != 0)) {
      writeToFile(level, tagName, msg, t);
    }

    //上传错误到bugout
    if (level == LEVEL_WARN || level == LEVEL_ERROR) {
      // The upload ignores logcatEnabled, fileEnabled and both level masks. Every WARN and ERROR
      // is sent; ASSERT is not.
      Bugout.uploadException(com.draverex.niaoda.common.ELApplication.getAppContext(), msg, t);
    }
  }

  /**
   * tag为空，则反向解析出调用log的class名
   *
   * @param tag
   * @return
   */
  private static String resolveTag(String tag) {
    // A null or empty tag resolves to DEFAULT_TAG, since that constant is non-empty.
    if (StringUtils.isEmpty(tag)) {
      // class名
      tag = null;

      // 默认是NiaoDa
      if (!StringUtils.isEmpty(DEFAULT_TAG)) {
        tag = DEFAULT_TAG;
      }

      // 解析class
      else {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();

        // 解析class
        if (traces.length >= 4) {
          tag = traces[3].getClassName();
        }
      }
    }

    return tag;
  }

  /**
   * 输出到logcat
   *
   * @param level
   * @param tag
   * @param msg
   * @param t
   */
  protected static void printToLogcat(int level, String tag, String msg, Throwable t) {
    // A level that is not exactly one of the six constants prints nothing.
    switch (level) {
    case LEVEL_VERBOSE:
      if (t == null) {
        android.util.Log.v(tag, msg);
      } else {
        android.util.Log.v(tag, msg, t);
      }
      break;

    case LEVEL_DEBUG:
      if (t == null) {
        android.util.Log.d(tag, msg);
      } else {
        android.util.Log.d(tag, msg, t);
      }
      break;

    case LEVEL_INFO:
      if (t == null) {
        android.util.Log.i(tag, msg);
      } else {
        android.util.Log.i(tag, msg, t);
      }
      break;

    case LEVEL_WARN:
      if (t == null) {
        android.util.Log.w(tag, msg);
      } else if (StringUtils.isEmpty(msg)) {
        // With a throwable but an empty message, the overload without a message is used. ASSERT
        // below does the same.
        android.util.Log.w(tag, t);
      } else {
        android.util.Log.w(tag, msg, t);
      }
      break;

    case LEVEL_ERROR:
      if (t == null) {
        android.util.Log.e(tag, msg);
      } else {
        android.util.Log.e(tag, msg, t);
      }
      break;

    case LEVEL_ASSERT:
      if (t == null) {
        android.util.Log.wtf(tag, msg);
      } else if (StringUtils.isEmpty(msg)) {
        android.util.Log.wtf(tag, t);
      } else {
        android.util.Log.wtf(tag, msg, t);
      }
      break;
    }
  }

  /**
   * 输出到文件
   *
   * @param level
   * @param tag
   * @param msg
   * @param t
   */
  private static void writeToFile(int level, String tag, String msg, Throwable t) {
    String logLine = formatLogLine(level, tag, msg, t);

    FileLogWriter.writeLine(logLine);
  }

  /**
   * 格式化log到文本
   *
   * @param level
   * @param tag
   * @param msg
   * @param t
   * @return
   */
  private static String formatLogLine(int level, String tag, String msg, Throwable t) {
    String line = "";

    // An empty tag or message drops the whole entry, throwable included, and returns an empty
    // string. The writer still appends that as a blank line.
    if (!StringUtils.isEmpty(tag) && !StringUtils.isEmpty(msg)) {
      // log级别
      String levelName = LogLevel.levelName(level);

      // 时间戳
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

      // 日志文本
      StringBuffer buffer = new StringBuffer();
      buffer.append(levelName);
      buffer.append("\t");
      // The timestamp is taken on the calling thread, before the entry is queued for the file.
      buffer.append(dateFormat.format(System.currentTimeMillis()));
      buffer.append("\t");
      buffer.append(tag);
      buffer.append("\t");
      buffer.append(msg);

      // 保存异常信息
      if (t != null) {
        // 截断符
        buffer.append(System.getProperty("line.separator"));

        // 异常栈信息
        buffer.append(android.util.Log.getStackTraceString(t));
      }

      // log的最终文本
      line = buffer.toString();
    }

    return line;
  }

  /**
   * log的debug级别
   *
   * @param tag  指定log tag，不传则尝试反向解析出log调用者
   * @param text 文本内容
   */
  public static void debug(String tag, String text) {
    log(LEVEL_DEBUG, tag, text, null);
  }

  public static void debug(String text) {
    log(LEVEL_DEBUG, DEFAULT_TAG, text, null);
  }

  /**
   * log的debug级别
   *
   * @param text 文本内容
   * @param t    异常
   */
  public static void debug(String text, Throwable t) {
    log(LEVEL_DEBUG, DEFAULT_TAG, text, t);
  }

  /**
   * log的error级别
   *
   * @param tag  指定log tag，不传则尝试反向解析出log调用者
   * @param text 文本内容
   */
  public static void error(String tag, String text) {
    log(LEVEL_ERROR, tag, text, null);
  }

  public static void error(String text) {
    log(LEVEL_ERROR, DEFAULT_TAG, text, null);
  }

  /**
   * log的error级别
   *
   * @param text 文本内容
   * @param t    异常
   */
  public static void error(String text, Throwable t) {
    log(LEVEL_ERROR, DEFAULT_TAG, text, t);
  }

  /**
   * log的info级别
   *
   * @param tag  指定log tag，不传则尝试反向解析出log调用者
   * @param text 文本内容
   */
  public static void info(String tag, String text) {
    log(LEVEL_INFO, tag, text, null);
  }

  public static void info(String text) {
    log(LEVEL_INFO, DEFAULT_TAG, text, null);
  }

  /**
   * log的info级别
   *
   * @param tag  指定log tag，不传则尝试反向解析出log调用者
   * @param text 文本内容
   * @param t    异常
   */
  public static void info(String tag, String text, Throwable t) {
    log(LEVEL_INFO, tag, text, t);
  }

  /**
   * log的info级别
   *
   * @param text 文本内容
   * @param t    异常
   */
  public static void info(String text, Throwable t) {
    log(LEVEL_INFO, DEFAULT_TAG, text, t);
  }

  /**
   * log的verbose级别
   *
   * @param tag  指定log tag，不传则尝试反向解析出log调用者
   * @param text 文本内容
   */
  public static void verbose(String tag, String text) {
    log(LEVEL_VERBOSE, tag, text, null);
  }

  public static void verbose(String text) {
    log(LEVEL_VERBOSE, DEFAULT_TAG, text, null);
  }

  /**
   * log的warn级别
   *
   * @param tag  指定log tag，不传则尝试反向解析出log调用者
   * @param text 文本内容
   */
  public static void warn(String tag, String text) {
    log(LEVEL_WARN, tag, text, null);
  }

  /**
   * log的warn级别
   * @param text 文本内容
   */
  public static void warn(String text) {
    // No tag is passed, so this logs under DEFAULT_TAG through resolveTag.
    log(LEVEL_WARN, null, text, null);
  }

  public static void warnFormat(String tag, String format, Object... args) {
    // The message is formatted before log checks enabled, so the cost and any
    // IllegalFormatException occur even when logging is off.
    log(LEVEL_WARN, tag, String.format(format, args), null);
  }

  /**
   * log的warn级别
   *
   * @param text 文本内容
   * @param t    异常
   */
  public static void warn(String text, Throwable t) {
    log(LEVEL_WARN, null, text, t);
  }
}
