/*
 * Holds the program's single consumer manager and the connected engine. The engine is pushed to
 * SEngineConsumer panels both when it changes and when a panel registers, so a panel registered at
 * any time holds the current value. Blue reads the engine back through getEngine.
 */
package itec.blue;

import com.torriza.serviceframework.SFConsumerManager;

import itec.v.elec.engine.SEngine;

/**
 * The consumer manager of Blue: hands the bus, the session, the user's access and the connected
 * engine to the panels that register with it. It must be made before Blue, which finds it as the program's
 * ConsumerManager.
 */
public class BlueConsumerManager extends SFConsumerManager<Blue, BlueConsumerManager> {

    private static BlueConsumerManager instance;

    private SEngine engine;

    /**
     * @return Blue's consumer manager, made on first use
     */
    public static synchronized BlueConsumerManager instance() {
        // Synchronized, so concurrent first calls still produce a single instance.
        if (instance == null) {
            instance = new BlueConsumerManager();
        }
        return instance;
    }

    public static void registerBlueConsumer(Object consumer) {
        // Registers with the single instance, creating it if needed.
        instance().registerAsConsumer(consumer);
    }

    public SEngine getEngine() {
        return engine;
    }

    /**
     * @param engine the connected engine, or null when it goes away
     */
    public void setEngine(SEngine engine) {
        // The engine is stored before consumers are told, so a consumer that calls getEngine
        // during the loop sees the new value.
        this.engine = engine;
        for (SEngineConsumer c : getConsumers(SEngineConsumer.class)) {
            c.setEngine(engine);
        }
    }

    /** Tells a consumer that registers the engine connected, or that there is none. */
    @Override
    protected void supply(Object consumer) {
        // The framework supplies its own values first, then the engine. A null engine is passed
        // too, so a new consumer learns there is none.
        super.supply(consumer);
        if (consumer instanceof SEngineConsumer) {
            ((SEngineConsumer) consumer).setEngine(engine);
        }
    }
}
