package itec.v.elec.engine.nav;

import com.torriza.vei.permission.Access;
import com.torriza.vei.permission.AccessLevel;
import com.torriza.vei.permission.AccessLevels;
import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SSignal;
import com.torriza.vei.vehicle.uom.INumericValidator;

import itec.util.Messages;
import itec.v.ListValidator;
import itec.v.elec.RenderWithSpecialRules;
import itec.v.elec.engine.StatisticalSignal;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public abstract class SSignalImpl extends SGlobalImpl implements SSignal, RenderWithSpecialRules, StatisticalSignal {

    protected static final int maxByteValue = 255;
    private static final Messages messages = Messages.getMessages(Resources.class);
    private int sourceAddress;

    protected SSignalImpl() {
        // Signals default to LIMITED read access. Writes are refused anyway by hasWriteAccess.
        this(AccessLevels.LIMITED, AccessLevels.UNAVAILABLE);
    }

    protected SSignalImpl(AccessLevel readAccessLevel, AccessLevel writeAccessLevel) {
        super(readAccessLevel, writeAccessLevel);
    }

    /**
     * Statistics are kept only for Number values whose validator is numeric. getValueInfo must not
     * return null.
     */
    private boolean canLog(Object value) {
        return value != null
                && value instanceof Number
                && getValueInfo().getValidator() instanceof INumericValidator;
    }
    private Long minimum;
    private Long maximum;
    private LinkedList<Long> recentValues = new LinkedList<Long>();
    private Set<Object> watchers = new HashSet<Object>();

    /**
     * The clone keeps copies of the recent values and the watchers, so that changing either of
     * them leaves the original as it was.
     */
    @Override
    public SSignalImpl clone() {
        SSignalImpl s = (SSignalImpl) super.clone();
        synchronized (recentValues) {
            s.recentValues = new LinkedList<Long>(recentValues);
        }
        s.watchers = new HashSet<Object>(watchers);
        return s;
    }

    @Override
    public boolean equals(Object o) {
        // Signals must also share a source address. hashCode stays id-only, which remains
        // consistent with this.
        return super.equals(o)
                && o instanceof SSignalImpl
                && getSourceAddress() == ((SSignal) o).getSourceAddress();
    }

    /**
     * Get the average over the previous samples, or null, as the minimum and maximum, while there
     * are none.
     */
    public Long getAverage() {
        // Uses integer division, so samples 3 and 4 give 3. reset seeds one sample when the value
        // is loggable.
        long avg = 0;
        synchronized (recentValues) {
            if (recentValues.isEmpty()) {
                return null;
            }
            for (long l : recentValues) {
                avg += l;
            }
            avg = avg / recentValues.size();
        }
        return avg;
    }

    @Override
    public Long getMaximum() {
        // For list-validated Long values, the current value is folded into the maximum on each
        // read, in addition to setValue.
        if (getValueInfo().getValidator() instanceof ListValidator && getValue() instanceof Long) {
            Long value = (Long) getValue();
            maximum = maximum == null ? (long) value : Math.max(maximum, value);
        }
        return maximum;
    }

    @Override
    public Long getMinimum() {
        if (getValueInfo().getValidator() instanceof ListValidator && getValue() instanceof Long) {
            Long value = (Long) getValue();
            minimum = minimum == null ? (long) value : Math.min(minimum, value);
        }
        return minimum;
    }

    @Override
    public int getSourceAddress() {
        return sourceAddress;
    }

    /**
     * reset discards the history and zeros the trend.
     */
    @Override
    public void reset() {
        // History and extremes restart from the current value, or become null when it cannot be
        // logged.
        synchronized (recentValues) {
            recentValues.clear();
            if (canLog(getValue())) {
                long newValue = ((Number) getValue()).longValue();
                minimum = newValue;
                maximum = newValue;
                recentValues.addFirst(newValue);
            } else {
                minimum = null;
                maximum = null;
            }
        }

        // The change notification lets listeners re-read the cleared statistics even though the
        // value itself is unchanged.
        sendChangeNotify();
    }

    /**
     * remove watchers as well as other listeners
     */
    @Override
    public void clearListeners() {
        super.clearListeners();
        watchers.clear();
    }

    public void setSourceAddress(int sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    /**
     * set the value of the signal and update the various statistics
     */
    @Override
    public boolean setValue(Object value) {
        // Listeners are notified inside super.setValue, before the statistics include the new
        // value.
        boolean result = super.setValue(value);
        if (canLog(value)) {
           long longValue = ((Number) value).longValue();
           updateStatistics(longValue);
        }
        return result;
    }

    public void clearWatchers() {
        watchers.clear();
    }

    /**
     * enable or disable watching on this signal
     */
    public void setWatched(Object watcher, boolean watched) {
        if (watched) {
            watchers.add(watcher);
        } else {
            watchers.remove(watcher);
        }
    }

    /**
     * safe call. determines if anyone is watching this signal.
     */
    public boolean isWatched() {
        return !watchers.isEmpty();
    }

    /**
     * track minimum and maximum and keep the last 100 values.
     */
    private void updateStatistics(long value) {
        if (maximum == null || value > maximum) {
            maximum = value;
        }
        if (minimum == null || value < minimum) {
            minimum = value;
        }
        synchronized (recentValues) {
            recentValues.addFirst(value);
            while (recentValues.size() > 100) {
                recentValues.removeLast();
            }
        }
    }

    @Override
    public int getSubId() {
        return 0;
    }

    @Deprecated
    public static String createUniqueId(int id, int subId) {
        // Gives, for example, "12:0" for id 12 and subId 0.
        return Integer.toString(id) + ":" + Integer.toString(subId);
    }

    /**
     * do not allow write access to signal values.
     */
    @Override
    public boolean hasWriteAccess(Access permission) {
        return false;
    }

    public String renderWithSpecialRules(IGlobal g, boolean uom)
    {
        return renderWithSpecialRules(g, g.getValue(), uom);
    }

    /**
     * these are the special rules. it returns the text for the not available
     * and error codes, otherwise null
     */
    public String renderWithSpecialRules(IGlobal g, Object v, boolean uom)
    {
        if(v instanceof Number)
        {
            long code = ((Number) v).longValue();
            // Brings the top byte into the low 8 bits. For example, a 16-bit value 0xFE12 shifts
            // to 0xFE, which renders as the error text.
            code = code >> (g.getValueInfo().getConfigType().getBitWidth() - 8); // adjust for bitwidth
            // A 64-bit arithmetic shift sign-extends, so the mask keeps only the low byte.
            code = code & 0xFFL; // clip the sign bit if the bitwidth is 64.

            if (code == 0xFF) {
                return messages.msg("GlobalRenderer.not_available");
            } else if (code == 0xFE) {
                return messages.msg("GlobalRenderer.error");
            }
        }
        // null means no special text, and the value is rendered normally.
        return null;
    }
}
