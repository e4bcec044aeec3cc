package com.mitavia.icemengine.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Provides utility methods / constants for using files.
 *
 */
public class FileUtil
{
  /**
   * The tag used to identify the logging / debugging messages relevant to this class.
   */
  private static final String TAG = "FileUtil";

  /**
   * The filename for the Log file.
   */
  public static final String LOG_FILENAME = "log";

  /**
   * The Log file extension.
   */
  public static final String LOG_EXT = ".txt";

  /**
   * The filename prefix for the ticket files.
   */
  public static final String TICKET_FILENAME = "icticket";

  /**
   * The filename prefix for the report files.
   */
  public static final String REPORT_FILENAME = "icreport";

  /**
   * The filename prefix for the handover files.
   */
  public static final String HANDOVER_FILENAME = "ichandover";

  /**
   * The filename prefix for the service event files.
   */
  public static final String SERVICE_EVENT_FILENAME = "icserviceevent";

  /**
   * The file extension for the JSON files.
   */
  public static final String FILE_EXTENSION_JSON = ".json";

  /**
   * Maximum file size of log files.
   */
  public static final long MAX_FILE_SIZE = (1024 * 1024); // 1MB

  /**
   * Writes the current time stamp together with the supplied message to a log file using an external path.
   *
   * @param message
   *          the message to write to the log file.
   */
  public static void writeToLog(String message)
  {
    // Appends one timestamped line to icem_mobile/log.txt on external storage and rotates the file
    // once it passes 1 MB. Every failure is swallowed, so this never throws to the caller.
    String appRemoteDataPath = null;
    String filename = null;
    File oldfile = null;
    File file = null;
    FileOutputStream fos = null;
    try
    {
      appRemoteDataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/icem_mobile";
      File remoteDir = new File(appRemoteDataPath);
      if (!remoteDir.exists())
      {
        remoteDir.mkdirs();
      }
      file = new File(remoteDir, LOG_FILENAME + LOG_EXT);
      // Rotation keeps at most ten files: log.txt plus log_1 to log_9, where a higher number is
      // older. Size is checked before writing, so the file can grow slightly past 1 MB.
      if (file.length() > MAX_FILE_SIZE)
      {
        boolean bSuccess = true;
        // Find the highest log file and delete it as well as increase all the index numbers by 1
        filename = appRemoteDataPath + "/" + LOG_FILENAME + "_9" + LOG_EXT;
        oldfile = new File(filename);
        if (oldfile.exists())
        {
          // If the oldest file cannot be deleted, rotation is skipped and this write appends to
          // the oversized log.txt.
          bSuccess = oldfile.delete();
        }
        if (bSuccess)
        {
          // Shifts from the highest index down (log_8 to log_9, then log_7 to log_8) so no rename
          // lands on a file that still exists. A failed rename stops further shifting.
          for (int i = 8; i > 0 && bSuccess; i--)
          {
            filename = appRemoteDataPath + "/" + LOG_FILENAME + "_" + i + LOG_EXT;
            oldfile = new File(filename);
            if (oldfile.exists())
            {
              String newfilename = appRemoteDataPath + "/" + LOG_FILENAME + "_" + (i + 1) + LOG_EXT;
              File newfile = new File(newfilename);
              bSuccess = oldfile.renameTo(newfile);
            }
          }
          filename = appRemoteDataPath + "/" + LOG_FILENAME + LOG_EXT;
          oldfile = new File(filename);
          if (oldfile.exists())
          {
            String newfilename = appRemoteDataPath + "/" + LOG_FILENAME + "_1" + LOG_EXT;
            File newfile = new File(newfilename);
            // log.txt becomes log_1, so no file is left at the original path.
            oldfile.renameTo(newfile);
          }
        }
        // Same path as before; because the old log was renamed away, the stream below creates a
        // new file.
        file = new File(remoteDir, LOG_FILENAME + LOG_EXT);
      }
      // Append mode keeps earlier entries in the file.
      fos = new FileOutputStream(file, true);
      // Each entry is timestamp, tab, message, newline; getBytes uses the platform default
      // charset.
      String msg = TimeUtil.getTimeStamp() + "\t" + message + "\n" ;
      byte[] msgbytes =  msg.getBytes();
      fos.write(msgbytes);
    }
    catch (Exception e)
    {
      // Errors while writing the log cannot be logged themselves.
    }
    finally
    {
      try
      {
        if (fos != null)
        {
          fos.close();
        }
      }
      catch (IOException e)
      {
        // No further logging can be done.
      }
    }
  }

  /**
   * Method to clear the XML files.
   *
   * @param context
   *          the application's context.
   */
  public static void clearXmlFiles(Context context)
  {
    File f;
    try
    {
      FilenameFilter filter = new FilenameFilter()
      {
        @Override
        public boolean accept(File dir, String filename)
        {
          return filename.endsWith(".xml");
        }
      };

      // Only names ending in .xml are deleted; the .json ticket, report, handover and service
      // event files stay.
      File filesDir = context.getFilesDir();
      String[] listOfFiles = filesDir.list(filter);

      // File.list returns null when the directory cannot be read, and then nothing is deleted.
      if (listOfFiles != null)
      {
        for (String file : listOfFiles)
        {
          f = new File(filesDir, file);
          if (f.exists())
          {
            f.delete();
          }
        }
      }
    }
    catch (Exception e)
    {
      // Ignore
    }
  }

  /**
   * Returns a list of the JSON files.
   *
   * @param context
   *          the application's context
   *
   * @return the file list
   */
  public static String[] getXmlFileList(Context context)
  {
    String[] listOfFiles = null;
    try
    {
      // Matches every file ending in .json, whatever its prefix.
      FilenameFilter filter = new FilenameFilter()
      {
        @Override
        public boolean accept(File dir, String filename)
        {
          return filename.endsWith(FILE_EXTENSION_JSON);
        }
      };
      listOfFiles = context.getFilesDir().list(filter);
    }
    catch (Exception e)
    {
      QDLog.e(TAG, e.toString());
    }
    // Null if listing throws or the directory cannot be read.
    return listOfFiles;
  }

  /**
   * Returns a list of the JSON Report files.
   *
   * @param context
   *          the application's context
   *
   * @return the file list
   */
  public static String[] getReportFileList(Context context)
  {
    return getFileList(context, REPORT_FILENAME);
  }

  /**
   * Returns a list of the JSON Ticket files.
   *
   * @param context
   *          the application's context
   *
   * @return the file list
   */
  public static String[] getTicketFileList(Context context)
  {
    return getFileList(context, TICKET_FILENAME);
  }

  /**
   * Returns a list of the JSON Handover files.
   *
   * @param context
   *          the application's context
   *
   * @return the file list
   */
  public static String[] getHandoverFileList(Context context)
  {
    return getFileList(context, HANDOVER_FILENAME);
  }

  /**
   * Returns a list of the JSON ServiceEvent files.
   *
   * @param context
   *          the application's context
   *
   * @return the file list
   */
  public static String[] getServiceEventFileList(Context context)
  {
    return getFileList(context, SERVICE_EVENT_FILENAME);
  }

  /**
   * Returns a list of the requested type of JSON files.
   *
   * @param context
   *          the application's context
   * @param target
   *          the type of filename to list
   *
   * @return the file list
   */
  public static String[] getFileList(Context context, String target)
  {
    ArrayList<String> list = new ArrayList<String>();
    try
    {
      // Matches by name prefix only, with any extension, so REPORT_FILENAME covers icreport.json,
      // icreport1.json and so on. If listFiles returns null, the loop throws, the error is logged
      // and an empty array is returned.
      File temp[] = context.getFilesDir().listFiles();

      for (File f : temp)
      {
        if (f.getName().startsWith(target))
        {
          list.add(f.getName());
        }
      }
    }
    catch (Exception e)
    {
      QDLog.e(TAG, e.toString());
    }

    // The result is never null; its order follows listFiles, which gives no ordering.
    String[] listOfFiles = new String[list.size()];
    for (int i = 0; i < list.size(); i++)
    {
      listOfFiles[i] = list.get(i);
    }
    return listOfFiles;
  }

  /**
   * Writes a ticket to a JSON file.
   *
   * @param context
   *          the application's context.
   * @param ticket
   *          the formatted string of the ticket.
   *
   * @return true if successful, otherwise false.
   */
  public static boolean writeXmlTicketFile(Context context, String ticket)
  {
    File file = null;
    FileOutputStream fos = null;
    boolean bSuccess = false;

    QDLog.d(TAG, "writeXmlTicketFile()", false);

    try
    {
      File dir = context.getFilesDir();
      file = new File(dir, TICKET_FILENAME + FILE_EXTENSION_JSON);

      // Picks the first free name: icticket.json, then icticket1.json, icticket2.json and so on,
      // so existing tickets are not replaced. openFileOutput resolves the bare name inside
      // getFilesDir, the directory probed here.
      int i = 0;
      while (file.exists())
      {
        i++;
        file = new File(dir, TICKET_FILENAME + i + FILE_EXTENSION_JSON);
      }

      // Create or overwrite file
      fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
      byte[] bytes = null;
      bytes = ticket.getBytes();
      fos.write(bytes);
      // Set only once write returned; an error on close does not change it.
      bSuccess = true;
    }
    catch (Exception e)
    {
      QDLog.e(TAG, e.toString());
      bSuccess = false;
    }
    finally
    {
      try  { if (fos != null)  { fos.close();  } }
      catch (IOException e) {  /* Nothing to do here */ }

      // Also runs after a failed write, so a partly written file still gets its time from Clock.
      if (file != null && file.exists())
      {
        file.setLastModified(Clock.currentTimeMillis());
        QDLog.d(TAG, "writeTicket created file: " + file.getName());
      }
    }
    return bSuccess;
  }

  /**
   * Writes a JSON file.
   *
   * @param context
   *          the application's context.
   * @param json
   *          the JSON formatted string to write.
   * @param filename
   *          the filename prefix to use for the file, without the directory reference.
   * @param extension
   *          the file extension.
   *
   * @return true if successful, otherwise false.
   */
  public static boolean writeJSONFile(Context context, String json, String filename, String extension)
  {
    File file = null;
    FileOutputStream fos = null;
    boolean bSuccess = false;

    try
    {
      File dir = context.getFilesDir();
      file = new File(dir, filename + extension);

      // Same first-free numbering as the ticket writer, placing the number between prefix and
      // extension (ichandover.json, ichandover1.json), which getFileList still matches by prefix.
      int i = 0;
      while (file.exists())
      {
        i++;
        file = new File(dir, filename + i + extension);
      }

      // Create or overwrite file
      fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
      byte[] bytes = null;
      bytes = json.getBytes();
      fos.write(bytes);
      bSuccess = true;
    }
    catch (Exception e)
    {
      QDLog.e(TAG, e.toString());
      bSuccess = false;
    }
    finally
    {
      try  { if (fos != null)  { fos.close();  } }
      catch (IOException e) {  /* Nothing to do here */ }

      if (file != null && file.exists())
      {
        file.setLastModified(Clock.currentTimeMillis());
        QDLog.d(TAG, "writeJSONFile created file: " + file.getName());
      }
    }
    return bSuccess;
  }

  /**
   * Writes a handover to a JSON file.
   *
   * @param context
   *          the application's context.
   * @param handover
   *          the JSON formatted string of the handover.
   *
   * @return true if successful, otherwise false.
   */
  public static boolean writeJSONHandoverFile(Context context, String handover)
  {
    QDLog.d(TAG, "writeJSONHandoverFile()", false);
    return writeJSONFile(context, handover, HANDOVER_FILENAME, FILE_EXTENSION_JSON);
  }

  /**
   * Writes service events to a JSON file.
   *
   * @param context
   *          the application's context.
   * @param serviceevents
   *          the JSON formatted string of the service events.
   *
   * @return true if successful, otherwise false.
   */
  public static boolean writeJSONServiceEventFile(Context context, String serviceevents)
  {
    QDLog.d(TAG, "writeJSONServiceEventFile", false);
    return writeJSONFile(context, serviceevents, SERVICE_EVENT_FILENAME, FILE_EXTENSION_JSON);
  }

  /**
   * Writes a report to a JSON file.
   *
   * @param context
   *          the application's context.
   * @param report
   *          the formatted string of the Report.
   *
   * @return true if successful, otherwise false.
   */
  public static boolean writeXmlReportFile(Context context, String report)
  {
    File file = null;
    FileOutputStream fos = null;
    boolean bSuccess = false;

    QDLog.d(TAG, "writeXmlReportFile()", false);

    try
    {
      File dir = context.getFilesDir();
      file = new File(dir, REPORT_FILENAME + FILE_EXTENSION_JSON);

      // Same first-free numbering under the icreport prefix.
      int i = 0;
      while (file.exists())
      {
        i++;
        file = new File(dir, REPORT_FILENAME + i + FILE_EXTENSION_JSON);
      }

      // Create or overwrite file
      fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
      byte[] bytes = null;
      bytes = report.getBytes();
      fos.write(bytes);
      bSuccess = true;
    }
    catch (Exception e)
    {
      QDLog.e(TAG, e.toString());
      bSuccess = false;
    }
    finally
    {
      try  { if (fos != null)  { fos.close();  } }
      catch (IOException e) {  /* Nothing to do here */ }

      if (file != null && file.exists())
      {
        file.setLastModified(Clock.currentTimeMillis());
        QDLog.d(TAG, "writeReportFile created file: " + file.getName());
      }
    }
    return bSuccess;
  }

}
