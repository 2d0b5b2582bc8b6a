/*
 * A continuation base for restricted suspension. Construction fails with IllegalArgumentException
 * unless the continuation is null or its context is EmptyContext.INSTANCE.
 */
package unnamed;

public abstract class RestrictedSuspendContinuation extends BaseContinuation {

    public RestrictedSuspendContinuation(Continuation<Object> continuation) {
        super(continuation);
        // 受限挂起只允许使用空协程上下文
        if (continuation != null && continuation.getContext() != EmptyContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
        }
    }

    @Override // BaseContinuation
    public CoroutineContext getContext() {
        // Always returns the empty context, without asking the wrapped continuation.
        return EmptyContext.INSTANCE;
    }
}
