package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.Arrays;

/**
 * The {@code ProximiioDepartment} class contains methods to read {@linkplain ProximiioDepartment} data.
 */

public class ProximiioDepartment extends ProximiioNetworkObject {
    private String[] tags;
    private boolean exclusiveTrilateration;
    public static final boolean DEFAULT_EXCLUSIVE_TRILATERATION = true;

    /**
     * Returns the tags of this department.
     *
     * @return copy of the department's tag array
     */
    public String[] getTags() {
        // Returns a copy, so callers cannot change the department's tags. Tags must not be null
        // here.
        return Arrays.copyOf(tags, tags.length);
    }

    /**
     * Whether exclusive trilateration is enabled for this department.
     *
     * @return true/false, {@link #DEFAULT_EXCLUSIVE_TRILATERATION} if not set
     */
    public boolean isExclusiveTrilateration() {
        return exclusiveTrilateration;
    }

    protected ProximiioDepartment(String name, String id, String floorID, String[] tags, @Nullable Boolean exclusiveTrilateration) {
        super(id, floorID, ObjectType.DEPARTMENTS, name);
        init(tags, exclusiveTrilateration);
    }

    @Override
    protected boolean update(ProximiioNetworkObject updateObject) {
        if(updateObject instanceof ProximiioDepartment) {
            ProximiioDepartment department = (ProximiioDepartment) updateObject;
            // The source's flag is a primitive, so the default is never applied on update and the
            // value is copied as it stands. The tags array is shared, not copied.
            init(department.tags, department.exclusiveTrilateration);
        }
        return super.update(updateObject);
    }

    /**
     * A null flag means it was not set, so DEFAULT_EXCLUSIVE_TRILATERATION is used.
     */
    private void init(String[] tags, Boolean exclusiveTrilateration) {
        this.tags = tags;
        if(exclusiveTrilateration != null) {
            this.exclusiveTrilateration = exclusiveTrilateration.booleanValue();
        } else {
            this.exclusiveTrilateration = DEFAULT_EXCLUSIVE_TRILATERATION;
        }
    }
}
