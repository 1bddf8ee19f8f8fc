/*
 * Keeps a synchronized, name-sorted list of scripted signals and one lazily created timer for
 * delayed work tied to a signal. Adding a signal first drops any signal with the same name, then
 * re-sorts the list. A scheduled task checks, when it fires, whether its signal is still listed,
 * and runs only then. Shutdown cancels the timer, and the next schedule call builds a new one.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.elec.SSignal;
import com.torriza.vei.vehicle.uom.IUnit;

import itec.v.elec.engine.ScriptedSignal;
import itec.v.elec.engine.feature.ScriptedSignals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ScriptedSignalsImpl implements ScriptedSignals {

    private final List<ScriptedSignal> signals = Collections.synchronizedList(new ArrayList<ScriptedSignal>());

    private Timer timer;

    public synchronized void schedule(final ScriptedSignal ss, int delay, final Runnable run) {
        // The timer is built on first use and again after shutdown has nulled it; the method lock
        // keeps two callers from each building one.
        if (timer == null) {
            timer = new Timer(ScriptedSignalsImpl.class.getName() + " Timer");
        }
        timer.schedule(new TimerTask() {

            public void run() {
                // Membership is checked at firing time, so a signal removed during the delay skips
                // its action.
                if (signals.contains(ss)) {
                    run.run();
                } else {
                    cancel();
                }
            }
        }, delay);
    }

    public ScriptedSignal addScriptedSignal(String name, String script, IUnit displayUnit) {
        // Removing by name first keeps names unique, so adding "x" twice leaves only the second
        // signal.
        removeScriptedSignal(name);
        ScriptedSignal s = new ScriptedSignal(name, script, displayUnit, this);
        synchronized (signals) {
            signals.add(s);
            // The sort uses String.compareTo, which is case-sensitive, so "B" sorts before "a".
            Collections.sort(signals, new Comparator() {

                public int compareByName(SSignal o1, SSignal o2) {
                    return o1.getName().compareTo(o2.getName());
                }

                @Override
                public int compare(Object x0, Object x1) {
                    return compareByName((SSignal) x0, (SSignal) x1);
                }

            });
        }
        return s;
    }

    public List<ScriptedSignal> getScriptedSignals() {
        // This is the live list; iterating it without holding its lock is not guarded.
        return signals;
    }

    public void removeScriptedSignal(String name) {
        synchronized (signals) {
            for (Iterator<ScriptedSignal> it = signals.iterator(); it.hasNext();) {
                if (it.next().getName().equals(name)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    public synchronized void shutdown() {
        if(timer != null)
            timer.cancel();
        // A cancelled Timer accepts no new tasks, so clearing the field lets schedule make a fresh
        // one.
        timer = null;
    }

}
