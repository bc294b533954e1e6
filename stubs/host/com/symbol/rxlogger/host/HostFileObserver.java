/*
 * Host part: Android's FileObserver hands on the kernel's inotify events; Robolectric's reports
 * only MODIFY, CREATE and DELETE. This one watches with Java's WatchService and adds what Android
 * reports too: CLOSE_WRITE once a written file has been quiet for a moment, MOVED_TO for a file
 * that arrives whole, and MOVE_SELF or DELETE_SELF when a watched file is renamed or removed.
 */
package com.symbol.rxlogger.host;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import android.os.FileObserver;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A daemon thread started by startWatching polls a WatchService every 50 ms, on the folder or on a
 * file's parent, and maps its entries to FileObserver events. It sends CLOSE_WRITE or MOVED_TO for
 * names that have been quiet for QUIET_MS, and deliver drops events outside the mask or after
 * stopWatching.
 */
@Implements(FileObserver.class)
public class HostFileObserver {
    private static final long QUIET_MS = 200;

    @RealObject private FileObserver mObserver;
    private File mFile;
    private int mMask;
    private WatchService mWatch;

    @Implementation
    protected void __constructor__(String path, int mask) {
        mFile = new File(path);
        mMask = mask;
    }

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        // Only the first file of the list is watched, unlike Android, which watches every file
        // given.
        mFile = files.get(0);
        mMask = mask;
    }

    @Implementation
    protected synchronized void startWatching() {
        if (mWatch != null) {
            return;
        }
        try {
            mWatch = FileSystems.getDefault().newWatchService();
            boolean dir = mFile.isDirectory();
            Path folder = (dir ? mFile : mFile.getAbsoluteFile().getParentFile()).toPath();
            folder.register(mWatch, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
            WatchService watch = mWatch;
            // A path that does not exist is watched as a file in its parent, so a file later made
            // there reports its writes, where Android reports nothing for a missing path.
            Thread t = new Thread(() -> watch(watch, folder, dir ? null : mFile.getName()), "FileObserver");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            stopWatching();
        }
    }

    @Implementation
    protected synchronized void stopWatching() {
        if (mWatch != null) {
            try {
                mWatch.close();
            } catch (Exception e) {
                // already closed
            }
            mWatch = null;
        }
    }

    private static Object fileKey(Path p) {
        try {
            return Files.readAttributes(p, BasicFileAttributes.class).fileKey();
        } catch (Exception e) {
            return null;
        }
    }

    /** self is the watched file's name, or null when a folder is watched. */
    private void watch(WatchService watch, Path folder, String self) {
        Object selfKey = self == null ? null : fileKey(folder.resolve(self));
        Map<String, Long> written = new HashMap<>();
        Map<String, Long> created = new HashMap<>();
        Map<String, Long> stamps = new HashMap<>();
        try {
            while (true) {
                WatchKey key = watch.poll(50, TimeUnit.MILLISECONDS);
                long now = System.currentTimeMillis();
                if (key != null) {
                    for (WatchEvent<?> e : key.pollEvents()) {
                        if (e.context() == null) {
                            continue;
                        }
                        String name = e.context().toString();
                        if (self != null) {
                            if (!name.equals(self)) {
                                continue;
                            }
                            if (e.kind() == ENTRY_MODIFY) {
                                deliver(FileObserver.MODIFY, null);
                                written.put(null, now);
                            } else if (e.kind() == ENTRY_DELETE) {
                                String moved = null;
                                try (Stream<Path> all = Files.list(folder)) {
                                    moved = all.filter(p -> selfKey != null && selfKey.equals(fileKey(p)))
                                            .map(p -> p.getFileName().toString()).findFirst().orElse(null);
                                }
                                if (moved == null) {
                                    // A watched file renamed into another folder is not found
                                    // above and so gives DELETE_SELF, where Android reports
                                    // MOVE_SELF.
                                    deliver(FileObserver.DELETE_SELF, null);
                                    return;
                                }
                                self = moved;
                                deliver(FileObserver.MOVE_SELF, null);
                            }
                        } else if (e.kind() == ENTRY_CREATE) {
                            deliver(FileObserver.CREATE, name);
                            if (!Files.isDirectory(folder.resolve(name))) {
                                created.put(name, now);
                            }
                        } else if (e.kind() == ENTRY_MODIFY) {
                            // A change of attributes alone (chmod) is no write.
                            Long stamp = folder.resolve(name).toFile().lastModified();
                            if (stamp.equals(stamps.put(name, stamp)) && !created.containsKey(name)) {
                                continue;
                            }
                            deliver(FileObserver.MODIFY, name);
                            created.remove(name);
                            written.put(name, now);
                        } else {
                            // A file moved out of the folder gives DELETE here, where Android
                            // reports MOVED_FROM.
                            deliver(FileObserver.DELETE, name);
                            created.remove(name);
                            written.remove(name);
                        }
                    }
                    if (!key.reset()) {
                        return;
                    }
                }
                for (Iterator<Map.Entry<String, Long>> it = written.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Long> w = it.next();
                    if (now - w.getValue() >= QUIET_MS) {
                        it.remove();
                        deliver(FileObserver.CLOSE_WRITE, w.getKey());
                    }
                }
                for (Iterator<Map.Entry<String, Long>> it = created.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Long> c = it.next();
                    if (now - c.getValue() >= QUIET_MS) {
                        it.remove();
                        // A file that appeared with content and was never written arrived whole.
                        boolean whole = folder.resolve(c.getKey()).toFile().length() > 0;
                        deliver(whole ? FileObserver.MOVED_TO : FileObserver.CLOSE_WRITE, c.getKey());
                    }
                }
            }
        } catch (Exception e) {
            // the watch was stopped
        }
    }

    private void deliver(int event, String path) {
        if ((event & mMask) != 0 && mWatch != null) {
            try {
                mObserver.onEvent(event, path);
            } catch (Throwable t) {
                Log.wtf("FileObserver", "Unhandled exception in FileObserver " + mObserver, t);
            }
        }
    }
}
