/*
 * Checks SyncRequest.fromNotification, which turns a posted {batch: [...]} body into a flat data
 * array of notifications. Within each batch entry, adds come first, then updates, then deletes.
 * Ids are numbered from 1 across all entries. A definition given as gzip-compressed Base64 JSON is
 * decoded to an object while other text is kept as given, and an ancestors path is split into its
 * folder names.
 */
package com.ibm.bi.platform.synchromesh.core.api.json.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/**
 * How a posted batch becomes the notifications the engine sends.
 */
class SyncRequestTest {

    @Test
    void batchesBecomeNumberedNotificationsInAddUpdateDeleteOrder() throws Exception {
        String definition = gzipBase64("{\"name\":\"Sales\"}");
        // Keys are written delete, update, add so that the order checked below cannot come from
        // the text.
        JSONObject json = JSONObject.parse("{\"batch\":["
                + "{\"delete\":[\"s9\"],"
                + " \"update\":[{\"id\":\"m2\",\"ancestors\":\"/team/folderA/\"}],"
                + " \"add\":[{\"id\":\"m1\",\"definition\":\"" + definition + "\"},{\"id\":\"m3\",\"definition\":\"not json\"}]},"
                + "{\"add\":[{\"id\":\"m4\"}]}]}");

        JSONArray data = SyncRequest.fromNotification(json).getData();

        assertEquals(5, data.size());
        // Entry one yields ids 1 to 4 (two adds, one update, one delete), and entry two continues
        // at 5.
        String[][] expected = { { "1", "add", "m1" }, { "2", "add", "m3" }, { "3", "update", "m2" }, { "4", "delete", "s9" },
                { "5", "add", "m4" } };
        for (int i = 0; i < expected.length; i++) {
            SyncNotification n = new SyncNotification((JSONObject) data.get(i));
            assertEquals("notification", n.getType());
            assertEquals(expected[i][0], n.getId());
            assertEquals(expected[i][1], n.getAttribute("action"));
            assertEquals(expected[i][2], n.getContentAttribute("id"));
        }
        SyncNotification added = new SyncNotification((JSONObject) data.get(0));
        assertEquals("Sales", ((JSONObject) added.getContentAttribute("definition")).get("name"));
        assertEquals("not json", new SyncNotification((JSONObject) data.get(1)).getContentAttribute("definition"));
        // "/team/folderA/" is split on its slashes with the empty ends dropped, giving team and
        // folderA.
        assertEquals(Arrays.asList("team", "folderA"), new SyncNotification((JSONObject) data.get(2)).getContentAttribute("ancestors"));
    }

    @Test
    void bodyWithoutBatchOrWithEmptyBatchGivesNoNotifications() throws Exception {
        assertNull(SyncRequest.fromNotification(JSONObject.parse("{\"add\":[{\"id\":\"m1\"}]}")).getData());
        // A batch holding only an empty entry gives null data, not an empty array.
        assertNull(SyncRequest.fromNotification(JSONObject.parse("{\"batch\":[{}]}")).getData());
    }

    /**
     * Compresses the text with gzip and Base64-encodes the bytes, the form a definition is decoded
     * from.
     */
    private static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
