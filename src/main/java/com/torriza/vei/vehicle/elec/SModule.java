package com.torriza.vei.vehicle.elec;

/**
 * A module heard on the vehicle bus.
 */
public interface SModule {
}
