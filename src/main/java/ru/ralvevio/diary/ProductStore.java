/*
 * Keeps a SQLite catalogue of food products that merges a bundled JSON seed with cards the user
 * creates, and answers paging, full-text, barcode and store-article queries as JSON strings. The
 * constructor starts a background import of the seed asset whenever the app's version code differs
 * from the one stored in metadata. Until that import ends, or after close, the read methods and
 * upsert return a bare status envelope, and importComplete throws. Every card passes through
 * normalize and values, which validate it and derive the lookup keys and search text stored beside
 * the JSON payload. Backup restores run through importComplete and then finishComplete or
 * recoverComplete, which commit or undo using a log kept in the metadata table. While that log
 * exists, upsert and further imports are refused.
 */
package ru.ralvevio.diary;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data-only repository for the bundled product catalogue and local user catalogue.
 */
public final class ProductStore implements AutoCloseable {
    /**
     * Nutrient fields copied from each raw card by normalize. Each is per 100 g and may be null;
     * otherwise it must lie in 0..10000 for kcal or 0..1000 for the others.
     */
    private static final String[] NUTRIENTS = {
        "kcal", "p", "f", "c", "fiber", "sugar", "salt"
    };
    /**
     * Application context, used for asset and package lookups from the background import; it
     * outlives any single screen.
     */
    private final Context context;
    private final Helper helper;
    /**
     * One worker thread: initialize runs first, and the helper close queued by close runs only
     * after it, so the database is not closed under a running seed import.
     */
    private final ExecutorService importer = Executors.newSingleThreadExecutor();
    /**
     * Written by the worker when initialize ends and read on caller threads; the read methods,
     * upsert and importComplete check it together with closed before touching tables.
     */
    private volatile boolean ready;
    private volatile boolean closed;
    /**
     * Empty means no error, and envelope adds the code only when it is non-empty. A failed seed
     * still leaves the store ready, serving whatever rows already existed.
     */
    private volatile String seedError = "";
    /**
     * Counters for seed cards written and rejected, changed only on the worker and reported by
     * getCount. Cards owned by the user count as neither.
     */
    private volatile int imported;
    private volatile int skipped;

    /**
     * Returns at once while the seed import runs on the worker, so callers must watch the status
     * or ready field until it reports ready.
     */
    public ProductStore(Context context) {
        this.context = context.getApplicationContext();
        helper = new Helper(this.context);
        importer.execute(this::initialize);
    }

    private void initialize() {
        try {
            // Opening the writable database also runs onCreate on first launch, so tables, indexes
            // and triggers exist before the version check reads metadata.
            SQLiteDatabase db = helper.getWritableDatabase();
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The seed is re-imported whenever this differs from the stored value, including a
            // first run where no row exists and storedVersion stays null.
            String version = Long.toString(packageInfo.getLongVersionCode());
            String storedVersion;
            try (Cursor cursor = db.rawQuery(
                    "SELECT value FROM metadata WHERE key='seed_version'",
                    null
            )) {
                storedVersion = cursor.moveToFirst() ? cursor.getString(0) : null;
            }
            if (!version.equals(storedVersion)) importSeed(db, version);
        } catch (Exception ignored) {
            // Any failure here, such as a refused migration or unreadable package info, collapses
            // to this one code; the finally block still marks the store ready.
            seedError = "catalogue_initialization_failed";
        } finally {
            // Skipped after close, so a store closed during the import never reports ready.
            if (!closed) ready = true;
        }
    }

    /**
     * Streams the bundled asset inside one transaction. A bad single card is counted as skipped
     * and left out, while a structural failure rolls back every write and leaves seed_version
     * unchanged, so the next launch tries again.
     */
    private void importSeed(SQLiteDatabase db, String version) {
        db.beginTransaction();
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                context.getAssets().open("www/store-products.json"), StandardCharsets.UTF_8
        ))) {
            int seen = 0;
            reader.beginObject();
            int schemaVersion = -1;
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("schemaVersion".equals(name)) {
                    schemaVersion = reader.nextInt();
                } else if ("products".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Counted before parsing, so an oversized array aborts the whole import at
                        // the 1,000,001st card instead of growing the transaction further.
                        if (++seen > 1_000_000) {
                            throw new IllegalArgumentException("Catalogue too large");
                        }
                        JSONObject raw = readProduct(reader);
                        try {
                            // Seed cards are normalized with custom=false, so each must carry its
                            // own id and keeps its source text as given.
                            JSONObject normalized = normalize(raw, false);
                            String id = normalized.getString("id");
                            // Only the seed id is checked here; barcode or store-article overlaps
                            // with other rows are not.
                            Cursor existing = db.rawQuery(
                                    "SELECT custom FROM products WHERE product_id=?",
                                    new String[]{id}
                            );
                            boolean found;
                            try (Cursor ignored = existing) {
                                found = existing.moveToFirst();
                                // Products edited by the user are never overwritten by the seed.
                                if (found && existing.getInt(0) == 1) continue;
                            }
                            // The cursor is closed by now, also on the continue path. Existing
                            // seed rows are updated in place, which keeps their rowid and lets the
                            // update trigger refresh the full-text row.
                            if (found) {
                                db.update("products", values(normalized, false),
                                        "product_id=?", new String[]{id});
                            } else {
                                db.insertOrThrow("products", null, values(normalized, false));
                            }
                            imported++;
                        } catch (Exception ignored) {
                            // Any error for this card, such as a normalize validation message or a
                            // failed insert, only increments skipped, and the loop moves on.
                            skipped++;
                        }
                    }
                    reader.endArray();
                } else {
                    // Unknown top-level keys are skipped as a whole value.
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Checked after the loop because schemaVersion may come after products in the file. A
            // missing key leaves -1, and throwing here still discards all card writes because the
            // transaction is not yet marked successful.
            if (schemaVersion != 1) {
                throw new IllegalArgumentException("Unsupported seed schema");
            }
            // Stored in the same transaction as the cards, so the version is recorded only when
            // the whole import commits.
            ContentValues metadata = new ContentValues();
            metadata.put("key", "seed_version");
            metadata.put("value", version);
            db.insertWithOnConflict(
                    "metadata", null, metadata, SQLiteDatabase.CONFLICT_REPLACE
            );
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
            seedError = "catalogue_seed_unavailable";
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies one flat JSON object into a JSONObject. Strings, booleans and nulls are kept as they
     * are, every number becomes a double, and nested arrays or objects are dropped. Example:
     * {"kcal": 52} yields kcal 52.0.
     */
    private static JSONObject readProduct(JsonReader reader) throws Exception {
        JSONObject object = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            JsonToken token = reader.peek();
            if (token == JsonToken.NULL) {
                reader.nextNull();
                object.put(name, JSONObject.NULL);
            } else if (token == JsonToken.STRING) {
                object.put(name, reader.nextString());
            } else if (token == JsonToken.NUMBER) {
                object.put(name, reader.nextDouble());
            } else if (token == JsonToken.BOOLEAN) {
                object.put(name, reader.nextBoolean());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return object;
    }

    /**
     * Returns "" for an absent or null key and throws for a non-string value. Control characters
     * become spaces and whitespace runs collapse to one, and the length limit applies to that
     * result. Example: "Oat\t\tmilk" becomes "Oat milk", 8 characters.
     */
    private static String clean(JSONObject object, String key, int max) throws Exception {
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL) return "";
        if (!(value instanceof String)) throw new IllegalArgumentException("Invalid " + key);
        String result = ((String) value).trim().replaceAll("[\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ");
        if (result.length() > max) throw new IllegalArgumentException("Invalid " + key);
        return result;
    }

    /**
     * Comparison form for every key and for the search column. NFKC folds compatibility forms such
     * as full-width digits, the root locale keeps lowercasing independent of the device language,
     * U+0451 is mapped to U+0435, and null becomes "".
     */
    private static String normal(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).replace('\u0451', '\u0435').trim();
    }

    /**
     * Strips spaces and hyphens and keeps the result only if it is exactly 8, 12, 13 or 14 digits;
     * otherwise it returns "". Example: "4 600-123 456789" becomes "4600123456789", which has 13
     * digits and is kept; 10 digits give "".
     */
    private static String barcode(String value) {
        String result = value == null ? "" : value.replaceAll("[\\s-]", "");
        return result.matches("(?:[0-9]{8}|[0-9]{12}|[0-9]{13}|[0-9]{14})")
                ? result : "";
    }

    /**
     * Builds a validated card from raw input, and each failed rule throws IllegalArgumentException
     * with a message that upsert passes to the user. Seed cards must have an id, while a custom
     * card without one gets a fresh custom- UUID. The result always has basisGrams 100, all seven
     * nutrient keys and a custom flag equal to the argument.
     */
    private static JSONObject normalize(JSONObject raw, boolean custom) throws Exception {
        JSONObject product = new JSONObject();
        String name = clean(raw, "name", 200);
        String id = clean(raw, "id", 180);
        // Checked before the id, so a card missing both reports the name message.
        if (name.isEmpty()) throw new IllegalArgumentException("Укажите название продукта.");
        if (id.isEmpty()) {
            if (!custom) throw new IllegalArgumentException("Missing product id");
            id = "custom-" + UUID.randomUUID();
        }
        product.put("id", id);
        product.put("name", name);
        // These optional fields default to "" through clean, so later getString calls on them
        // cannot fail.
        for (String key : new String[]{"brand", "store", "sku", "category", "verifiedAt"}) {
            product.put(key, clean(raw, key, 120));
        }
        product.put("searchAliases", clean(raw, "searchAliases", 600));
        String barcode = clean(raw, "barcode", 30);
        String barcodeKey = barcode(barcode);
        // A barcode in an unsupported form is an error rather than dropped; only an absent or
        // blank value stores "".
        if (!barcode.isEmpty() && barcodeKey.isEmpty()) {
            throw new IllegalArgumentException("Штрихкод: 8, 12, 13 или 14 цифр.");
        }
        product.put("barcode", barcodeKey);
        // An article cannot stand alone because lookups match store_key and sku_key together.
        if (!product.getString("sku").isEmpty() && product.getString("store").isEmpty()) {
            throw new IllegalArgumentException("Для артикула выберите магазин.");
        }
        // basisGrams may be missing, null or a number equal to 100, such as 100 or 100.0; 50 or
        // the string "100" is rejected.
        Object basis = raw.opt("basisGrams");
        if (basis != null && basis != JSONObject.NULL &&
                (!(basis instanceof Number) || ((Number) basis).doubleValue() != 100d)) {
            throw new IllegalArgumentException("Значения базы должны быть указаны на 100 г.");
        }
        product.put("basisGrams", 100);
        for (String key : NUTRIENTS) {
            Object value = raw.opt(key);
            if (value == null || value == JSONObject.NULL) {
                product.put(key, JSONObject.NULL);
                continue;
            }
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException("Проверьте значение " + key);
            }
            double number = ((Number) value).doubleValue();
            double limit = "kcal".equals(key) ? 10_000d : 1_000d;
            // NaN needs its own test because every comparison with it is false. Example: kcal
            // 12000 fails the 10000 limit, while p 900 passes the 1000 limit.
            if (Double.isNaN(number) || Double.isInfinite(number) || number < 0 || number > limit) {
                throw new IllegalArgumentException("Проверьте значение " + key);
            }
            product.put(key, number);
        }
        String source = clean(raw, "source", 2000);
        // User cards may only carry source manual; seed cards keep whatever source they brought.
        if (custom && !source.isEmpty() && !"manual".equals(source)) {
            throw new IllegalArgumentException("Пользовательский продукт должен иметь источник manual.");
        }
        product.put("source", custom ? "manual" : source);
        product.put("custom", custom);
        return product;
    }

    /**
     * Maps a normalized card to a products row. Store, article and category go through normal for
     * exact-key lookups, search joins name, brand, store, article, barcode and aliases for the
     * full-text index, and payload keeps the whole card to return to callers. The custom column
     * comes from the argument, not from the card.
     */
    private static ContentValues values(JSONObject product, boolean custom) throws Exception {
        ContentValues values = new ContentValues();
        values.put("product_id", product.getString("id"));
        values.put("name", product.getString("name"));
        values.put("brand", product.getString("brand"));
        values.put("store_key", normal(product.getString("store")));
        values.put("sku_key", normal(product.getString("sku")));
        values.put("barcode", product.getString("barcode"));
        values.put("category_key", normal(product.getString("category")));
        values.put("search", normal(product.getString("name") + " " +
                product.getString("brand") + " " + product.getString("store") + " " +
                product.getString("sku") + " " + product.getString("barcode") + " " +
                product.getString("searchAliases")));
        values.put("payload", product.toString());
        values.put("custom", custom ? 1 : 0);
        return values;
    }

    /**
     * Common header of each JSON reply. closed takes precedence over ready, so a closed store
     * reports closed even after a finished import.
     */
    private JSONObject envelope() throws Exception {
        JSONObject result = new JSONObject();
        result.put("status", closed ? "closed" : ready ? "ready" : "initializing");
        result.put("ready", ready && !closed);
        if (!seedError.isEmpty()) result.put("seedError", seedError);
        return result;
    }

    /**
     * Same header with status overwritten to error, plus a code and a user message. If building
     * that fails, a fixed JSON string is returned so the reply still parses.
     */
    private String error(String code, String message) {
        try {
            JSONObject result = envelope();
            result.put("status", "error");
            result.put("code", code);
            result.put("message", message);
            return result.toString();
        } catch (Exception ignored) {
            return "{\"status\":\"error\",\"code\":\"database_error\"}";
        }
    }

    /**
     * Reports 0 before readiness without opening the database, together with the seed counters
     * from this process's import.
     */
    public String getCount() {
        try {
            JSONObject result = envelope();
            result.put("count", ready && !closed
                    ? DatabaseUtils.longForQuery(
                            helper.getReadableDatabase(),
                            "SELECT count(*) FROM products",
                            null
                    )
                    : 0L);
            result.put("imported", imported);
            result.put("skipped", skipped);
            return result.toString();
        } catch (Exception ignored) {
            return error("database_error", "Не удалось прочитать базу продуктов.");
        }
    }

    /**
     * Pages through products in a stable order (user cards first, then name ignoring case, then
     * id), optionally narrowed by a prefix full-text match and a category.
     */
    public String search(String query, String category, int offset, int limit) {
        try {
            JSONObject result = envelope();
            JSONArray items = new JSONArray();
            // Example: offset -5 becomes 0, limit 200 becomes 50 and limit 0 becomes 1.
            int safeOffset = Math.min(Math.max(0, offset), 1_000_000);
            int safeLimit = Math.min(Math.max(1, limit), 50);
            result.put("items", items);
            result.put("offset", safeOffset);
            result.put("limit", safeLimit);
            result.put("hasMore", false);
            // The paging fields are already set, so the not-ready reply has the same shape as a
            // real one.
            if (!ready || closed) return result.toString();

            String normalizedQuery = normal(query == null ? "" : query);
            // The 200-character cap applies to the already folded text.
            if (normalizedQuery.length() > 200) {
                normalizedQuery = normalizedQuery.substring(0, 200);
            }
            String categoryKey = normal(category);
            // A query with no letters or digits gives an empty match expression, which lists the
            // whole catalogue or category.
            String fts = matchQuery(normalizedQuery);
            ArrayList<String> arguments = new ArrayList<>();
            String from = "products p";
            // 1=1 lets every optional filter be appended as AND with its value bound as an
            // argument rather than spliced into the SQL.
            String where = "1=1";
            if (!fts.isEmpty()) {
                // The full-text docid equals the product rowid, kept in step by the insert, delete
                // and update triggers from onCreate.
                from = "products p JOIN products_fts ON products_fts.docid=p.rowid";
                where += " AND products_fts MATCH ?";
                arguments.add(fts);
            }
            // A category that normalizes to the catch-all name checked here applies no filter; any
            // other non-empty category must equal category_key exactly.
            if (!categoryKey.isEmpty() && !"все продукты".equals(categoryKey)) {
                where += " AND p.category_key=?";
                arguments.add(categoryKey);
            }
            // One extra row is requested to detect a further page. Example: limit 20 and offset 40
            // ask for 21 rows; if 21 arrive, 20 are returned, hasMore is true and nextOffset is
            // 60.
            arguments.add(Integer.toString(safeLimit + 1));
            arguments.add(Integer.toString(safeOffset));
            String sql = "SELECT p.payload FROM " + from + " WHERE " + where +
                    " ORDER BY p.custom DESC,p.name COLLATE NOCASE,p.product_id LIMIT ? OFFSET ?";
            try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                    sql, arguments.toArray(new String[0])
            )) {
                while (cursor.moveToNext()) {
                    if (items.length() == safeLimit) {
                        result.put("hasMore", true);
                        break;
                    }
                    items.put(new JSONObject(cursor.getString(0)));
                }
            }
            result.put("nextOffset", safeOffset + items.length());
            return result.toString();
        } catch (Exception ignored) {
            return error("search_failed", "Не удалось выполнить поиск. Измените запрос и повторите.");
        }
    }

    /**
     * Same paging contract as search, limited to user cards and ordered by product_id, so growing
     * offsets walk the whole personal catalogue.
     */
    public String exportCustom(int offset, int limit) {
        try {
            JSONObject result = envelope();
            JSONArray items = new JSONArray();
            int safeOffset = Math.min(Math.max(0, offset), 1_000_000);
            int safeLimit = Math.min(Math.max(1, limit), 50);
            result.put("items", items);
            result.put("offset", safeOffset);
            result.put("limit", safeLimit);
            result.put("hasMore", false);
            if (!ready || closed) return result.toString();
            try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                    "SELECT payload FROM products WHERE custom=1 ORDER BY product_id " +
                    "LIMIT ? OFFSET ?",
                    new String[]{Integer.toString(safeLimit + 1), Integer.toString(safeOffset)}
            )) {
                while (cursor.moveToNext()) {
                    if (items.length() == safeLimit) {
                        result.put("hasMore", true);
                        break;
                    }
                    items.put(new JSONObject(cursor.getString(0)));
                }
            }
            result.put("nextOffset", safeOffset + items.length());
            return result.toString();
        } catch (Exception ignored) {
            return error("export_failed", "Не удалось прочитать личный каталог.");
        }
    }

    /**
     * Turns normalized text into a prefix match. It splits on runs of anything but letters and
     * digits, keeps at most 8 terms of up to 64 characters each, appends * to each and joins them
     * with AND. Example: "oat milk 1.5" gives "oat* AND milk* AND 1* AND 5*".
     */
    private static String matchQuery(String query) {
        StringBuilder result = new StringBuilder();
        int written = 0;
        for (String raw : query.split("[^\\p{L}\\p{N}]+")) {
            // A leading separator yields an empty first piece, which is skipped before it is
            // counted.
            if (raw.isEmpty()) continue;
            // written counts accepted terms, so the ninth non-empty term ends the loop.
            if (written++ >= 8) break;
            if (result.length() > 0) result.append(" AND ");
            result.append(raw.substring(0, Math.min(raw.length(), 64))).append('*');
        }
        return result.toString();
    }

    /**
     * Tries the barcode first and falls back to store plus article only when the barcode finds
     * nothing. A barcode in a bad format counts as absent, so an invalid barcode with no article
     * gets invalid_identifier.
     */
    public String lookup(String barcodeValue, String storeValue, String skuValue) {
        try {
            JSONObject result = envelope();
            result.put("product", JSONObject.NULL);
            if (!ready || closed) return result.toString();
            String barcodeKey = barcode(barcodeValue);
            String storeKey = normal(storeValue);
            String skuKey = normal(skuValue);
            if (barcodeKey.isEmpty() && skuKey.isEmpty()) {
                return error("invalid_identifier", "Укажите штрихкод или артикул магазина.");
            }
            if (barcodeKey.isEmpty() && storeKey.isEmpty()) {
                return error("store_required", "Для поиска артикула выберите магазин.");
            }
            SQLiteDatabase db = helper.getReadableDatabase();
            JSONObject product = barcodeKey.isEmpty() ? null : first(
                    db, "barcode=? AND barcode<>''", new String[]{barcodeKey}
            );
            if (product == null && !skuKey.isEmpty() && !storeKey.isEmpty()) {
                product = first(db, "store_key=? AND sku_key=? AND sku_key<>''",
                        new String[]{storeKey, skuKey});
            }
            // On success the status becomes found or not_found, so readiness is then visible only
            // through the ready field.
            result.put("status", product == null ? "not_found" : "found");
            result.put("product", product == null ? JSONObject.NULL : product);
            return result.toString();
        } catch (Exception ignored) {
            return error("lookup_failed", "Не удалось найти продукт в локальной базе.");
        }
    }

    /**
     * Returns the payload of the best match, or null. User cards win over seed cards, and among
     * equals the highest rowid wins. Every caller passes a fixed where string, and values are
     * bound through args.
     */
    private static JSONObject first(SQLiteDatabase db, String where, String[] args)
            throws Exception {
        try (Cursor cursor = db.rawQuery(
                "SELECT payload FROM products WHERE " + where +
                " ORDER BY custom DESC,rowid DESC LIMIT 1",
                args
        )) {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        }
    }

    /**
     * Saves one user card and returns it with the id actually stored. It is synchronized with the
     * backup methods, so a save cannot interleave with an import or its undo.
     */
    public synchronized String upsert(String rawJson) {
        try {
            if (!ready || closed) return envelope().toString();
            // Refused while an undo log exists, so that log never has to account for rows saved
            // after the import.
            if (pendingImport()) {
                return error("import_busy", "Завершите восстановление резервной копии.");
            }
            // The cap counts characters of the raw text: 16 * 1024 = 16384.
            if (rawJson == null || rawJson.length() > 16 * 1024) {
                return error("invalid_product", "Карточка продукта слишком большая.");
            }
            JSONObject raw = new JSONObject(rawJson);
            JSONObject product = normalize(raw, true);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                String barcode = product.getString("barcode");
                String store = normal(product.getString("store"));
                String sku = normal(product.getString("sku"));
                // Matching runs by barcode, then store plus article, then the given id, so a card
                // with a known barcode updates that row even if it names another id.
                JSONObject duplicate = barcode.isEmpty() ? null : first(
                        db, "barcode=? AND barcode<>''", new String[]{barcode}
                );
                if (duplicate == null && !sku.isEmpty()) {
                    duplicate = first(db, "store_key=? AND sku_key=? AND sku_key<>''",
                            new String[]{store, sku});
                }
                // A card sent without an id got a fresh random one in normalize, so the id lookup
                // runs only for ids the caller supplied.
                if (duplicate == null && raw.has("id")) {
                    duplicate = first(db, "product_id=?",
                            new String[]{product.getString("id")});
                }
                // Adopting the matched id makes the update replace that row. Because values gets
                // custom=true, a seed row edited this way becomes a user card that later seed
                // imports skip.
                if (duplicate != null) product.put("id", duplicate.getString("id"));
                ContentValues values = values(product, true);
                if (duplicate == null) {
                    db.insertOrThrow("products", null, values);
                } else {
                    db.update("products", values, "product_id=?",
                            new String[]{product.getString("id")});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            JSONObject result = envelope();
            result.put("status", "saved");
            result.put("product", product);
            return result.toString();
        } catch (IllegalArgumentException exception) {
            // Validation messages from normalize reach the caller unchanged; other failures,
            // including a rolled-back write, get a generic code.
            return error("invalid_product", exception.getMessage());
        } catch (Exception ignored) {
            return error("save_failed", "Не удалось сохранить продукт в базу.");
        }
    }

    /**
     * True while the undo log row exists, that is, between importComplete and its finish or
     * recovery.
     */
    private boolean pendingImport() {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT value FROM metadata WHERE key='backup118.pending'", null)) {
            return cursor.moveToFirst();
        }
    }

    /** Atomically imports a complete backup catalogue and records a compensating undo log. */
    public synchronized JSONObject importComplete(
            JSONArray rawCatalogue,
            boolean overwrite
    ) throws Exception {
        if (!ready || closed) {
            throw new IllegalStateException("Каталог ещё готовится. Повторите восстановление через несколько секунд.");
        }
        // All input checks run before any write: at most 10000 items, no earlier restore pending,
        // each item a manual user card, and no repeated id. Any bad entry therefore rejects the
        // whole catalogue with nothing changed.
        if (rawCatalogue.length() > 10_000 || pendingImport()) {
            throw new IllegalStateException("Завершите прежнее восстановление.");
        }
        JSONArray catalogue = new JSONArray();
        HashSet<String> inputIds = new HashSet<>();
        for (int index = 0; index < rawCatalogue.length(); index++) {
            JSONObject item = rawCatalogue.getJSONObject(index);
            if (!item.optBoolean("custom") || !"manual".equals(item.optString("source"))) {
                throw new IllegalArgumentException("Разрешены только личные продукты.");
            }
            JSONObject normalized = normalize(item, true);
            if (!inputIds.add(normalized.getString("id"))) {
                throw new IllegalArgumentException("Повторяется идентификатор продукта.");
            }
            catalogue.put(normalized);
        }
        SQLiteDatabase database = helper.getWritableDatabase();
        // mapping records the id each incoming card ended up under. before holds snapshots of rows
        // that existed before the import, and changed lists every id written.
        JSONObject mapping = new JSONObject();
        JSONArray before = new JSONArray();
        JSONArray changed = new JSONArray();
        HashSet<String> changedIds = new HashSet<>();
        // The token ties the later commit to this undo log.
        String token = UUID.randomUUID().toString();
        database.beginTransaction();
        try {
            for (int index = 0; index < catalogue.length(); index++) {
                JSONObject product = catalogue.getJSONObject(index);
                String requestedId = product.getString("id");
                String barcode = product.getString("barcode");
                String sku = normal(product.getString("sku"));
                String store = normal(product.getString("store"));
                JSONObject duplicate = barcode.isEmpty() ? null :
                        first(database, "barcode=? AND barcode<>''", new String[]{barcode});
                if (duplicate == null && !sku.isEmpty()) {
                    duplicate = first(database, "store_key=? AND sku_key=? AND sku_key<>''",
                            new String[]{store, sku});
                }
                if (duplicate == null) {
                    duplicate = first(database, "product_id=?", new String[]{requestedId});
                }
                // Without overwrite, an existing match is left alone and only mapped. Matching
                // also sees rows written earlier in this loop, so two incoming cards with one
                // barcode collapse into one stored card.
                if (duplicate != null && !overwrite) {
                    mapping.put(requestedId, duplicate.getString("id"));
                    continue;
                }
                String targetId = duplicate == null ? requestedId : duplicate.getString("id");
                product.put("id", targetId);
                mapping.put(requestedId, targetId);
                // Only the first write to a target id is logged, so the snapshot shows the state
                // before the import, not one made by an earlier item. A target first inserted in
                // this batch has no snapshot and is simply deleted on rollback.
                if (changedIds.add(targetId)) {
                    if (duplicate != null) {
                        // The previous custom flag is read from the payload, so a rollback
                        // restores seed rows as seed rows.
                        before.put(new JSONObject()
                                .put("product", duplicate)
                                .put("custom", duplicate.optBoolean("custom")));
                    }
                    changed.put(targetId);
                }
                if (duplicate == null) {
                    database.insertOrThrow("products", null, values(product, true));
                } else {
                    database.update("products", values(product, true),
                            "product_id=?", new String[]{targetId});
                }
            }
            // Written in the same transaction as the products, so the writes and their undo log
            // commit or vanish together.
            JSONObject undo = new JSONObject()
                    .put("token", token)
                    .put("before", before)
                    .put("changed", changed);
            ContentValues metadata = new ContentValues();
            metadata.put("key", "backup118.pending");
            metadata.put("value", undo.toString());
            database.insertWithOnConflict(
                    "metadata", null, metadata, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return new JSONObject().put("ok", true).put("token", token).put("mapping", mapping);
    }

    /** Commits the pending backup import or rolls it back using the recorded undo log. */
    public synchronized JSONObject finishComplete(String token, boolean committed)
            throws Exception {
        SQLiteDatabase database = helper.getWritableDatabase();
        String pending = null;
        try (Cursor cursor = database.rawQuery(
                "SELECT value FROM metadata WHERE key='backup118.pending'", null)) {
            if (cursor.moveToFirst()) pending = cursor.getString(0);
        }
        // With nothing pending the call succeeds without effect, so a repeated finish returns the
        // same ok reply.
        if (pending == null) {
            return new JSONObject().put("ok", true).put("pending", false);
        }
        JSONObject undo = new JSONObject(pending);
        boolean tokenMatches = undo.getString("token").equals(token);
        // Rolling back is allowed with any token, but committing requires the token issued by
        // importComplete. With no pending import, finishComplete returns ok without checking
        // the token at all.
        if (committed && !tokenMatches) {
            throw new IllegalArgumentException("Неверный идентификатор восстановления.");
        }
        database.beginTransaction();
        try {
            // Rollback first deletes every id the import wrote and then reinserts the snapshots.
            // The order matters because product_id is UNIQUE and a snapshot inserted first would
            // collide.
            if (!committed) {
                JSONArray changed = undo.getJSONArray("changed");
                JSONArray before = undo.getJSONArray("before");
                for (int index = 0; index < changed.length(); index++) {
                    database.delete("products", "product_id=?",
                            new String[]{changed.getString(index)});
                }
                for (int index = 0; index < before.length(); index++) {
                    JSONObject previous = before.getJSONObject(index);
                    // Restored rows get new rowids and new full-text rows through the insert
                    // trigger; their payload and custom flag match the snapshot.
                    database.insertOrThrow("products", null,
                            values(previous.getJSONObject("product"),
                                    previous.getBoolean("custom")));
                }
            }
            // Removing the log ends the pending state in both branches and unblocks upsert and
            // importComplete.
            database.delete("metadata", "key='backup118.pending'", null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return new JSONObject().put("ok", true)
                .put("pending", false).put("committed", committed);
    }

    /** Commits the pending import when its token matches the given one, otherwise rolls it back. */
    public synchronized JSONObject recoverComplete(String profileToken) throws Exception {
        // Stays empty when nothing is pending, which forces the committed argument to false below.
        String pendingToken = "";
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT value FROM metadata WHERE key='backup118.pending'", null)) {
            if (cursor.moveToFirst()) {
                pendingToken = new JSONObject(cursor.getString(0)).getString("token");
            }
        }
        // Commits only when a pending import exists and its token equals the given one; any other
        // case, including a null or empty profile token, rolls the pending import back. With
        // nothing pending, finishComplete reports pending=false and changes nothing.
        return finishComplete(profileToken, !pendingToken.isEmpty() &&
                pendingToken.equals(profileToken));
    }

    @Override
    public synchronized void close() {
        // Repeated calls do nothing.
        if (closed) return;
        // Set before queueing the helper close, so an initialize still running on the worker sees
        // it and does not mark the store ready.
        closed = true;
        importer.execute(helper::close);
        // shutdown still runs tasks already queued, so the helper close follows initialize, and no
        // new task is accepted afterwards.
        importer.shutdown();
    }

    /**
     * Opens balance-products.db at schema version 1 with write-ahead logging, which lets reads on
     * caller threads proceed while the worker writes.
     */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "balance-products.db", null, 1);
            setWriteAheadLoggingEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // rowid is declared with AUTOINCREMENT, so a deleted row's id, and therefore its
            // full-text docid, is never reused. The rowid DESC order in first then means most
            // recently inserted.
            db.execSQL("CREATE TABLE products (" +
                    "rowid INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "product_id TEXT NOT NULL UNIQUE," +
                    "name TEXT NOT NULL," +
                    "brand TEXT NOT NULL," +
                    "store_key TEXT NOT NULL," +
                    "sku_key TEXT NOT NULL," +
                    "barcode TEXT NOT NULL," +
                    "category_key TEXT NOT NULL," +
                    "search TEXT NOT NULL," +
                    "payload TEXT NOT NULL," +
                    "custom INTEGER NOT NULL DEFAULT 0" +
                    ")");
            // Both partial indexes leave out empty keys. The queries repeat barcode<>'' and
            // sku_key<>'' so SQLite can prove they fit the index condition and use them.
            db.execSQL("CREATE INDEX products_barcode ON products(barcode) WHERE barcode<>''");
            db.execSQL("CREATE INDEX products_store_sku ON products(store_key,sku_key) WHERE sku_key<>''");
            db.execSQL("CREATE INDEX products_category ON products(category_key)");
            db.execSQL("CREATE INDEX products_name ON products(name COLLATE NOCASE)");
            // These two indexes follow the ORDER BY of search, with and without the category
            // filter, so pages can be read in index order.
            db.execSQL("CREATE INDEX products_page ON products(custom DESC,name COLLATE NOCASE,product_id)");
            db.execSQL("CREATE INDEX products_category_page ON products(category_key,custom DESC,name COLLATE NOCASE,product_id)");
            // FTS4 with the unicode61 tokenizer splits the search text into terms, and each
            // full-text row links to its product only through docid.
            db.execSQL("CREATE VIRTUAL TABLE products_fts USING fts4(" +
                    "search, tokenize=unicode61)");
            db.execSQL("CREATE TRIGGER products_ai AFTER INSERT ON products BEGIN " +
                    "INSERT INTO products_fts(docid,search) VALUES(new.rowid,new.search); END");
            db.execSQL("CREATE TRIGGER products_ad AFTER DELETE ON products BEGIN " +
                    "DELETE FROM products_fts WHERE docid=old.rowid; END");
            // Fires only when an UPDATE names the search column; values always sets it, so every
            // update made through values refreshes the full-text row.
            db.execSQL("CREATE TRIGGER products_au AFTER UPDATE OF search ON products BEGIN " +
                    "DELETE FROM products_fts WHERE docid=old.rowid; " +
                    "INSERT INTO products_fts(docid,search) VALUES(new.rowid,new.search); END");
            // Holds seed_version and the backup undo log as key-value rows.
            db.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A migration request throws, so opening the database fails and initialize records its
            // error code.
            if (oldVersion != newVersion) {
                throw new IllegalStateException("Unsupported catalogue migration");
            }
        }
    }
}
