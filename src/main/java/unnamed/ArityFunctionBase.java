/*
 * Base for function objects that report an arity fixed at construction and pass an optional
 * continuation to the superclass.
 */
package unnamed;

public abstract class ArityFunctionBase extends er implements eg<Object> {
    private final int arity;

    public ArityFunctionBase(int arity) {
        this(arity, null);
    }

    public ArityFunctionBase(int arity, l9<Object> continuation) {
        super(continuation);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {
        // With no completion, the first generic interface name loses its prefix, for example
        // "kotlin.jvm.functions.Function1<...>" becomes "Function1<...>".
        String o;
        if (getCompletion() == null) {
            jq.a.getClass();
            o = getClass().getGenericInterfaces()[0].toString();
            // 21 == "kotlin.jvm.functions.".length()
            if (o.startsWith("kotlin.jvm.functions.")) {
                o = o.substring(21);
            }
            ei.d(o, "renderLambdaToString(...)");
        } else {
            o = super.toString();

        }
        return o;
    }
}
