/*
 * Exercises the three static helpers of FileUtil against a JUnit temporary folder, asserting on
 * paths, file contents and stream calls. Two helper streams make side effects observable: an input
 * over fixed text that records whether it was closed, and an output that discards bytes and logs
 * flush and close calls in order. generateFile is expected to resolve a relative name under a
 * folder, create its parent folders but not the file, and refuse empty or escaping names.
 * generateFileFromInputStream is expected to copy, truncate, close its input and return null on
 * failure. cleanUp is expected to flush before closing and report close failures on standard
 * error.
 */
package com.allelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    /**
     * The rule creates a fresh root before each test and deletes it afterwards, so files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An input stream over the given text that records whether it was closed.
     */
    private static class ClosingInput extends ByteArrayInputStream {
        /**
         * Stays false until close is called, letting tests assert that the helper closed the
         * stream.
         */
        boolean closed;

        ClosingInput(String text) {
            super(text.getBytes());
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /**
     * An output stream that records the flush and close calls made to it, in order.
     */
    private static class RecordingOutput extends OutputStream {
        /**
         * With "flush " then "close" appended, the correct order yields exactly "flush close",
         * while the reverse order would give "closeflush ".
         */
        final StringBuilder calls = new StringBuilder();

        /**
         * Bytes are discarded because only the order of flush and close is checked.
         */
        @Override
        public void write(int b) {
        }

        @Override
        public void flush() {
            calls.append("flush ");
        }

        @Override
        public void close() {
            calls.append("close");
        }
    }

    @Test
    public void generateFileMakesTheNamedSubFolders() {
        // Folders a and b are expected to exist afterwards, while c.txt itself is not created.
        File file = FileUtil.generateFile(tmp.getRoot(), "a/b/c.txt");
        assertEquals(new File(tmp.getRoot(), "a/b/c.txt"), file);
        assertTrue(new File(tmp.getRoot(), "a/b").isDirectory());
        assertFalse(file.exists());
    }

    @Test
    public void generateFileRefusesEmptyAndOutsideNamesWithoutMakingFolders() throws IOException {
        File folder = tmp.newFolder("out");
        assertNull(FileUtil.generateFile(folder, ""));
        // The name climbs out of the folder, so the next two lines check that nothing appeared
        // inside it or beside it.
        assertNull(FileUtil.generateFile(folder, "../x/y.txt"));
        assertEquals(0, folder.list().length);
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }

    @Test
    public void generateFileFromInputStreamWritesIntoANewDirectoryAndClosesTheStream() throws IOException {
        File directory = new File(tmp.getRoot(), "new/dir");
        ClosingInput in = new ClosingInput("hello");
        // The directory does not exist yet, so the helper is expected to create it before writing.
        File file = FileUtil.generateFileFromInputStream(in, directory.getPath(), "f.txt");
        assertEquals(new File(directory, "f.txt"), file);
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(file.toPath()));
        assertTrue(in.closed);
    }

    @Test
    public void generateFileFromInputStreamOverwritesAnExistingFileFromTheStart() throws IOException {
        // The old text is 17 bytes; after writing "new" exactly 3 bytes must remain, so a write
        // without truncation would leave "newonger old text" and fail.
        File existing = tmp.newFile("f.txt");
        try (FileOutputStream out = new FileOutputStream(existing)) {
            out.write("a longer old text".getBytes());
        }
        File file = FileUtil.generateFileFromInputStream(new ClosingInput("new"), tmp.getRoot().getPath(), "f.txt");
        assertArrayEquals("new".getBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void generateFileFromInputStreamRefusesEmptyOutsideAndUncreatableNamesAndAFailedRead() throws IOException {
        String directory = tmp.newFolder("dir").getPath();
        assertNull(FileUtil.generateFileFromInputStream(new ClosingInput("x"), directory, ""));

        ClosingInput in = new ClosingInput("x");
        assertNull(FileUtil.generateFileFromInputStream(in, directory, "../x.txt"));
        // The input must be closed even when the name is refused.
        assertTrue(in.closed);
        assertFalse(new File(tmp.getRoot(), "x.txt").exists());

        // Unlike the directory argument, a subfolder inside the name is not expected to be
        // created, so null is expected.
        assertNull(FileUtil.generateFileFromInputStream(new ClosingInput("x"), directory, "missing/y.txt"));

        InputStream failsAfterThreeBytes = new InputStream() {
            int left = 3;

            @Override
            public int read() throws IOException {
                // With the post-decrement, left takes the values 3, 2 and 1 and returns 'x' each
                // time; the fourth call sees 0 and throws.
                if (left-- <= 0)
                    throw new IOException("read failed");
                return 'x';
            }
        };
        assertNull(FileUtil.generateFileFromInputStream(failsAfterThreeBytes, directory, "partial.txt"));
    }

    @Test
    public void cleanUpFlushesTheOutputAndClosesBoth() {
        ClosingInput in = new ClosingInput("");
        RecordingOutput out = new RecordingOutput();
        FileUtil.cleanUp(in, out);
        assertTrue(in.closed);
        assertEquals("flush close", out.calls.toString());
    }

    @Test
    public void cleanUpPrintsAFailedCloseInsteadOfThrowing() {
        InputStream failing = new InputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public void close() throws IOException {
                throw new IOException("close failed");
            }
        };
        RecordingOutput out = new RecordingOutput();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        // The finally block restores System.err so that later tests do not print into this buffer.
        System.setErr(new PrintStream(err, true));
        try {
            FileUtil.cleanUp(failing, out);
        } finally {
            System.setErr(oldErr);
        }
        assertTrue(err.toString().contains("close failed"));
        // The output is still flushed and closed even though closing the input failed.
        assertEquals("flush close", out.calls.toString());
    }
}
