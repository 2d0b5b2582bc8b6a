/*
 * Contract for a loadable component: it reports a load priority, builds a main-thread coroutine
 * dispatcher from its dependencies, and supplies a hint to show when loading fails.
 */
package unnamed;

import kotlinx.coroutines.MainCoroutineDispatcher;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public interface Dispatchable
{

    int getLoadPriority();

    MainCoroutineDispatcher createDispatcher(List<? extends Dispatchable> depends)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;

    String hintOnError();
}
