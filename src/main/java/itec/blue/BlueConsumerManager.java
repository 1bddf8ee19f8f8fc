package itec.blue;

import com.torriza.serviceframework.SFConsumerManager;

/**
 * The consumer manager of Blue: hands the bus, the session and the user's access to the panels
 * that register with it. It must be made before Blue, which finds it as the program's
 * ConsumerManager.
 */
public class BlueConsumerManager extends SFConsumerManager<Blue, BlueConsumerManager> {

    private static BlueConsumerManager instance;

    /**
     * @return Blue's consumer manager, made on first use
     */
    public static synchronized BlueConsumerManager instance() {
        if (instance == null) {
            instance = new BlueConsumerManager();
        }
        return instance;
    }

    public static void registerBlueConsumer(Object consumer) {
        instance().registerAsConsumer(consumer);
    }
}
