/*
 * Runs an action while holding an exclusive lock on a file, which is opened for writing and
 * created if absent. withLock polls tryLock up to 100 times with 100 ms pauses, so after roughly
 * ten seconds of contention it returns empty; otherwise it returns the action's result.
 */
package com.torronix.scan.plugin.internal.upload;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

public final class FileLocks {

    private static final int ATTEMPTS = 100;
    private static final long WAIT_MILLIS = 100;

    private FileLocks() {
    }

    public interface LockedAction<T> {
        T run(FileChannel channel) throws IOException;
    }

    // Empty when another process keeps the lock for longer than ATTEMPTS * WAIT_MILLIS.
    public static <T> Optional<T> withLock(File file, LockedAction<T> action) throws IOException, InterruptedException {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                FileLock lock = channel.tryLock();
                if (lock != null) {
                    try {
                        // The lock is released in finally before the channel closes, so an action
                        // that throws still frees the file for other processes.
                        return Optional.of(action.run(channel));
                    } finally {
                        lock.release();
                    }
                }
                Thread.sleep(WAIT_MILLIS);
            }
            return Optional.empty();
        }
    }
}
