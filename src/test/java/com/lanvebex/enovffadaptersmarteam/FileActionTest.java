/*
 * Runs the file actions CheckIn, CheckOut and Download on two Documents created before each test,
 * and also calls Util.putFileInOutgroup directly to count open file descriptors. checkIn sends the
 * content as a data group under the given file name. action selects by LK, so D* matches both
 * documents. The asserted State goes to 1 after a check-in and to 2 after a check-out.
 */
package com.lanvebex.enovffadaptersmarteam;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.lanvebex.enovfederationserver.FFData;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.util.FFLogWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.resource.cci.Connection;

import org.junit.Before;
import org.junit.Test;

public class FileActionTest extends AdapterTestSupport {

    private Connection con;

    @Before
    public void createDocuments() throws Exception {
        con = connect();
        create(con, "Document", "D1", "Small file");
        create(con, "Document", "D2", "Large file");
    }

    private FFGroup checkIn(String id, String fileName, byte[] content) throws Exception {
        FFRequest r = request("CheckIn", "Document", cond("ALL", "TDM_ID", "EQ", id));
        r.setInputGroup(new FFGroup(fileName, new FFData(content)));
        return run(con, r);
    }

    private FFGroup action(String action, String id) throws Exception {
        return run(con, request(action, "Document", cond("ALL", "TDM_ID", "LK", id)));
    }

    @Test
    public void checkInPutsTheFileOnTheDocumentOnce() throws Exception {
        assertEquals(0, checkIn("D1", "small.txt", "small".getBytes("UTF-8")).getStatusCode());
        FFGroup document = action("Query", "D1");
        assertEquals(asList("1"), values(document, "State"));
        assertEquals(asList("small.txt"), values(document, "FILE_NAME"));
        // A second check-in of the same document is refused as an improper state.
        assertError(checkIn("D1", "small.txt", "again".getBytes("UTF-8")), "improper state");

        String outside = "ff-adapter-" + System.nanoTime();
        // A file name starting with ../ must fail with status 1, and no file of that name may
        // appear in the home folder.
        assertEquals(1, checkIn("D2", "../" + outside, new byte[] {1}).getStatusCode());
        assertFalse(new File(System.getProperty("user.home"), outside).exists());
    }

    @Test
    public void checkInLeavesAnotherUploadOfTheSameNameAlone() throws Exception {
        // A file already in STAdapterTemp under the home folder, with the same name as the
        // check-in, must keep its bytes while the document gets the new ones; finally removes it
        // even when an assertion fails.
        File other = new File(System.getProperty("user.home"), "STAdapterTemp/ff-adapter-" + System.nanoTime());
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), "other upload".getBytes("UTF-8"));
        try {
            assertEquals(0, checkIn("D1", other.getName(), "mine".getBytes("UTF-8")).getStatusCode());
            assertArrayEquals("other upload".getBytes("UTF-8"), Files.readAllBytes(other.toPath()));
            assertArrayEquals("mine".getBytes("UTF-8"), action("Download", "D1").getData().getData());
        } finally {
            other.delete();
        }
    }

    @Test
    public void checkOutReturnsTheFileAndMarksTheDocument() throws Exception {
        byte[] content = "checked in".getBytes("UTF-8");
        checkIn("D1", "small.txt", content);
        FFGroup file = action("CheckOut", "D1");
        // CheckOut answers with a data group holding the checked-in bytes.
        assertEquals(FFGroup.Type_Data, file.getType());
        assertArrayEquals(content, file.getData().getData());
        assertEquals(asList("2"), values(action("Query", "D1"), "State"));
        // D2 was never checked in, so it cannot be checked out.
        assertError(action("CheckOut", "D2"), "improper state");
    }

    @Test
    public void downloadReturnsSmallAndLargeFiles() throws Exception {
        byte[] small = "under a kilobyte".getBytes("UTF-8");
        // 3000 bytes from a fixed seed keep the run repeatable and are larger than the small text;
        // the file name also holds a space.
        byte[] large = new byte[3000];
        new Random(7).nextBytes(large);
        checkIn("D1", "small.txt", small);
        checkIn("D2", "large file.bin", large);
        assertArrayEquals(small, action("Download", "D1").getData().getData());
        assertArrayEquals(large, action("Download", "D2").getData().getData());
    }

    @Test
    public void streamingAFileClosesItsStreams() throws Exception {
        File openFiles = new File("/proc/self/fd");
        // /proc/self/fd lists this process's open descriptors on Linux; on other systems the test
        // is skipped.
        assumeTrue(openFiles.isDirectory());
        File file = File.createTempFile("download", ".txt", new File("target"));
        Files.write(file.toPath(), "small".getBytes("UTF-8"));
        FFLogWriter log = new FFLogWriter("target/test-adapter.log");
        int before = openFiles.list().length;
        for (int i = 0; i < 10; i++) {
            FFGroup group = new FFGroup();
            Util.putFileInOutgroup(file.toURI().toString(), group, log);
            assertArrayEquals("small".getBytes("UTF-8"), group.getData().getData());
        }
        // If each of the ten calls left a stream open, the count would reach before + 10, so
        // staying below it shows the streams are closed.
        assertTrue(openFiles.list().length < before + 10);
    }

    @Test
    public void downloadRefusesADocumentWithoutAFileAndTwoMatches() throws Exception {
        assertError(action("Download", "D1"), "Make sure object has a valid file");
        // D* matches both documents, and a Download that matches more than one must fail with
        // status 1.
        assertEquals(1, action("Download", "D*").getStatusCode());
    }
}
