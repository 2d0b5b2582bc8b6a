/*
 * Keeps a bag of named attributes for each object, held outside the objects in a map keyed by
 * equals and hashCode. Every method locks this instance, so calls from different threads never
 * interleave.
 */
package com.talreria.open.util;

import java.util.HashMap;
import java.util.Map;

public class ObjAttrUtil {
    private Map<Object, Map<String, Object>> objAttrs = new HashMap();

    /**
     * An object with no entry first gets an empty map registered, so it becomes tracked even with
     * nothing to remove.
     */
    public synchronized void delAttr(Object obj, String key, Object value) {
        Map<String, Object> attrs = this.objAttrs.get(obj);
        if (attrs == null) {
            this.objAttrs.put(obj, new HashMap());
            attrs = this.objAttrs.get(obj);
        }
        attrs.remove(key);
    }

    public synchronized void delObj(Object obj) {
        this.objAttrs.remove(obj);
    }

    /**
     * Returns null both for an untracked object and for a missing key.
     */
    public synchronized Object getAttr(Object obj, String key) {
        Map<String, Object> attrs = this.objAttrs.get(obj);
        if (attrs == null) {
            return null;
        }
        return attrs.get(key);
    }

    public synchronized void setAttr(Object obj, String key, Object value) {
        Map<String, Object> attrs = this.objAttrs.get(obj);
        if (attrs == null) {
            this.objAttrs.put(obj, new HashMap<>());
            attrs = this.objAttrs.get(obj);
        }
        attrs.put(key, value);
    }
}
