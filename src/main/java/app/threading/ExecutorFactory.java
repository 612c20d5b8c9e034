/*
 * Four shared factory instances, one per variant, each resolve an Executor from the container
 * under its own qualifier and wrap it in an ExecutorDispatcher. The lookup runs on every create
 * call, so each call builds a new dispatcher around whatever Executor the container returns for
 * that key.
 */
package app.threading;

import app.components.InstanceFactory;
import app.components.ObjectWrapper;

import app.container.Ordering;

import app.coroutine.ExecutorDispatcher;

import app.qualifiers.FirstExecutorQualifier;
import app.qualifiers.FourthExecutorQualifier;
import app.qualifiers.SecondExecutorQualifier;
import app.qualifiers.ThirdExecutorQualifier;

import java.util.concurrent.Executor;

// Small helper used by the container to create Executor-backed dispatchers.
public final class ExecutorFactory implements InstanceFactory {

    public static final ExecutorFactory FIRST  = new ExecutorFactory(0);
    public static final ExecutorFactory SECOND = new ExecutorFactory(1);
    public static final ExecutorFactory THIRD  = new ExecutorFactory(2);
    public static final ExecutorFactory FOURTH = new ExecutorFactory(3);

    public final int variant; // 0..3 selects the qualifier used to look up the Executor

    public ExecutorFactory(int variant) { this.variant = variant; }

    @Override
    public Object create(final Ordering c) {
        Executor exec;
        switch (variant) {
            case 0:
                // The lookup key pairs the qualifier annotation class with the Executor type, so
                // the four variants can bind different executors.
                exec = (Executor) c.get(new ObjectWrapper(FirstExecutorQualifier.class, Executor.class));
                break;
            case 1:
                exec = (Executor) c.get(new ObjectWrapper(SecondExecutorQualifier.class, Executor.class));
                break;
            case 2:
                exec = (Executor) c.get(new ObjectWrapper(ThirdExecutorQualifier.class, Executor.class));
                break;
            // Any variant other than 0, 1 or 2 uses the fourth qualifier, including negative
            // values and values above 3.
            default:
                exec = (Executor) c.get(new ObjectWrapper(FourthExecutorQualifier.class, Executor.class));
                break;
        }
        // No caching: repeated create calls return distinct dispatcher objects.
        return new ExecutorDispatcher(exec);
    }
}
