package itec.v.elec.engine.nav;

import com.torriza.vei.permission.Access;
import com.torriza.vei.permission.AccessLevel;
import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SGlobal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds the cached value of a global and notifies change and update listeners when it is set.
 */
public abstract class SGlobalImpl implements SGlobal, Cloneable, Comparable<SGlobal> {

    private static final Logger logger = Logger.getLogger(SGlobalImpl.class);
    private static final Access.Family family = Access.Family.ENGINE;
    protected final AccessLevel readAccessLevel;
    protected final AccessLevel writeAccessLevel;
    private Object value;

    protected SGlobalImpl(AccessLevel readAccessLevel, AccessLevel writeAccessLevel) {
        this.readAccessLevel = readAccessLevel;
        this.writeAccessLevel = writeAccessLevel;
    }

    public boolean hasReadAccess(Access permission) {
        // A null permission or a null access level means no access.
        return permission != null && readAccessLevel != null ? permission.hasLevel(readAccessLevel.getLevel(), family) : false;
    }

    public boolean hasWriteAccess(Access permission) {
        return permission != null && writeAccessLevel != null ? permission.hasLevel(writeAccessLevel.getLevel(), family) : false;
    }


    /**
     * Set the value. This could be an abstract method, but it seems nicer to
     * have this kind of logic implemented in once place.
     */
    public boolean setValue(Object value) {
        boolean retval = false;

        // Values containing the character 0xFF are only logged and are still stored.
        if(value instanceof String && ((String)value).matches(".*[\\xFF].*"))
            logger.warn(getName() + " has bad characters: ->" + value + "<-");
        // Change listeners fire only when the value differs under equal(). Update listeners fire
        // on every call, after the change listeners.
        if (!equal(this.value, value)) {
            this.value = value;
            sendChangeNotify();
            retval = true;
        }
        sendUpdateNotify();
        return retval;
    }

    /**
     * Numbers are compared by longValue, so Integer 5 equals Long 5 and 1.9 equals 1.0. Byte
     * arrays are compared by content.
     */
    private static boolean equal(Object left, Object right) {
        if (left == null) {
            return right == null;
        }
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).longValue() == ((Number) right).longValue();
        } else if (left instanceof byte[] && right instanceof byte[]) {
            return Arrays.equals((byte[]) left, (byte[]) right);
        } else {
            return left.equals(right);
        }
    }

    /**
     * Get the value.
     */
    public Object getValue() {
        return getCachedValue();
    }

    /**
     * Get the cached value.
     */
    public Object getCachedValue() {
        return value;
    }
    /**
     * Notification iterates over a snapshot taken with toArray, so listeners may add or remove
     * listeners during update.
     */
    private Set<IGlobal.Listener> changeListeners = Collections.synchronizedSet(new HashSet<IGlobal.Listener>());

    /**
     * add a listener object
     */
    public void addChangeListener(IGlobal.Listener listener) {
        changeListeners.add(listener);
    }

    /**
     * remove a listener
     */
    public void removeChangeListener(IGlobal.Listener arg0) {
        changeListeners.remove(arg0);
    }
    private Set<IGlobal.Listener> updateListeners = Collections.synchronizedSet(new HashSet<IGlobal.Listener>());

    /**
     * Add a listener. This listener will be notified whenever the global or
     * parameter is updated.
     */
    public void addUpdateListener(IGlobal.Listener arg0) {
        updateListeners.add(arg0);
    }

    /**
     * remove an update listener
     */
    public void removeUpdateListener(IGlobal.Listener listener) {
        updateListeners.remove(listener);
    }

    public void clearListeners() {
        updateListeners.clear();
        changeListeners.clear();
    }

    /**
     * send notification that the value has changed
     */
    protected void sendChangeNotify() {
        for (IGlobal.Listener l : changeListeners.toArray(new IGlobal.Listener[changeListeners.size()])) {
            l.update(this);
        }
    }

    /**
     * send notification that this global has been updated.
     */
    protected void sendUpdateNotify() {
        for (IGlobal.Listener l : updateListeners.toArray(new IGlobal.Listener[updateListeners.size()])) {
            l.update(this);
        }
    }

    @Override
    public SGlobalImpl clone() {
        SGlobalImpl p;
        try {
            // The clone starts with its own copies of both listener sets and copies the read error
            // state of the original. Only the value is cleared.
            p = (SGlobalImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("Clone failure.", e);
        }
        p.changeListeners = Collections.synchronizedSet(new HashSet<IGlobal.Listener>(
                Arrays.asList(changeListeners.toArray(new IGlobal.Listener[0]))));
        p.updateListeners = Collections.synchronizedSet(new HashSet<IGlobal.Listener>(
                Arrays.asList(updateListeners.toArray(new IGlobal.Listener[0]))));
        p.value = null;
        return p;
    }

    /**
     * return the name and id of the global
     */
    @Override
    public String toString() {
        return getName() + " (" + getId() + ")";
    }

    /**
     * two globals are equal if the ids are the same and the names are the same
     * (ignoring case)
     */
    @Override
    public boolean equals(Object o) {
        // Globals are equal when their ids match and their names match ignoring case. hashCode
        // uses the id alone to stay consistent with this.
        if (o != null && o instanceof SGlobalImpl
                && ((SGlobal) o).getId() == getId()) {
            if (getName() == null || ((SGlobal) o).getName() == null) {
                return getName() == null;
            } else {
                return getName().equalsIgnoreCase(((SGlobal) o).getName());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public int compareTo(SGlobal o) {
        return getId() - o.getId();
    }

    
    public String getDisplayUnit() {
        String displayUnit = "";
        if (getValueInfo() != null && getValueInfo().getDisplayUnit() != null)
        {
            // Gives an empty string when there is no value info or no display unit.
            displayUnit = getValueInfo().getDisplayUnit().format();
        }
        return displayUnit;
    }

    
    private boolean readError = false;
    
    public boolean isReadError() {
        return readError;
    }

    private String readErrorMessage;

    public String getReadErrorMessage() {
        return readErrorMessage;
    }

    
    public void setReadError(boolean readError) {
        this.readError = readError;
    }
    
    public void setReadErrorMessage(String readErrorMessage) {
        this.readErrorMessage = readErrorMessage;
    }

}
