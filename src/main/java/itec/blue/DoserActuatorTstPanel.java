/*
 * Actuator test panel whose engine tasks are the fixed BlueData.doserTasks array; marked
 * deprecated.
 */
package itec.blue;

import itec.v.data.BlueData;
import itec.v.elec.STask;

@Deprecated
@SuppressWarnings("serial")
public class DoserActuatorTstPanel extends ActuatorTstPanel {

    /* (non-Javadoc)
     * @see itec.blue.ActuatorTstPanel#getEngineTasks()
     */
    @Override
    protected STask[] getEngineTasks() {
        return BlueData.doserTasks;
    }
}
