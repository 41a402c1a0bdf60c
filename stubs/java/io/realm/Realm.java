// Stand-in for Realm (io.realm:realm-android-library), whose engine is native code for Android
// devices and cannot load on this JVM. Objects are kept per class in memory, shared by every
// instance like one Realm file, written in transactions and saved as JSON to the configured file
// in the app's files dir; init reads that file back, as a new start of the app does.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Gson GSON = new Gson();
    private static File folder;
    private static RealmConfiguration defaultConfiguration;
    private static Map<Class<?>, List<RealmObject>> objects;

    public static void init(Context context) {
        folder = context.getFilesDir();
        objects = null;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
        objects = null;
    }

    public static Realm getDefaultInstance() {
        if (objects == null) objects = load();
        return new Realm();
    }

    /** Changes are kept at once; commitTransaction saves them. */
    public void beginTransaction() {
    }

    /**
     * Unlike Realm, where beginTransaction opens a write transaction and writes outside one throw
     * IllegalStateException, this stub's beginTransaction does nothing, so writes work without it;
     * commit here saves every kept object, not only one transaction's changes.
     */
    public void commitTransaction() {
        save();
    }

    /**
     * Realm throws RealmPrimaryKeyConstraintException when an object with this primary key already
     * exists; this stub has no such check and adds a second one.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            Field key = primaryKey(clazz);
            key.set(object, convert(primaryKeyValue, key.getType()));
            object.realm = this;
            of(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> all = new ArrayList<>();
        for (RealmObject object : of(clazz)) {
            object.realm = this;
            all.add(clazz.cast(object));
        }
        return new RealmQuery<>(all);
    }

    /**
     * Empty in this stub, while Realm's close releases the instance so that later use of it throws
     * IllegalStateException.
     */
    public void close() {
    }

    void delete(RealmObject object) {
        of(object.getClass()).remove(object);
    }

    private List<RealmObject> of(Class<?> clazz) {
        return objects.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no primary key");
    }

    /** A key given as text is read as a number for a numeric key field, as Realm does. */
    private static Object convert(Object value, Class<?> type) {
        String text = String.valueOf(value);
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        return text;
    }

    private static File file() {
        return new File(folder, defaultConfiguration.fileName);
    }

    private static Map<Class<?>, List<RealmObject>> load() {
        Map<Class<?>, List<RealmObject>> loaded = new LinkedHashMap<>();
        File file = file();
        if (!file.exists()) return loaded;
        try {
            JsonObject saved = JsonParser.parseString(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : saved.entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey());
                List<RealmObject> list = new ArrayList<>();
                for (JsonElement element : entry.getValue().getAsJsonArray())
                    list.add((RealmObject) GSON.fromJson(element, clazz));
                loaded.put(clazz, list);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return loaded;
    }

    private void save() {
        JsonObject saved = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
            JsonArray array = new JsonArray();
            for (RealmObject object : entry.getValue()) array.add(GSON.toJsonTree(object));
            saved.add(entry.getKey().getName(), array);
        }
        try {
            Files.write(file().toPath(), GSON.toJson(saved).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
