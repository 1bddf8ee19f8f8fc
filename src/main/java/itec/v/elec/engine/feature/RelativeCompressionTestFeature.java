package itec.v.elec.engine.feature;

import com.torriza.vei.vehicle.elec.SGlobal;

import itec.util.ProgressListener;
import itec.v.elec.engine.EngineFeature;

import java.util.List;
import java.util.concurrent.Future;

/**
 * The relative compression test, run while the engine is cranked.
 */
public interface RelativeCompressionTestFeature extends EngineFeature {

	/**
	 * Starts the test; the progress listener tells the user when to crank.
	 *
	 * @return the compression of each cylinder, when the test is done
	 */
	Future<List<SGlobal>> execute(ProgressListener progressListener);
}
