/*
 * Tests FSLockManager's file locks: counted read locks shared within a process, exclusive write
 * locks, timed waits, associated locks released together with their owner, and global locks taken
 * through the singleton. Some tests start a second JVM that runs this class's main with the same
 * classpath. That process checks exclusion across processes, and helps show that refused tries do
 * not leave file descriptors open, which are counted from /proc/self/fd and so need Linux. Each
 * lock file lives in a temp folder of its own for each test.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLocksTest {

    @TempDir
    Path dir;

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    @Test
    void writeLockShutsOutOthersUntilReleased() throws Exception {
        String f = path("res.lock");
        // a released read lock stays cached; the write lock must not let it be reused
        assertEquals(0, FSLockManager.tryReadLock(f).release());
        FSLock w = FSLockManager.writeLock(f, 1000);
        assertNotNull(w);
        // While the write lock is held, tries for either kind return null at once instead of
        // waiting.
        assertNull(FSLockManager.tryWriteLock(f));
        assertNull(FSLockManager.tryReadLock(f));
        assertEquals(0, w.release());
        // Releasing to a count of 0 deletes the lock file.
        assertFalse(dir.resolve("res.lock").toFile().exists());
        FSLock again = FSLockManager.tryWriteLock(f);
        assertNotNull(again);
        again.release();
    }

    @Test
    void readLockTakenTwiceIsOneCountedLock() throws Exception {
        String f = path("res.lock");
        FSLock r = FSLockManager.readLock(f, 1000);
        // A second read lock in the same process returns the same object with its count raised.
        // The first release leaves 1, which still shuts out a writer, and the second release
        // reaches 0.
        assertSame(r, FSLockManager.tryReadLock(f));
        assertEquals(1, r.release());
        assertNull(FSLockManager.tryWriteLock(f));
        assertEquals(0, r.release());
        FSLock w = FSLockManager.tryWriteLock(f);
        assertNotNull(w);
        w.release();
    }

    @Test
    void associatedLocksFollowAddRefAndRelease() throws Exception {
        FSLock a = FSLockManager.tryWriteLock(path("a.lock"));
        FSLock b = FSLockManager.tryReadLock(path("b.lock"));
        // b is tied to a. The addRef takes a to 2 and the release back to 1, which keeps b held;
        // the release to 0 frees b as well, so a write lock on b can then be taken.
        a.addAssociatedLock(b);
        assertEquals(2, a.addRef());
        assertEquals(1, a.release());
        assertNull(FSLockManager.tryWriteLock(path("b.lock")));
        assertEquals(0, a.release());
        FSLock w = FSLockManager.tryWriteLock(path("b.lock"));
        assertNotNull(w);
        w.release();
    }

    @Test
    void waitingWriteLockGivesUpAfterTimeOutOrGetsTheFreedLock() throws Exception {
        String f = path("res.lock");
        FSLock held = FSLockManager.writeLock(f, 1000);
        long start = System.currentTimeMillis();
        assertNull(FSLockManager.writeLock(f, 500));
        // Shows the call blocked for the full timeout before giving up.
        assertTrue(System.currentTimeMillis() - start >= 500);

        // A second thread frees the held lock after 200 ms while the test waits up to 5000 ms, so
        // the waiting writer must pick up the freed lock.
        Thread releaser = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            held.release();
        });
        releaser.start();
        FSLock w = FSLockManager.writeLock(f, 5000);
        releaser.join();
        assertNotNull(w);
        w.release();
    }

    @Test
    void globalLocksWithLockInfo() throws Exception {
        // The global variants are instance methods on the singleton.
        FSLockManager m = FSLockManager.getInstance();
        String f = path("res.lock");
        FSLock g = m.globalExclusiveLock(f, 1000);
        assertNotNull(g);
        assertNull(m.tryGlobalSharedLock(f));
        assertEquals(0, g.release());
        FSLock s = m.globalSharedLock(f, 1000);
        assertNotNull(s);
        assertSame(s, m.tryGlobalSharedLock(f));
        assertNull(m.tryGlobalExclusiveLock(f));
        // Two releases are needed because the shared lock was taken twice; only the second one
        // reaches 0.
        s.release();
        assertEquals(0, s.release());
        FSLock again = m.tryGlobalExclusiveLock(f);
        assertNotNull(again);
        again.release();
    }

    @Test
    void anotherProcessIsShutOutByWriteLockButSharesReadLock() throws Exception {
        String f = path("res.lock");
        FSLock w = FSLockManager.writeLock(f, 1000);
        // The other process prints its write and read results: with a write lock held here both
        // fail, and with a read lock held the read succeeds and the write fails.
        assertEquals("false false", otherProcess(f));
        w.release();
        FSLock r = FSLockManager.readLock(f, 1000);
        assertEquals("false true", otherProcess(f));
        r.release();
    }

    @Test
    void triesRefusedByAnotherProcessCloseTheirFiles() throws Exception {
        String f = path("res.lock");
        // Any second argument puts the child in hold mode, where it keeps a write lock until
        // killed.
        Process holder = startOtherProcess(f, "hold");
        try {
            // Blocks until the child has its lock and prints 'h', so the tries below cannot run
            // before it holds the lock.
            assertEquals('h', holder.getInputStream().read());
            long open = -1;
            for (int i = 0; i < 3; i++) {
                assertNull(FSLockManager.tryWriteLock(f));
                assertNull(FSLockManager.tryReadLock(f));
                // counted after the first round, once every class it needs is loaded
                open = open < 0 ? openFiles() : open;
            }
            // The descriptor count after three rounds equals the count after the first, so each
            // refused try closed what it opened.
            assertEquals(open, openFiles());
        } finally {
            // Kills the child, which is still sleeping, and waits for it to exit before the temp
            // folder is deleted.
            holder.destroy();
            holder.waitFor();
        }
    }

    private static long openFiles() throws Exception {
        // Each entry in /proc/self/fd is one descriptor this JVM has open.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.count();
        }
    }

    private static String otherProcess(String f) throws Exception {
        Process p = startOtherProcess(f);
        // readAllBytes returns when the child exits and closes its output.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    private static Process startOtherProcess(String... args) throws Exception {
        // Uses the same java executable as this JVM, falling back to "java" on the PATH when the
        // command is unknown.
        String java = ProcessHandle.current().info().command().orElse("java");
        List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"),
                FileLocksTest.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).start();
    }

    // run in the other process: tries a write lock, then a read lock; or holds a write lock until killed
    public static void main(String[] args) throws Exception {
        // Only the argument count is checked, not the value of the second argument.
        if (args.length > 1) {
            FSLockManager.writeLock(args[0], 1000);
            System.out.print('h');
            System.out.flush();
            // Holds the lock for up to 60 seconds; the parent kills the process before then.
            Thread.sleep(60_000);
            return;
        }
        // The write lock is tried before the read lock, and the output is the two results
        // separated by a space.
        boolean write = FSLockManager.tryWriteLock(args[0]) != null;
        System.out.print(write + " " + (FSLockManager.tryReadLock(args[0]) != null));
    }
}
