/*
 * Exercises the product catalogue and the restore of own products through the page bridge, which
 * answers on balance:products and balance:backup118 events. Each test opens a fresh page and loads
 * the seeded catalogue from the app's www/store-products.json asset, so expected counts and ids
 * come from that file rather than from fixed numbers. Requests get increasing ids, and every reply
 * is checked against its id before its result is used. The restore tests import two own products:
 * one reuses a seeded barcode and one is new. They then commit, roll back or recover that import
 * by its token.
 */
package ru.ralvevio.diary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 2 (product catalogue) and 8 (restore own products), as the page asks for them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class CatalogueTest {
    /**
     * Reopened before each test, so no catalogue changes carry over between tests.
     */
    private Page page;
    /**
     * The products array parsed from the seeded asset, the baseline for every count check.
     */
    private JSONArray seed;
    private JSONObject milk;
    /**
     * Counts requests within one test, so each gets a new id such as r1, r2 and so on.
     */
    private int calls;

    @Before public void open() throws Exception {
        page = Page.open();
        try (InputStream in = page.activity.getAssets().open("www/store-products.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
        }
        // The first seeded product with a barcode whose name begins with Молоко. Its id, barcode,
        // name and category anchor several tests.
        milk = seeded("barcode", "Молоко");
    }

    /**
     * Returns the first seeded product whose key field is non-empty and whose name starts with the
     * given prefix. An empty prefix matches any name, and no match fails the test at once.
     */
    private JSONObject seeded(String key, String name) throws Exception {
        for (int i = 0; i < seed.length(); i++) {
            JSONObject product = seed.getJSONObject(i);
            if (!product.optString(key).isEmpty() && product.getString("name").startsWith(name)) return product;
        }
        throw new AssertionError("no seeded product with " + key);
    }

    private JSONObject ask(String event, String action, Object request) throws Exception {
        // Pre-increment, so the first id is r1. Requests go to productsRequest or backupRequest by
        // event name, and the reply is read from that event's last dispatch.
        String id = "r" + ++calls;
        if (event.equals("balance:products")) page.bridge.productsRequest(id, action, request.toString());
        else page.bridge.backupRequest(id, action, request.toString());
        JSONObject detail = page.last(event);
        assertEquals(id, detail.getString("id"));
        return detail.getJSONObject("result");
    }

    private JSONObject products(String action, Object request) throws Exception {
        return ask("balance:products", action, request);
    }

    private JSONObject backup(String action, Object request) throws Exception {
        return ask("balance:backup118", action, request);
    }

    /**
     * The number of rows in the catalogue. Seeded rows plus any upserted or imported own products.
     */
    private long count() throws Exception { return products("count", "{}").getLong("count"); }

    private String nameFor(String barcode) throws Exception {
        return products("lookup", new JSONObject().put("barcode", barcode)).getJSONObject("product").getString("name");
    }

    /**
     * An own product as it appears in a backup: custom, manually sourced, 250 kcal. An empty
     * barcode stands for none.
     */
    private static JSONObject own(String id, String name, String barcode) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("barcode", barcode)
                .put("custom", true).put("source", "manual").put("kcal", 250);
    }

    /**
     * Replace mode with two products. backup-milk carries the seeded milk's barcode and is
     * expected to land on that existing row, while backup-pie is new.
     */
    private JSONObject importTwo() throws Exception {
        return backup("importProducts", new JSONObject().put("replace", true).put("products", new JSONArray()
                .put(own("backup-milk", "Молоко из копии", milk.getString("barcode")))
                .put(own("backup-pie", "Пирог бабушкин", ""))));
    }

    /**
     * Linear scan for an item with the given id. An empty array gives false.
     */
    private static boolean has(JSONArray items, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(id)) return true;
        return false;
    }

    @Test public void catalogueAnswersThePage() throws Exception {
        // A fresh catalogue holds exactly the seeded rows, and one upsert adds one.
        assertEquals(seed.length(), count());
        JSONObject found = products("search", new JSONObject().put("query", "молоко"));
        assertTrue(has(found.getJSONArray("items"), milk.getString("id")));
        JSONObject lookup = products("lookup", new JSONObject().put("barcode", milk.getString("barcode")));
        assertEquals("found", lookup.getString("status"));
        assertEquals(milk.getString("id"), lookup.getJSONObject("product").getString("id"));
        JSONObject saved = products("upsert", new JSONObject().put("name", "Хлебцы").put("kcal", 300));
        assertEquals("saved", saved.getString("status"));
        assertEquals(seed.length() + 1, count());
    }

    @Test public void searchPagesThroughACategory() throws Exception {
        String category = milk.getString("category");
        int inCategory = 0;
        for (int i = 0; i < seed.length(); i++) if (category.equals(seed.getJSONObject(i).getString("category"))) inCategory++;
        assertTrue(inCategory > 1);
        // The category is sent in upper case, so the match must ignore case. Asking for one fewer
        // than the category holds, say 3 of 4, returns 3 with hasMore set.
        JSONObject first = products("search", new JSONObject().put("category", category.toUpperCase()).put("limit", inCategory - 1));
        assertEquals(inCategory - 1, first.getJSONArray("items").length());
        assertTrue(first.getBoolean("hasMore"));
        // Continuing from nextOffset, 3 in that example, with room for all, returns the single
        // remaining item. nextOffset becomes 4, the category size, and hasMore is false.
        JSONObject rest = products("search", new JSONObject().put("category", category)
                .put("offset", first.getInt("nextOffset")).put("limit", inCategory));
        assertEquals(1, rest.getJSONArray("items").length());
        assertEquals(category, rest.getJSONArray("items").getJSONObject(0).getString("category"));
        assertFalse(rest.getBoolean("hasMore"));
        assertEquals(inCategory, rest.getInt("nextOffset"));
    }

    @Test public void lookupByStoreSkuAndRefusals() throws Exception {
        // An empty prefix picks the first seeded product that has a sku, whatever its name.
        JSONObject stocked = seeded("sku", "");
        JSONObject found = products("lookup", new JSONObject().put("store", stocked.getString("store")).put("sku", stocked.getString("sku")));
        assertEquals(stocked.getString("id"), found.getJSONObject("product").getString("id"));
        // An unknown barcode is a plain not_found status. No identifier at all, or a sku without
        // its store, are errors reported by code.
        assertEquals("not_found", products("lookup", new JSONObject().put("barcode", "00000000")).getString("status"));
        assertEquals("invalid_identifier", products("lookup", new JSONObject()).getString("code"));
        assertEquals("store_required", products("lookup", new JSONObject().put("sku", stocked.getString("sku"))).getString("code"));
    }

    @Test public void upsertUpdatesTheSameRowAndExportPagesOwnOnly() throws Exception {
        String id = products("upsert", new JSONObject().put("name", "Хлебцы").put("barcode", "4609999000011"))
                .getJSONObject("product").getString("id");
        // A second upsert with the same barcode renames the same row and keeps its id, so the
        // count rises by one, not two.
        JSONObject again = products("upsert", new JSONObject().put("name", "Хлебцы ржаные").put("barcode", "4609999000011"));
        assertEquals(id, again.getJSONObject("product").getString("id"));
        assertEquals("Хлебцы ржаные", nameFor("4609999000011"));
        assertEquals(seed.length() + 1, count());
        // A basis other than 100 g is refused with invalid_product.
        JSONObject basis = products("upsert", new JSONObject().put("name", "Сок").put("basisGrams", 250));
        assertEquals("invalid_product", basis.getString("code"));
        assertEquals("Значения базы должны быть указаны на 100 г.", basis.getString("message"));
        products("upsert", new JSONObject().put("name", "Сок").put("store", "Лавка").put("sku", "S-1"));
        // By now there are two own products. The Сок with store and sku makes the second, since
        // the basisGrams one was refused. A limit of 1 leaves more, and offset 1 without a limit
        // returns the last one. Both are custom, so seeded rows are not exported.
        JSONObject page1 = products("export", new JSONObject().put("limit", 1));
        assertTrue(page1.getBoolean("hasMore"));
        JSONObject page2 = products("export", new JSONObject().put("offset", 1));
        assertFalse(page2.getBoolean("hasMore"));
        assertEquals(1, page2.getJSONArray("items").length());
        assertTrue(page1.getJSONArray("items").getJSONObject(0).getBoolean("custom"));
        assertTrue(page2.getJSONArray("items").getJSONObject(0).getBoolean("custom"));
    }

    @Test public void restoreImportsOwnProducts() throws Exception {
        JSONObject imported = importTwo();
        assertTrue(imported.getBoolean("ok"));
        // The mapping sends each backup id to the id it now has. backup-milk maps to the seeded
        // milk's id because of the shared barcode, and backup-pie keeps its own id.
        assertEquals(milk.getString("id"), imported.getJSONObject("mapping").getString("backup-milk"));
        assertEquals("backup-pie", imported.getJSONObject("mapping").getString("backup-pie"));
        // The imported name is already visible before commit, and it stays after commit.
        assertEquals("Молоко из копии", nameFor(milk.getString("barcode")));
        assertTrue(has(products("search", new JSONObject().put("query", "пирог")).getJSONArray("items"), "backup-pie"));
        JSONObject done = backup("finishImport", new JSONObject().put("token", imported.getString("token")).put("commit", true));
        assertTrue(done.getBoolean("committed"));
        assertEquals("Молоко из копии", nameFor(milk.getString("barcode")));
        // Committing leaves one extra row, the pie, because the milk overwrote an existing row.
        assertEquals(seed.length() + 1, count());
    }

    @Test public void rollbackRecoveryAndPendingImport() throws Exception {
        String token = importTwo().getString("token");
        // While an import is open, ordinary upserts are refused with import_busy.
        assertEquals("import_busy", products("upsert", new JSONObject().put("name", "Сок")).getString("code"));
        // Finishing without commit restores the seeded milk name and the seeded count.
        assertFalse(backup("finishImport", new JSONObject().put("token", token).put("commit", false)).getBoolean("committed"));
        assertEquals(milk.getString("name"), nameFor(milk.getString("barcode")));
        assertEquals(seed.length(), count());

        importTwo();
        // Recovering with a token that does not match is not committed, and the milk name returns
        // to the seeded one. A fresh import's own token does commit.
        assertFalse(backup("recoverImport", new JSONObject().put("token", "stale")).getBoolean("committed"));
        assertEquals(milk.getString("name"), nameFor(milk.getString("barcode")));
        token = importTwo().getString("token");
        assertTrue(backup("recoverImport", new JSONObject().put("token", token)).getBoolean("committed"));
        assertEquals("Молоко из копии", nameFor(milk.getString("barcode")));
    }
}
