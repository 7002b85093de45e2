/*
 * Declares a contract for objects whose state is exported to, and reloaded from, an org.json
 * JSONObject.
 */
package org.fenbevo.seawind.internal.core;

import org.json.JSONObject;

public interface SReloadable {
    JSONObject toJSON();

    void reload(JSONObject json);
}
