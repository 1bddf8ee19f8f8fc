/*
 * Adds two features to the J1939 engine that exist only when the engine type names a primary
 * module: a CDRIF flash feature for that module, and a key monitor that probes the module with a
 * software identification request. Each getFeature call looks the module up and builds a new
 * feature object. Every other feature request goes to the superclass.
 */
package itec.v.elec.engine.nav.j1939.specific;

import com.torriza.vei.gordon.DEngine.ModuleType;

import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.nav.feature.CDRIFFlashFeature;
import itec.v.elec.engine.nav.j1939.J1939EngineImpl;

/**
 * A Torriza engine on J1939 whose modules are flashed with CDRIF. An engine whose type names a
 * module gets a flash feature for that primary module and a key monitor, which finds the key on
 * while the engine's module answers a request. The v155, v134 and v152 engines are this engine;
 * the specific J1939 engines build on it.
 */
public class J1939FreezeFrame extends J1939EngineImpl {

	private static final int REQUEST_PGN = 0xEA00, SOFTWARE_ID_PGN = 65242;
	/** How long the key monitor waits for the module's answer, in ms, and how often it asks. */
	private static final int KEY_TIMEOUT = 500, KEY_TRIES = 3;

	public J1939FreezeFrame(EngineType dataEngine) {
		super(dataEngine);
	}

	@Override
	public <T extends EngineFeature> T getFeature(Class<T> feature) {
		// The module is looked up on every call. A null module means neither feature is offered
		// here, and the request falls through to the superclass.
		ModuleType module = Engines.find(getDataEngine()).getPrimaryModuleType();
		// The class is compared with ==, so only a request for exactly EngineFlashFeature or
		// KeyCycleMonitorFeature is served here, not one for a subtype.
		if (module != null && feature == EngineFlashFeature.class) {
			return feature.cast(createFlashFeature(module));
		}
		if (module != null && feature == KeyCycleMonitorFeature.class) {
			return feature.cast(new KeyCycleMonitorFeature() {
				@Override
				public boolean isKeyOn() {
					// Each check sends a live request and waits, so isKeyOn blocks until the
					// module answers or the tries are used up.
					return isAnswering();
				}
			});
		}
		return super.getFeature(feature);
	}

	/** @return the feature that flashes the engine's modules, the primary one given */
	protected EngineFlashFeature createFlashFeature(ModuleType primaryModule) {
		// Subclasses can override this to give the same primary module another flash feature.
		return new CDRIFFlashFeature(this, primaryModule);
	}

	/** @return true when the module answers a request for its software identification */
	private boolean isAnswering() {
		// The PGN goes in as 3 bytes, lowest first, the same layout J1939EngineImpl uses for its
		// requests.
		Packet request = PacketImpl.newJ1939(false, REQUEST_PGN, Protocol.J1939.getServiceToolAddress(), getAddress(), 6, -1,
				new byte[] { (byte) SOFTWARE_ID_PGN, (byte) (SOFTWARE_ID_PGN >> 8), (byte) (SOFTWARE_ID_PGN >> 16) });
		return sendAndWait(request, new Bus.Filter() {
			@Override
			public boolean matches(Packet p) {
				// Any answer with that PGN from the module counts, whatever its content.
				return p.getProtocol() == Protocol.J1939 && p.getId() == SOFTWARE_ID_PGN && p.getSourceAddress() == getAddress();
			}
		}, KEY_TIMEOUT, KEY_TRIES) != null;
	}
}
