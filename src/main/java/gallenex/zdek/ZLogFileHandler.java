package gallenex.zdek;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.LoggingPermission;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;

/**
 * File logging <tt>Handler</tt> that writes to a rotating set of files.
 * <p>
 * Each file is named after the given log path followed by "." and a date
 * string. When a size limit is set and the current file reaches it, the
 * handler moves on to the next slot of the rotating set, deleting the file
 * that was stored there before.
 * <p>
 * While open, the handler holds a lock file named
 * "<i>path</i>.<i>n</i>.lck", where <i>n</i> is the first free number.
 * If no lock can be obtained, an IOException is thrown.
 * <p>
 * Records are formatted with an <tt>XMLFormatter</tt> and the level is
 * "ALL" by default.
 */

public class ZLogFileHandler extends StreamHandler {
    private ZMeteredStream mMeter;
    private int mLimit; // zero means no limit
    private boolean mAppend;
    private int mCount;

    private final String mLogFilePath;
    private String mLockFileName;
    private FileChannel mLockFileChannel;
    private final File mFiles[];

    private static final int mMAX_LOCKS = 100; // maximum number of lock files
    private static final Set<String> mLOCKS = new HashSet<>();

    int mCurrentFileIndex = 0;
    private final Permission controlPermission = new LoggingPermission("control", null);

    private void open(File fname, boolean append) throws IOException {
        int len = 0;
        if (append) {
            len = (int) fname.length();
        }
        FileOutputStream fout = new FileOutputStream(fname.toString(), append);
        BufferedOutputStream bout = new BufferedOutputStream(fout);
        // Starting the count at the existing length makes an appended file count its earlier
        // content toward the limit.
        mMeter = new ZMeteredStream(bout, len);
        setOutputStream(mMeter);
    }

    private void configure() {
        mLimit = 0;
        mCount = 1;
        mAppend = false;
        setLevel(Level.ALL);
        setFilter(null);
        setFormatter(new XMLFormatter());
        try {
            // Null selects the platform default encoding.
            setEncoding(null);
        } catch (Exception ex) {
        }
    }

    /**
     * LoggingPermission("control") is required only when a SecurityManager is installed.
     */
    void _checkPermission() throws SecurityException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(controlPermission);
        }
    }

    public ZLogFileHandler(String fileName, int limit, int count, boolean append) throws IOException, SecurityException {
        // A limit of 0 means unlimited. At least one file slot and a non-empty path are required.
        if (limit < 0 || count < 1 || fileName.length() < 1) {
            throw new IllegalArgumentException();
        }
        _checkPermission();
        configure();
        mLogFilePath = fileName;
        mLimit = limit;
        mCount = count;
        mAppend = append;
        mFiles = new File[mCount];
        deleteOldFiles();
        openFiles();
    }

    /**
     * A bare file name has no parent, so its directory is taken from the absolute path.
     */
    private boolean isParentWritable(Path path) {
        Path parent = path.getParent();
        if (parent == null) {
            parent = path.toAbsolutePath().getParent();
        }
        return parent != null && Files.isWritable(parent);
    }

    /*
     * delete any older logs ...if count reduced for example...
     */
    private void deleteOldFiles() {
        File f = new File(mLogFilePath).getAbsoluteFile();
        final String index = f.getPath();
        File listed[] = f.getParentFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) return false;
                String s = file.getPath();
                // Only files named path + "." + digits count as earlier logs of this handler, and
                // the suffix must be exactly as long as ZDate.now().toShortString().
                if (s.length() != index.length() + 1 + ZDate.now().toShortString().length()) return false;
                if (!s.startsWith(index)) return false;
                int i = index.length();
                if (s.charAt(i) != '.') return false;
                if (!s.substring(i + 1).matches("^[0-9]+$")) return false;
                return true;
            }
        });
        File files[] = (listed != null) ? listed : new File[0];

        // Names that pass the filter have digit suffixes of equal length, so sorting puts them
        // oldest first. The loop deals them round-robin into the slots and deletes whatever it
        // displaces, so only the newest mCount files remain. Example: count 3 and files f1..f5 go
        // to slots 0,1,2,0,1; f1 and f2 are deleted, leaving [f4, f5, f3] with index 1.
        Arrays.sort(files);
        // Stays -1 when no earlier log file exists.
        mCurrentFileIndex = -1;
        for (int i = 0; i < files.length; i++) {
            mCurrentFileIndex = (mCurrentFileIndex + 1) % mCount;
            if (mFiles[mCurrentFileIndex] != null) mFiles[mCurrentFileIndex].delete();
            mFiles[mCurrentFileIndex] = files[i];
        }
    }

    private void openFiles() throws IOException {
        _checkPermission();
        if (mCount < 1) {
            throw new IllegalArgumentException("file count = " + mCount);
        }
        if (mLimit < 0) {
            mLimit = 0;
        }

        // We register our own ErrorManager during initialization
        // so we can record exceptions.
        InitializationErrorManager em = new InitializationErrorManager();
        setErrorManager(em);

        // Create a lock file. This grants us exclusive access
        // to our set of output files, as long as we are alive.
        int ix = -1;
        for (;;) {
            ix++;
            // Names run from .0.lck to .100.lck, so at most 101 handlers can share one log path.
            if (ix > mMAX_LOCKS) {
                throw new IOException("Couldn't get lock for " + mLogFilePath);
            }
            // Generate a lock file name from the "unique" int.
            mLockFileName = String.format("%s.%d.lck", mLogFilePath, ix);
            // mLOCKS is static and guarded by itself, so handlers in one JVM never take the same
            // lock name. close() releases the name under the same monitor.
            synchronized (mLOCKS) {
                if (mLOCKS.contains(mLockFileName)) {
                    // Already locked by a handler in this JVM.
                    continue;
                }
                Path lockFilePath = Paths.get(mLockFileName);
                FileChannel fileChannel = null;
                boolean created = false;
                // open the lock file, at most two attempts
                int ux = -1;
                // At most two attempts. The second runs only when an existing lock file vanished
                // between the two open calls.
                for (; fileChannel == null && ux++ < 1;) {
                    try {
                        // create the file, failing if it already exists
                        fileChannel = FileChannel.open(lockFilePath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                        created = true;
                    } catch (FileAlreadyExistsException ex) {
                        // An existing lock file is reused only if it is a regular file, not a
                        // link, in a writable directory. Otherwise this name is skipped.
                        if (Files.isRegularFile(lockFilePath, LinkOption.NOFOLLOW_LINKS) && isParentWritable(lockFilePath)) {
                            try {
                                fileChannel = FileChannel.open(lockFilePath, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
                            } catch (NoSuchFileException e) {
                                // existed file was deleted, try again
                            } catch (IOException ioe) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (fileChannel == null) {
                    continue; // try a different lock file name
                }

                // We got the file.
                mLockFileChannel = fileChannel;
                // Try to lock it. If locking fails with an I/O error,
                // a freshly created lock file still counts as ours.
                boolean available;
                try {
                    available = mLockFileChannel.tryLock() != null;
                } catch (IOException ioe) {
                    available = created;
                } catch (OverlappingFileLockException ex) {
                    // Thrown when this JVM already holds a lock on the same file through another
                    // channel.
                    available = false;
                }
                if (!available) {
                    // We failed to get the lock. Just give up.
                    mLockFileChannel.close();
                    continue;
                } else {
                    // We got the lock OK.
                    mLOCKS.add(mLockFileName);
                    break;
                }
            }
        }

        // Fill the still empty slots with the base log path.
        if ((mCurrentFileIndex < mCount - 1) && (mFiles[mCurrentFileIndex + 1] == null)) {
            for (int i = mCurrentFileIndex + 1; i < mCount; i++) {
                mFiles[i] = new File(mLogFilePath);
            }
        }
        if (mAppend && mCurrentFileIndex >= 0) {
            try {
                open(mFiles[mCurrentFileIndex], true);
            } catch (IOException e) {
                reportError(null, e, ErrorManager.OPEN_FAILURE);
            }
        } else {
            rotate();
        }

        // Errors reported while opening the first file were recorded by em instead of printed.
        // They are rethrown here so construction fails: IOException and SecurityException as they
        // are, anything else wrapped.
        Exception ex = em.lastException;
        if (ex != null) {
            close();
            if (ex instanceof IOException) {
                throw (IOException) ex;
            } else if (ex instanceof SecurityException) {
                throw (SecurityException) ex;
            } else {
                throw new IOException("Exception: " + ex);
            }
        }
        // Success! Install a plain error manager.
        setErrorManager(new ErrorManager());
    }

    // Move to the next slot and replace its file with a new dated one.
    private synchronized void rotate() {
        Level oldLevel = getLevel();
        // With the level at OFF, isLoggable rejects records while the stream is swapped.
        // super.close() writes the formatter's tail to the old file before closing it.
        setLevel(Level.OFF);

        super.close();
        try {
            mCurrentFileIndex = (mCurrentFileIndex + 1) % mCount;
            // The slot being entered holds the oldest file, which is removed before its
            // replacement is opened.
            mFiles[mCurrentFileIndex].delete();
            mFiles[mCurrentFileIndex] = new File(mLogFilePath + "." + ZDate.now().toShortString());
            open(mFiles[mCurrentFileIndex], false);
        } catch (IOException ix) {
            // We don't want to throw an exception here, but we
            // report the exception to any registered ErrorManager.
            reportError(null, ix, ErrorManager.OPEN_FAILURE);
        }
        // Restored even when opening the new file failed.
        setLevel(oldLevel);
    }

    // Records the last exception reported during initialization
    // instead of passing it on.
    private static class InitializationErrorManager extends ErrorManager {
        /**
         * Only the most recent exception is kept.
         */
        Exception lastException;

        @Override
        public void error(String msg, Exception ex, int code) {
            lastException = ex;
        }
    }

    /**
     * Format and publish a <tt>LogRecord</tt>.
     * <p>
     * The record is written to the current file if it is loggable, and the
     * output is flushed. If a size limit is set and the current file has
     * reached it, the handler rotates to the next file.
     *
     * @param record
     *            description of the log event. A null record is silently ignored and
     *            is not published
     */
    @Override
    public synchronized void publish(final LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        super.publish(record);
        flush();
        // The check runs after writing, so a file can exceed the limit by one record. A limit of 0
        // disables rotation.
        if (mLimit > 0 && mMeter.mWritten >= mLimit) {
            // rotate() deletes and creates files, so doPrivileged runs it with this handler's
            // permissions rather than the caller's.
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    rotate();
                    return null;
                }
            });
        }
    }

    /**
     * Close the output and release the lock file.
     *
     * @exception SecurityException
     *                if a security manager exists and if
     *                the caller does not have <tt>LoggingPermission("control")</tt>.
     */
    @Override
    public synchronized void close() throws SecurityException {
        super.close();
        // mLockFileName is null after the first close, so later calls only close the stream again.
        if (mLockFileName == null) {
            // Already closed.
            return;
        }

        // Close the lock file. This should also remove the lock.
        try {
            mLockFileChannel.close();
        } catch (Exception ex) {
        }

        synchronized (mLOCKS) {
            // Remove our lock file from the grand locks table.
            mLOCKS.remove(mLockFileName);
        }

        // Remove the lock file itself.
        new File(mLockFileName).delete();
        mLockFileName = null;
        mLockFileChannel = null;
    }

    /**
     * Counts every byte handed to the buffer, so the limit check sees the size before the data
     * reaches the file.
     */
    private class ZMeteredStream extends OutputStream {
        final OutputStream mOut;
        int mWritten;

        ZMeteredStream(OutputStream out, int len) {
            mOut = out;
            mWritten = len;
        }

        @Override
        public void write(int b) throws IOException {
            mOut.write(b);
            mWritten++;
        }

        @Override
        public void write(byte buff[]) throws IOException {
            mOut.write(buff);
            mWritten += buff.length;
        }

        @Override
        public void write(byte buff[], int off, int len) throws IOException {
            mOut.write(buff, off, len);
            mWritten += len;
        }

        @Override
        public void flush() throws IOException {
            mOut.flush();
        }

        @Override
        public void close() throws IOException {
            mOut.close();
        }
    }
}
