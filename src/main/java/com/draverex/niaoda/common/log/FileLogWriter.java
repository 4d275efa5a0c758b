/*
 * Appends log lines to a per-day file in the app's log directory on one background thread, so
 * writes happen one at a time in the order they were submitted. Before the first submission in a
 * process, the caller's thread deletes old files from that directory.
 */
package com.draverex.niaoda.common.log;

import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLogWriter {
  private static ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Computed once when the class loads, so a process running past midnight keeps writing to the
   * file named for its start day.
   */
  private static String logDate = DateUtils.format("yyyy-MM-dd", System.currentTimeMillis());
  private static boolean cleanupDone = false;

  protected static void writeLine(final String entry) {
    if (executor != null) {

      cleanOldLogs();
      executor.execute(new Runnable() {
        @Override
        public void run() {
          File f = FileUtils.getFile(getLogFilePath());
          PrintWriter out = null;
          try {
            // FileWriter opens the file in append mode, so each entry adds to the day's file; the
            // file is reopened and closed for every line.
            out = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));
            out.println(entry);
            out.flush();
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            if (out != null) {
              out.close();
            }
          }
        }
      });
    }
  }

  private static final String getLogFilePath() {
    File dir = FileUtils.getLogDir(ELApplication.getAppContext());
    String logPath = dir.getAbsolutePath() + "/EAM" + "-" + logDate + ".log";

    return logPath;
  }

  // 删除修改时间超过10天的日志文件，每次进程只执行一次
  private static void cleanOldLogs() {
    if (!cleanupDone) {
      File dir = FileUtils.getLogDir(ELApplication.getAppContext());

      if ((dir != null) && dir.isDirectory()) {
        File[] files = dir.listFiles();
        if (files != null) {
          for (File child : files) {
            // 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms; long operands keep the product exact.
            long tenDays = 10L * 24L * 60L * 60L * 1000L;
            // Applies to every file in the log directory, not only the ones this class wrote.
            if (child.lastModified() + tenDays < System.currentTimeMillis()) {
              child.delete();
            }
          }
        }
      }

      cleanupDone = true;
    }
  }
}
