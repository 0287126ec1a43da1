/*
 * Provides helpers for log files on disk. A set of bit flags can be stored as a decimal prefix in
 * the file name, such as "16-" in front of the plain name. File age is judged from creation time.
 * A file can be uploaded as a compressed multipart body. markFile and the file read in sendFile
 * share this class's own lock, so a rename cannot happen while a file is being read for upload.
 * getFlag and getSimpleName undo the prefix that markFile adds.
 */
package com.galbelix.hc.logger;

import com.galbelix.hc.Classes.API.APIResults.GatewayAPIResult;
import com.galbelix.hc.Classes.API.GsonHelper;
import com.galbelix.hc.Classes.Utils.LocalStore;
import com.galbelix.hc.Communication.HttpRequest;
import com.galbelix.hc.Enums.GatewayAPIResultStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.UUID;

public class LogUtil {

    private static final Object lockObject = new Object();

    /**
     * True only when the whole string parses as an int; an empty string gives false.
     */
    private static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
    }

    /**
     * ORs flag into the file's prefix and renames the file. For example, "log_5_ERROR_2.txt"
     * marked with 0x10 becomes "16-log_5_ERROR_2.txt", and marking that file with 1 gives
     * "17-log_5_ERROR_2.txt".
     */
    public static File markFile(File f, int flag) throws Exception {
        synchronized (lockObject) {

            String fn = f.getName();
            String fnc = fn;

            // Names containing status.json or .arp are returned unchanged and never renamed.
            if (fn.contains("status.json"))
                return f;

            if (fn.contains(".arp"))
                return f;


            int currentFlags = 0;
            int ind = fn.indexOf("-");
            String prefix = "";
            // With no dash the prefix stays empty, so isInteger fails, flags start at 0 and the
            // full name is kept.
            if (ind >= 0)
                prefix = fn.substring(0, ind);

            if (isInteger(prefix)) {
                currentFlags = Integer.parseInt(prefix);

                fnc = fn.substring(fn.indexOf("-") + 1);
            }

            currentFlags = currentFlags | flag;

            String newFileName = f.getParent() + "/" + currentFlags + "-" + fnc;
            File nf = new File(newFileName);

            // If a file with the target name already exists it is returned as is, and f is left
            // where it was.
            if (nf.exists())
                return nf;

            f.renameTo(nf);
            return nf;
        }

    }

    /**
     * Returns 0 unless the text before the first dash is an integer. For example, "17-log_x" gives
     * 17, while "log-1" gives 0 because "log" is not a number.
     */
    public static int getFlag(File f) {

        String fn = f.getName();
        int ind = fn.indexOf("-");
        if (ind < 0)
            return 0;
        String prefix = fn.substring(0, ind);

        if (!isInteger(prefix))
            return 0;

        return Integer.parseInt(prefix);
    }

    /**
     * Strips only a numeric prefix; a name whose part before the first dash is not an integer is
     * returned whole.
     */
    public static String getSimpleName(File f) {

        String fn = f.getName();

        if (!fn.contains("-"))
            return fn;

        int ind = fn.indexOf("-");
        if (ind < 0)
            return fn;
        String prefix = fn.substring(0, ind);
        if (!isInteger(prefix))
            return fn;
        return fn.substring(fn.indexOf("-") + 1);
    }

    /**
     * False when the creation time is unknown. Otherwise the check is strictly after: a file
     * created at 10:00:00 with seconds 1 counts as older from just after 10:00:01.
     */
    public static boolean isOlderThan(File f, int seconds) {
        LocalDateTime time = getCreateTime(f);
        if (time == null)
            return false;

        if (LocalDateTime.now().isAfter(time.plusSeconds(seconds)))
            return true;
        return false;
    }

    public static boolean isOlderThanDays(File f, int days) {
        LocalDateTime time = getCreateTime(f);
        if (time == null)
            return false;

        if (LocalDateTime.now().isAfter(time.plusDays(days)))
            return true;
        return false;
    }

    /**
     * Null for a null or missing file. When reading the attribute fails, it returns a time ten
     * days ago, so the age checks treat the file as old.
     */
    public static LocalDateTime getCreateTime(File f) {
        if (f == null)
            return null;
        if (!f.exists())
            return null;

        try {
            Path file = Paths.get(f.getAbsolutePath());


            FileTime creationTime = (FileTime) Files.getAttribute(file, "creationTime");

            return LocalDateTime.ofInstant(creationTime.toInstant(), ZoneId.systemDefault());
        } catch (IOException e) {
            return LocalDateTime.now().minusDays(10);
        }
    }

    /**
     * Empty subclass used only as the Gson target for the upload response; the status comes from
     * GatewayAPIResult.
     */
    private class LogResponse extends GatewayAPIResult {

    }

    /**
     * Builds one multipart part in memory, using the file's simple name as both field name and
     * file name. It compresses the whole body with LocalStore.compressBlockG and posts it with the
     * matching boundary in the content type. Any response status other than OK becomes an
     * IOException.
     */
    public static void sendFile( String dest, File f) throws Exception {
        try {

            // A random UUID with its dashes removed, giving 32 hex characters that must not appear
            // in the file data.
            String boundary = UUID.randomUUID().toString().replace("-", "");
            String crlf = "\r\n";
            String twoHyphens = "--";

            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            DataOutputStream request = new DataOutputStream(ms);

            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes(
                    "Content-Disposition: form-data; name=\"" + getSimpleName(f) + "\";filename=\"" + getSimpleName(f) + "\"" + crlf);
            request.writeBytes(crlf);

            byte[] bytes ;
            // Reading under the shared lock keeps markFile from renaming this file mid-read. The
            // buffer is sized from the file length at this moment.
            synchronized (lockObject) {
                FileInputStream fi = new FileInputStream(f.getAbsolutePath());

                // Obtain the bytes from the log file
                bytes = new byte[(int) f.length()];


                fi.read(bytes, 0, bytes.length);
                fi.close();
            }

            // Write the bytes to the ByteArrayOutputStream
            request.write(bytes);

            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            request.flush();
            // Close the streams

            request.close();


            // The compressed bytes are sent while the declared type stays multipart/form-data with
            // this boundary.
            String response = HttpRequest.sendFile(dest, LocalStore.compressBlockG(ms
                    .toByteArray()), "multipart/form-data;boundary=" + boundary);

            LogResponse rez = GsonHelper.getGson().fromJson(response, LogResponse.class);
            if (rez.status.intValue() != GatewayAPIResultStatus.OK.code.intValue())
                throw new IOException("File upload failed!");


        } catch (Exception ex) {
            throw ex;
        }


    }
}
