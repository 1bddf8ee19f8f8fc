package itec.v.elec.engine.global;

/** Marks this package for itec.util.Messages, which reads messages.properties beside it. */
public final class Resources {
	private Resources() {
	}
}
