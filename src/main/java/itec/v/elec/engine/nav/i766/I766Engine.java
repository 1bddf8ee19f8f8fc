/*
 * Describes the i766 engine. It inherits its J1939 freeze frame handling, lists the vehicle events
 * it records as VETS_TYPES, and supplies its own flash feature for its modules.
 */
package itec.v.elec.engine.nav.i766;

import com.torriza.vei.gordon.DEngine.ModuleType;

import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.VETSFeature;
import itec.v.elec.engine.nav.j1939.specific.J1939FreezeFrame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The i766 engine, a Torriza engine on J1939 that records vehicle events. Its EIM07, EDC7 and
 * HICM modules are flashed together.
 */
public class I766Engine extends J1939FreezeFrame
{

	/** The events an i766 records: the fault that starts each and the record type it gives. */
	private enum Event implements VETSFeature.VETSType
	{
		/**
		 * Each event pairs a fault's SPN and FMI with its record type, e.g. SPN 84 with FMI 0
		 * gives type 1, and no two events share a type.
		 */
		ROAD_SPEED_HIGH(84, 0, 1), ENGINE_SPEED_HIGH(190, 0, 2), OIL_PRESSURE_LOW(100, 1, 3), COOLANT_TEMPERATURE_HIGH(110, 0, 4);

		private final int spn;
		private final int fmi;
		private final int type;

		private Event(int spn, int fmi, int type)
		{
			this.spn = spn;
			this.fmi = fmi;
			this.type = type;
		}

		@Override
		public int getSpn()
		{
			return spn;
		}

		@Override
		public int getFmi()
		{
			return fmi;
		}

		@Override
		public int getType()
		{
			return type;
		}
	}

	/**
	 * Built from values(), so the list follows declaration order, and callers can't change it.
	 */
	public static final List<VETSFeature.VETSType> VETS_TYPES = Collections
			.unmodifiableList(Arrays.<VETSFeature.VETSType>asList(Event.values()));

	public I766Engine(EngineType dataEngine)
	{
		super(dataEngine);
	}

	@Override
	protected EngineFlashFeature createFlashFeature(ModuleType primaryModule)
	{
		// The primary module passed in is ignored, and I766FlashFeature is always returned for the
		// engine's modules.
		return new I766FlashFeature(this);
	}
}
