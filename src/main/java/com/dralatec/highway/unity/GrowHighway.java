package com.dralatec.highway.unity;

import com.dralatec.highway.GrowIntegrationVersions;
import com.dralatec.highway.HighwayLogUtils;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class is responsible for the Unity extension of the Highway SDK.
 * It defines the static methods that the Unity package calls with JSON strings.</p>
 *
 * <p>{@link #initNative} calls the static initialize method of the class named in the
 * given JSON.</p>
 *
 * <p>{@link #setIntegrationVersion} records the version of a given integration.</p>
 *
 * <p>{@link #sendEvent} builds an integration event by reflection from the given JSON
 * and posts it on the Highway bus.</p>
 */
public class GrowHighway {

    private static final String TAG = "DRALATEC Unity GrowHighway";
    /**
     * Default argument values for primitive constructor parameters, keyed by primitive class.
     * Passing null for a primitive parameter makes newInstance throw, so sendEvent fills them from
     * here; byte and short have no entry and would get null.
     */
    private static final Map<Class<?>, Object> primitiveObjects
            = new HashMap<Class<?>, Object>();

    static {
        primitiveObjects.put(boolean.class, false);
        primitiveObjects.put(char.class, '0');
        primitiveObjects.put(int.class, 0);
        primitiveObjects.put(long.class, 0L);
        primitiveObjects.put(double.class, 0.0);
        primitiveObjects.put(float.class, 0.0f);
    }

    /**
     * Expects {"androidClassName": ..., "params": {...}}. The named class must declare a static
     * initialize(JSONObject); every failure, including an exception thrown inside initialize, is
     * only logged.
     */
    public static void initNative(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            HighwayLogUtils.LogDebug(TAG, "bridge got init json: " + json);

            Class<?> initiatorClass = Class.forName(json.getString("androidClassName"));
            Method initiatorMethod = initiatorClass.getDeclaredMethod("initialize", JSONObject.class);
            // The receiver is null because initialize must be static; an instance method makes
            // invoke throw and the error is logged.
            initiatorMethod.invoke(null, json.getJSONObject("params"));
        } catch (Exception e) {
            HighwayLogUtils.LogError(TAG, "Error initializing class. error: " + e.getMessage());
        }
    }

    /**
     * Expects {"integration": ..., "version": ...}; a missing key is logged and nothing is
     * recorded.
     */
    public static void setIntegrationVersion(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            HighwayLogUtils.LogDebug(TAG, "bridge got integration version json: " + json);

            String integration = json.getString("integration");
            String version = json.getString("version");
            GrowIntegrationVersions.addIntegration(integration, version);
        } catch (JSONException e) {
            HighwayLogUtils.LogError(TAG, "Couldn't set integration version from " +
                    "bridge. error: " + e.getMessage());
        }
    }

    /**
     * Expects {"eventName": ..., "eventData": {"integration": ..., other fields}}. The event class
     * must live in the package of HighwayIntegrationEvent, and any failure drops the event with
     * only a log line.
     */
    public static void sendEvent(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            HighwayLogUtils.LogDebug(TAG, "bridge got event json: " + json);

            String eventClassName = HighwayIntegrationEvent.class.getPackage().getName()
                    + "." + json.getString("eventName");
            Class<?> eventClass = Class.forName(eventClassName);
            // Takes whichever public constructor comes first, so event classes should expose
            // exactly one; the order of getConstructors is not specified.
            Constructor<?> ctor = eventClass.getConstructors()[0];

            // Note: Creates default data for the event in order to get the right
            // constructor parameters by type.
            List<Object> params = new ArrayList<Object>();
            for (Class<?> param : ctor.getParameterTypes()) {
                params.add(param.isPrimitive() ? primitiveObjects.get(param) : null);
            }
            HighwayIntegrationEvent event = (HighwayIntegrationEvent) ctor.newInstance(
                    params.toArray());

            JSONObject eventData = json.getJSONObject("eventData");
            // "integration" goes through the setter and is then removed, so the field loop never
            // looks up a field for it.
            event.setIntegration(eventData.getString("integration"));
            eventData.remove("integration");
            // Note: Find declared property in the event and inject the event data
            // through reflections.
            Iterator<String> iter = eventData.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                // A JSON key with no matching field throws NoSuchFieldException, and the whole
                // event is dropped before posting.
                Field field = getField(eventClass, key);
                field.setAccessible(true);
                // org.json hands numbers back as Double or Integer, and reflection will not narrow
                // those to float, so float fields are converted explicitly. Other types must
                // already match what eventData.get returns.
                if (field.getType().equals(float.class)) {
                    field.set(event, (float) eventData.getDouble(key));
                } else {
                    field.set(event, eventData.get(key));
                }
            }

            HighwayBusProvider.getInstance().post(event);
        } catch (Exception e) {
            HighwayLogUtils.LogError(TAG, "Couldn't send JSON from bridge. error: " + e.getMessage());
        }
    }

    /**
     * Searches for the "m"-prefixed field of {@code fieldName} in {@code clazz} and its
     * super classes up to {@link HighwayIntegrationEvent} (excluding).
     *
     * @param clazz     class to search in
     * @param fieldName field to search for, without the "m" prefix
     * @return a Field object for {@code fieldName}
     * @throws NoSuchFieldException if {@code fieldName} is not defined in neither of
     *                              {@code clazz}'s classes.
     */
    private static Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        // For example "itemId" becomes "mItemId". An empty fieldName throws
        // StringIndexOutOfBoundsException.
        final String mPrefixFieldName =
                "m" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        Class<?> currClass = clazz;
        // Fields declared on HighwayIntegrationEvent or above are never found. If clazz does not
        // extend it, getSuperclass reaches null and the next call throws NullPointerException.
        while (!currClass.equals(HighwayIntegrationEvent.class)) {
            try {
                return currClass.getDeclaredField(mPrefixFieldName);
            } catch (NoSuchFieldException e) {
                currClass = currClass.getSuperclass();
            }
        }

        throw new NoSuchFieldException("Field " + mPrefixFieldName + " not found in class " + clazz.getName());
    }
}
