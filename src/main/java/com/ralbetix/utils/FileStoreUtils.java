/*
 * Persists one Java-serialized object in a file and reads it back, either in the app's private
 * files directory through a Context or at an explicit File path. Writes first serialize into a
 * temporary file in the target's directory, under a file lock when one can be taken. That file is
 * then byte-copied over the target only if serialization threw nothing, and the temporary file is
 * deleted afterwards. Reads deserialize one object and return null for a missing or unreadable
 * file. The closeQuietly overloads release streams and channels on every path without raising
 * further exceptions.
 */
package com.ralbetix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileStoreUtils {

    /**
     * Read object from private files.
     *
     * @param context  context.
     * @param fileName file name.
     * @return Object object read or null.
     */
    public static Object readStore(Context context, String fileName) {
        Object storeContent = null;
        FileInputStream storeInputStream = null;
        try {
            // A missing file yields null silently. A file that fails to deserialize also yields
            // null, because doReadObject catches its own errors, so callers cannot tell the two
            // cases apart.
            storeInputStream = context.openFileInput(fileName);
            storeContent = doReadObject(storeInputStream);
            storeInputStream.close();
        } catch (FileNotFoundException fe) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(storeInputStream);
        }
        return storeContent;
    }

    public static Object readStore(File storeFile) {
        Object storeContent = null;
        FileInputStream storeInputStream = null;
        try {
            storeInputStream = new FileInputStream(storeFile);
            storeContent = doReadObject(storeInputStream);
            storeInputStream.close();
        } catch (FileNotFoundException fe) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(storeInputStream);
        }
        return storeContent;
    }

    private static Object doReadObject(InputStream is) {
        Object object = null;
        try {
            // An empty file, such as one left by touchPrivateFile, makes this constructor throw,
            // and the method then returns null.
            ObjectInputStream ois = new ObjectInputStream(is);
            object = ois.readUnshared();
            // Closing the object stream also closes the wrapped stream, so the caller's own close
            // and closeQuietly act on a closed stream.
            ois.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return object;
    }

    /**
     * Writes objects to a private file.
     *
     * @param o    Object to write. Can be a list or single object.
     * @param con  context.
     * @param name file name.
     */
    public static void writeStore(Object o, Context con, String name) {
        // A null temp means serialization failed, so nothing is copied and the named store keeps
        // its earlier contents. A failed copy in makeStore is only logged, so the caller gets no
        // result either way.
        File temp = writeStoreToTemp(o, con);
        if (temp != null) {
            makeStore(temp, name);
            if (!temp.delete()) {
                temp.deleteOnExit();
            }
        }
    }

    public static boolean writeStore(Serializable o, File dest) {
        File destFile = null;
        boolean result = false;
        try {
            // Creating the temp file in dest's parent directory keeps it next to the store it will
            // replace.
            destFile = File.createTempFile("store", null, dest.getParentFile());
            FileOutputStream fileOutput = new FileOutputStream(destFile);
            doWriteStoreToFile(o, fileOutput);
            copyFile(destFile, dest, true);
            // Reached only after the copy checked full length. Any IOException from temp creation,
            // serialization or copying leaves result false.
            result = true;
        } catch (IOException e) {
        } finally {
            // Runs on success and failure alike, so no temp file is left behind. deleteOnExit is
            // the fallback when immediate deletion fails.
            if (destFile != null && destFile.exists()) {
                if (!destFile.delete()) {
                    destFile.deleteOnExit();
                }
            }
        }
        return result;
    }

    private static void doWriteStoreToFile(Object o, FileOutputStream fileOutput) throws IOException {
        try {
            FileChannel channel = fileOutput.getChannel();
            // tryLock returns null when another program holds an overlapping lock. The object is
            // then written without a lock rather than skipped.
            FileLock fileLock = channel.tryLock();
            if (fileLock != null) {
                doWriteObject(o, fileOutput);
                if (fileLock.channel().isOpen()) {
                    fileLock.release();
                }
            } else {
                doWriteObject(o, fileOutput);
            }
            // Both are closed here, before the caller copies the temp file.
            closeQuietly(channel);
            fileOutput.close();
        } catch (Exception e) {
            // Passed on, so that no caller copies an incomplete file over the store
            e.printStackTrace();
            throw e;
        } finally {
            closeQuietly(fileOutput);
        }
    }

    /**
     * Writes objects to a temporary file in the private files directory.
     *
     * @param o   Object to write. Can be a list or single object.
     * @param con context.
     */
    private static File writeStoreToTemp(Object o, Context con) {
        File privateDir = con.getFilesDir();

        File temp = null;
        try {
            // makeStore resolves the store name against this file's parent, so the store lands in
            // the same private directory.
            temp = File.createTempFile("store", null, privateDir);
            FileOutputStream fileOutput = new FileOutputStream(temp);
            doWriteStoreToFile(o, fileOutput);
        } catch (Exception e) {
            e.printStackTrace();
            // An incomplete temp file is dropped, so the store keeps its data
            if (temp != null && !temp.delete()) {
                temp.deleteOnExit();
            }
            temp = null;
        }
        return temp;
    }

    public static void touchPrivateFile(Context con, String name) {
        FileOutputStream fileOutput = null;
        try {
            // Without append mode, opening truncates an existing file to zero bytes, so this
            // empties a store as well as creating one.
            fileOutput = con.openFileOutput(name, Context.MODE_PRIVATE);
            fileOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileOutput);
        }
    }

    private static void doWriteObject(Object o, OutputStream os) throws IOException {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeUnshared(o);
        } catch (Exception ex) {
            // Such as NotSerializableException; passed on, since the file holds only a part
            ex.printStackTrace();
            throw ex;
        }
    }

    public static void makeStore(File file, String storeName) {
        try {
            // storeName is resolved in the source file's directory, so it should be a bare name. A
            // copy failure is logged and swallowed.
            copyFile(file, new File(file.getParentFile(), storeName), true);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void copyFile(File srcFile, File destFile, boolean preserveFileDate)
            throws IOException {
        if (destFile.exists() && destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile + "' exists but is a directory");
        }

        FileChannel input = new FileInputStream(srcFile).getChannel();
        try {
            FileChannel output = new FileOutputStream(destFile).getChannel();
            try {
                // transferFrom may move fewer bytes than requested; the length comparison below
                // detects that.
                output.transferFrom(input, 0, input.size());
            } finally {
                closeQuietly(output);
            }
        } finally {
            closeQuietly(input);
        }

        // For example, a 100-byte source and a 60-byte destination throw here, so a short copy is
        // reported as a failure.
        if (srcFile.length() != destFile.length()) {
            throw new IOException("Failed to copy full contents from '" +
                    srcFile + "' to '" + destFile + "'");
        }
        if (preserveFileDate) {
            destFile.setLastModified(srcFile.lastModified());
        }
    }


    /**
     * Each overload accepts null and ignores IOException from close, so it can sit in finally
     * blocks even after an explicit close.
     */
    public static void closeQuietly(Channel channel) {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static void closeQuietly(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static void closeQuietly(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException ignored) {
        }
    }

}
