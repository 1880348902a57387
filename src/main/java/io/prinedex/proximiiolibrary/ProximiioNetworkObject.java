/*
 * Base for places, floors, departments, inputs and geofences, which form a tree linked through
 * parentID. JSON conversion dispatches on ObjectType to ProximiioJSONHelper and casts this to the
 * subclass that the type names. update copies the name and parent ID from a fresh copy. When the
 * parent ID changes, it detaches this node from its old parent and clears extraDescription,
 * leaving the new link to callers through setParent and addChild. getParents walks upward to a
 * fixed depth, and getAllChildren walks down over every descendant.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to allow for JSON and processing.
 *
 * @hide
 */

public abstract class ProximiioNetworkObject {

    public enum ObjectType {
        PLACES,
        FLOORS,
        DEPARTMENTS,
        INPUTS,
        GEOFENCES
    }

    /**
     * Must match the concrete subclass, because getJSON casts this by type and a mismatch throws
     * ClassCastException.
     */
    private ObjectType type;

    private String name;
    private String description;
    /**
     * Cleared by update whenever the parent ID changes.
     */
    private String extraDescription;

    private String id;
    private String parentID;

    private ProximiioNetworkObject parent;
    private ArrayList<ProximiioNetworkObject> children;

    protected ProximiioNetworkObject(String id, @Nullable String parentID, ObjectType type, String name) {
        this.id = id;
        this.name = name;
        this.parentID = parentID;
        this.type = type;
        children = new ArrayList<>();
    }

    protected void setExtraDescription(String description) {
        extraDescription = description;
    }

    protected void setDescription(String description) {
        this.description = description;
    }

    @Nullable
    public String getDescription() {
        // Joins the two parts with a comma. For example, "Lobby" and "North" give "Lobby, North",
        // extra alone gives "North", and neither part (or an empty description alone) gives null.
        StringBuilder sb = new StringBuilder();
        if (description != null) sb.append(description);
        if (extraDescription != null)  {
            if (description != null) sb.append(", ");
            sb.append(extraDescription);
        }
        return sb.length() != 0 ? sb.toString() : null;
    }

    @Nullable
    public String getJSON() {
        JSONObject jsonObject = null;
        switch (type) {
            case PLACES:
                jsonObject = ProximiioJSONHelper.getPlaceJSON((ProximiioPlace)this);
                break;
            case FLOORS:
                jsonObject = ProximiioJSONHelper.getFloorJSON((ProximiioFloor)this);
                break;
            case DEPARTMENTS:
                jsonObject = ProximiioJSONHelper.getDepartmentJSON((ProximiioDepartment)this);
                break;
            case INPUTS:
                jsonObject = ProximiioJSONHelper.getInputJSON((ProximiioInput)this);
                break;
            case GEOFENCES:
                jsonObject = ProximiioJSONHelper.getGeofenceJSON((ProximiioGeofence)this);
                break;
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }

    @Nullable
    public static ProximiioNetworkObject fromJSON(String json, ObjectType type) {
        JSONObject jsonObject;
        try {
            // Parse failures, whether signalled as JSONException or NullPointerException, give
            // null instead of throwing.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
        switch (type) {
            case PLACES:
                return ProximiioJSONHelper.getPlace(jsonObject);
            case FLOORS:
                return ProximiioJSONHelper.getFloor(jsonObject);
            case DEPARTMENTS:
                return ProximiioJSONHelper.getDepartment(jsonObject);
            case INPUTS:
                return ProximiioJSONHelper.getInput(jsonObject);
            case GEOFENCES:
                return ProximiioJSONHelper.getGeofence(jsonObject);
        }
        return null;
    }

    public ObjectType getType() {
        return type;
    }

    public String getID() { return id; }

    public String getName() {
        return name;
    }

    @Nullable
    public String getParentID() {
        return parentID;
    }

    protected void setParent(ProximiioNetworkObject object) {
        parent = object;
    }

    @Nullable
    public ProximiioNetworkObject getParent() {
        return parent;
    }

    protected void addChild(ProximiioNetworkObject child) {
        children.add(child);
    }

    protected void removeChild(ProximiioNetworkObject child) {
        children.remove(child);
    }

    public ArrayList<ProximiioNetworkObject> getChildren() {
        // Returns the live list, so a caller's changes alter the tree itself.
        return children;
    }

    /**
     * Update from new object
     * @param object
     * @return true if hierarchy (parent ID) was changed.
     */
    protected boolean update(ProximiioNetworkObject object) {
        boolean hierarchyChanged = false;
        // Null-safe comparison: null against null counts as unchanged, and null against "a" counts
        // as changed.
        if (parentID == null ? object.parentID != null : !parentID.equals(object.parentID)) {
            hierarchyChanged = true;
            // Only the old link is removed. The caller must attach this object to its new parent
            // when update returns true.
            if (parent != null) {
                parent.removeChild(this);
                parent = null;
            }
            extraDescription = null;
        }
        // Copied whether or not the parent changed. The description is not taken from the new
        // object.
        parentID = object.parentID;
        name = object.name;
        return hierarchyChanged;
    }

    public ProximiioNetworkObject[] getParents(int count) {
        // Fills the array nearest ancestor first, and slots past the root stay null. For example,
        // count 3 with only one parent gives [parent, null, null].
        return getParents(count, 0, new ProximiioNetworkObject[count], this);
    }

    private static ProximiioNetworkObject[] getParents(int totalLevels, int currentLevel, ProximiioNetworkObject[] list, ProximiioNetworkObject reference) {
        final ProximiioNetworkObject parent = reference.getParent();
        if (parent != null) {
            // Recursion stops at the root or once totalLevels entries are filled.
            list[currentLevel] = parent;
            currentLevel++;
            if (currentLevel < totalLevels) {
                getParents(totalLevels, currentLevel, list, parent);
            }
        }
        return list;
    }

    public ArrayList<ProximiioNetworkObject> getAllChildren() {
        // Pre-order depth-first walk: each child is followed by all of its descendants before its
        // next sibling.
        return getAllChildren(new ArrayList<ProximiioNetworkObject>(), this);
    }

    private static ArrayList<ProximiioNetworkObject> getAllChildren(ArrayList<ProximiioNetworkObject> list, ProximiioNetworkObject reference) {
        for (ProximiioNetworkObject child : reference.getChildren()) {
            list.add(child);
            getAllChildren(list, child);
        }
        return list;
    }

    @Override
    public String toString() {
        // Unlike getDescription, the result always starts with the name, for example "Hall, Lobby,
        // North".
        StringBuilder sb = new StringBuilder(name);
        if (description != null) sb.append(", ").append(description);
        if (extraDescription != null) sb.append(", ").append(extraDescription);
        return sb.toString();
    }

}
