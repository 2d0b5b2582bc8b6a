/*
 * Picks the reflection factory once, when the class loads: the kotlin-reflect implementation if it
 * can be loaded and is a BaseReflectionFactory, otherwise a plain BaseReflectionFactory. The class
 * also holds a shared empty ClassHandle array.
 */
package unnamed;

/**
 * Uses the kotlin-reflect factory when it can be loaded, otherwise a default one.
 */
public final class ReflectionFactoryHolder {
    public static final BaseReflectionFactory FACTORY;

    static {
        BaseReflectionFactory factory;
        try {
            factory = (BaseReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
            // Any of the caught failures leaves factory null, so the default is used; other errors
            // escape the static initializer.
            factory = null;
        }

        FACTORY = (factory == null) ? new BaseReflectionFactory() : factory;

        // Java allows this blank static final to be assigned here, before its declaration.
        EMPTY_ARRAY = new ClassHandle[0];
    }

    public static final ClassHandle[] EMPTY_ARRAY;

    public static KClassRef createKotlinClass(Class cls) {
        return new KClassRef(cls);
    }
}
