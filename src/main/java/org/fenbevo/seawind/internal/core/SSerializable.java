package org.fenbevo.seawind.internal.core;

import org.json.JSONObject;

/**
 * Implemented by objects that produce their own JSONObject form.
 */
public interface SSerializable {

    JSONObject toJSON();

}
