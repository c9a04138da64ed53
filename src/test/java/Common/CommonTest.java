/*
 * Checks four helpers from Common on small inputs: folder copying that skips dot files and keeps
 * the source, zero-based indexed tag lookup that gives "" for a missing tag or index, a GET to a
 * refused port that gives a status other than 200, and a media check that rejects a folder named
 * like a media file.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonTest {

    @Test
    void copyFolderContentsCopiesTheFilesButNotDotFiles(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("from"));
        Files.writeString(dir.resolve("from/a.jpg"), "a");
        Files.writeString(dir.resolve("from/.hidden"), "h");
        // The "to" folder does not exist before the call.
        CFile.copyFolderContents(dir.resolve("from").toString(), dir.resolve("to").toString());
        assertEquals("a", Files.readString(dir.resolve("to/a.jpg")));
        assertFalse(Files.exists(dir.resolve("to/.hidden")));
        // The source file is still there, so the files are copied, not moved.
        assertTrue(Files.exists(dir.resolve("from/a.jpg")));
    }

    @Test
    void parseXMLStringGivesTheIndexedTextOrEmpty() {
        String xml = "<key><kserno>A1</kserno><kserno>B2</kserno></key>";
        // The index is zero-based: index 1 picks the second kserno, B2, and index 2 is past the
        // end and gives "".
        assertEquals("B2", CXml.parseXMLString(xml, "kserno", 1));
        assertEquals("", CXml.parseXMLString(xml, "kserno", 2));
        assertEquals("", CXml.parseXMLString(xml, "termination", 0));
        // Text that is not XML gives "" as well, not an exception.
        assertEquals("", CXml.parseXMLString("Service Unavailable", "termination", 0));
    }

    @Test
    void aRequestThatCannotConnectIsNot200() {
        RequestObject ro = new RequestObject();
        ro.url = "http://127.0.0.1:1/keys/getkey/";
        // Port 1 on the loopback address is expected to refuse, and the failure is reported
        // through statusCode instead of being thrown.
        assertNotEquals(200, CNetwork.sendGetRequest(ro).statusCode);
    }

    @Test
    void aFolderIsNotAMediaFile(@TempDir Path dir) throws Exception {
        File folder = Files.createDirectories(dir.resolve("CODE_1.jpg")).toFile();
        assertFalse(CSource.validMediaFile(folder.getPath()));
        // A file with the upper-case .MOV extension is accepted.
        assertTrue(CSource.validMediaFile(Files.writeString(dir.resolve("CODE_2.MOV"), "v").toString()));
    }
}
